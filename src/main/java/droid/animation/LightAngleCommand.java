/*
 * Sprite animation command that turns the sprite a limited step toward whichever living player is
 * nearest, then moves on to the next command. Angles are integers that wrap at 65536, so 32768 is
 * a half turn. With no game state or no living player it skips the turn but still advances.
 */
package droid.animation;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.sprites.Command;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import droid.DroidGameState;
import droid.Paradroid;
import droid.entities.Player;

import org.lwjgl.util.vector.Vector2f;
import org.w3c.dom.Element;

/**
 * Turn towards the nearest player
 */
public class LightAngleCommand extends Command {
	private static final long serialVersionUID = 1L;

	private static final Vector2f scratch = new Vector2f();
	
	@Override
	protected void doCreate() {
	}

	@Override
	protected void doDestroy() {
	}

	/**
	 * Largest angle change per execution; the default of 65536 is larger than any possible
	 * difference, so the sprite snaps straight to the target angle.
	 */
	private int rate;
	
	@Override
	public boolean execute(Sprite target) {
		int currentSequence = target.getSequence();
		location = target.getLocation(location);
		float x = location.getX() - 16;
		float y = location.getY() - 16;
		DroidGameState gameState = Paradroid.getGameState();
		if (gameState == null) {
			target.setSequence(currentSequence + 1);
			return true;
		}
		Player player1 = gameState.getPlayer(1);
		Player player2 = gameState.getPlayer(2);
		if ((player1 == null || player1.isDead()) && (!gameState.isTwoPlayer() || player2 == null || player2.isDead())) {
			target.setSequence(currentSequence + 1);
			return true;
		}
		// Squared distances start at 999999 for a missing or dead player; on a tie player 1 is
		// chosen.
		float px1 = 0, py1 = 0, px2 = 0, py2 = 0, d1 = 999999, d2 = 999999;
		if (player1 != null && !player1.isDead()) {
			px1 = player1.getScreenX();
			py1 = player1.getScreenY();
			float dx = x - px1;
			float dy = y - py1;
			d1 = (dx*dx) + (dy*dy);
		}
		if (player2 != null && !player2.isDead()) {
			px2 = player2.getScreenX();
			py2 = player2.getScreenY();
			float dx = x - px2;
			float dy = y - py2;
			d2 = (dx*dx) + (dy*dy);
		}
		float px=0, py=0;
		if (d1 <= d2) {
			px = px1;
			py = py1;
		} else {
			px = px2;
			py = py2;
		}
		int targetAngle = FPMath.fpYaklyDegrees(Math.atan2(py - y, px - x));
		int a0 = target.getAngle();
		// A raw difference above a half turn means going the other way round is shorter. Example:
		// a0=1000, targetAngle=64000, rate=2000 gives d=63000, so the angle drops to -1000 and
		// wraps to 64536.
		int d = Math.abs(targetAngle - a0);
		int newAngle;
		if (d < rate) {
			newAngle = targetAngle;
		} else if (d > 32768) {
			if (targetAngle < a0) {
				newAngle = a0 + rate;
			} else {
				newAngle = a0 - rate;
			}
		} else {
			if (targetAngle < a0) {
				newAngle = a0 - rate;
			} else {
				newAngle = a0 + rate;
			}
		}
		
		// Brings a step past either end back into 0..65535.
		while (newAngle < 0) {
			newAngle += 65536;
		}
		newAngle %= 65536;
		
		target.setAngle(newAngle);
		target.setSequence(currentSequence + 1);
		return true;
	}
	
	/**
	 * Static, so every instance reuses one vector for getLocation.
	 */
	private static Vector2f location;

	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		rate = XMLUtil.getInt(element, "rate", 65536);
	}

}
