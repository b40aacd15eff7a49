/*
 * Sprite animation command that shakes the game screen with a strength that fades as the owning
 * Gidrah gets farther from the nearest player, then advances to the next command.
 */
package droid.animation;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.sprites.Command;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.XMLUtil;

import droid.Paradroid;
import droid.entities.Gidrah;
import droid.screens.GameScreen;

import org.w3c.dom.Element;

/**
 * Shake the screen
 */
public class ShakeCommand extends Command {
	private static final long serialVersionUID = 1L;

	private int amount;
	private static final float ATTENUATION_DISTANCE = 320;
	
	@Override
	public boolean execute(Sprite target) {
		// Sprites not owned by a Gidrah skip the shake but still advance.
		if (target.getOwner() instanceof Gidrah) {
			Gidrah boss = (Gidrah) target.getOwner();
			float dist = Paradroid.getGameState().getShortestDistanceToPlayer(boss);
			// Linear fade from amount at distance 0 to 0 at ATTENUATION_DISTANCE; amount 10 at
			// distance 160 gives 5.
			int shakeAmount = (int)LinearInterpolator.instance.interpolate(amount, 0, dist / ATTENUATION_DISTANCE);
			GameScreen.shake(shakeAmount);
		}
		target.setSequence(target.getSequence() + 1);
		return true;
	}
	
	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		amount = XMLUtil.getInt(element, "amount");
	}


}
