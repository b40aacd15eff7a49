/* Stand-in for the engine's Emitter, written from the game's calls. */
package net.puppygames.applet.effects;

/** A particle emitter: keeps its location, offset and visibility; it draws nothing. */
public class Emitter extends Effect {
	private static final long serialVersionUID = 1L;

	private final EmitterFeature feature;
	private int age;

	/** Makes an emitter of the feature. */
	public Emitter(EmitterFeature feature) {
		this.feature = feature;
	}

	/** Sets the angle in degrees (nothing is drawn). */
	public void setAngle(float angle) {
	}

	/** Sets the gain (nothing is heard). */
	public void setGain(float gain) {
	}

	/** Ends itself after the feature's duration, if it has one. */
	@Override
	public void tick() {
		if (feature.getDuration() > 0 && ++ age >= feature.getDuration()) {
			remove();
		}
	}

	@Override
	protected void render() {
	}
}
