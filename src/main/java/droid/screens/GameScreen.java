package droid.screens;

import com.shavenpuppy.jglib.interpolators.ColorInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.sprites.SpriteEngine;

import droid.Colored;
import droid.DroidGameState;
import droid.Entity;
import droid.MapRenderer;
import droid.Paradroid;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.Color;
import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;

/**
 * The screen the game is played on. It drives the game state and its {@link Playfield}, a child screen from its entry.
 */
public class GameScreen extends Screen {

	private static final long serialVersionUID = 1L;

	/**
	 * Set on register and cleared on deregister. getPlayfield() and shake() need a registered
	 * instance.
	 */
	private static GameScreen instance;

	/** Moves map pixels into playfield coordinates; updated as the view scrolls */
	private static final Point SPRITE_OFFSET = new Point();

	/** The view of the map */
	private Playfield playfield;

	/**
	 * @param name the resource name
	 */
	public GameScreen(String name) {
		super(name);
	}

	@Override
	protected void doRegister() {
		instance = this;
	}

	@Override
	protected void doDeregister() {
		instance = null;
	}

	/** @return the game screen */
	public static GameScreen getInstance() {
		return instance;
	}

	/** @return the playfield */
	public static Playfield getPlayfield() {
		return instance.playfield;
	}

	/** @return the offset from map pixels to playfield coordinates (one shared, live point) */
	public static ReadablePoint getSpriteOffset() {
		return SPRITE_OFFSET;
	}

	/** Sets the offset from map pixels to playfield coordinates */
	public static void setSpriteOffset(int x, int y) {
		SPRITE_OFFSET.setLocation(x, y);
	}

	/** Shakes the view */
	public static void shake(int amount) {
		instance.playfield.shake(amount);
	}

	/** Colours the target with the named level colour, faded like the map */
	public void updateColors(Colored target, String colorName) {
		DroidGameState gs = Paradroid.getGameState();
		// Without level colours, or with an unknown name, the target keeps its current colours.
		ReadableColor c = gs.getLevelColors() == null ? null : gs.getLevelColors().getColors().get(colorName);
		if (c == null) {
			return;
		}
		MapRenderer r = playfield.getRenderer();
		if (r.getFade() > 0) {
			// Blends into a new Color, so the shared level colour itself is never changed.
			c = ColorInterpolator.interpolate(c, r.getFadeColor(), r.getFade(), LinearInterpolator.instance, new Color());
		}
		((Entity) target).setColors(c);
	}

	@Override
	protected void onOpen() {
		playfield.forceOpen();
		playfield.onResized();
	}

	@Override
	protected void doTick() {
		// While blocked nothing runs, not even the Escape check.
		if (isBlocked()) {
			return;
		}
		DroidGameState gs = Paradroid.getGameState();
		if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			// The game state does not tick in the frame the game ends.
			gs.endGame();
			return;
		}
		gs.tick();
		// The state ticks from the start, but the playfield only once the state is inited.
		if (gs.isInited()) {
			playfield.tick();
		}
	}

	@Override
	protected void doUpdate() {
		DroidGameState gs = Paradroid.getGameState();
		if (gs.isInited()) {
			gs.update();
			playfield.update();
		}
	}

	@Override
	protected void renderSprites(SpriteEngine engine, float alpha) {
		// The playfield is drawn first, under this screen's own sprites.
		playfield.render();
		Game.defaultScreenInitRender(this);
		super.renderSprites(engine, alpha);
	}

	@Override
	protected void onResized() {
		playfield.onResized();
	}

	@Override
	protected void doCleanup() {
		Paradroid.getGameState().cleanup();
		playfield.doCleanup();
	}
}
