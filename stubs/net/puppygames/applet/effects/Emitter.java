/* Stand-in for the engine's Emitter, written from the game's calls. */
package net.puppygames.applet.effects;

/** A particle emitter: keeps its location, offset, visibility, angle and gain; it draws nothing. */
public class Emitter extends Effect {
	private static final long serialVersionUID = 1L;

	private final EmitterFeature feature;
	private float angle, gain = 1.0f;
	private int age;

	/** Makes an emitter of the feature. */
	public Emitter(EmitterFeature feature) {
		this.feature = feature;
	}

	/** @return the feature */
	public EmitterFeature getFeature() {
		return feature;
	}

	/** Sets the angle in degrees. */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/** @return the angle in degrees */
	public float getAngle() {
		return angle;
	}

	/** Sets the gain. */
	public void setGain(float gain) {
		this.gain = gain;
	}

	/** @return the gain */
	public float getGain() {
		return gain;
	}

	/** Ends itself after the feature's duration, if it has one. */
	@Override
	public void tick() {
		if (feature != null && feature.getDuration() > 0 && ++ age >= feature.getDuration()) {
			remove();
		}
	}

	@Override
	protected void render() {
	}
}
