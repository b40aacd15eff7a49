package droid.effects;

import com.shavenpuppy.jglib.Resources;

import droid.screens.GameScreen;

import net.puppygames.applet.TickableObject;
import net.puppygames.applet.effects.Emitter;
import net.puppygames.applet.effects.EmitterFeature;

/**
 * The Christmas snow: an emitter ("emitter.weather") kept running over the view while spawned.
 */
public class WeatherEmitter extends TickableObject {

	private static final long serialVersionUID = 1L;

	private static final WeatherEmitter INSTANCE = new WeatherEmitter();

	private transient Emitter emitter;

	private WeatherEmitter() {
	}

	/** @return the weather */
	public static WeatherEmitter getInstance() {
		return INSTANCE;
	}

	@Override
	protected void doSpawn() {
		setLayer(12);
	}

	@Override
	public void tick() {
		if (emitter == null || !emitter.isActive()) {
			// Also made again after deserialisation, since the field is transient. If the emitter
			// dies, it is spawned again on the next tick, so the snow never stops while this is
			// spawned.
			emitter = Resources.<EmitterFeature> get("emitter.weather").spawn(getScreen());
		}
		// Keep it over the top of the view
		emitter.setLocation(-GameScreen.getSpriteOffset().getX(), -GameScreen.getSpriteOffset().getY() + getScreen().getHeight() / 2);
		emitter.setOffset(GameScreen.getSpriteOffset());
	}

	@Override
	protected void doRemove() {
		// Null if this is removed before its first tick.
		if (emitter != null) {
			emitter.remove();
			emitter = null;
		}
	}

	@Override
	protected void render() {
	}
}
