/* Stand-in for the engine's SineInterpolator, written from the game's calls. */
package com.shavenpuppy.jglib.interpolators;

/** Interpolates along a sine curve: fast at first, slow at the end. */
public class SineInterpolator implements Interpolator {

	/** The shared instance */
	public static final SineInterpolator instance = new SineInterpolator();

	private SineInterpolator() {
	}

	@Override
	public float interpolate(float a, float b, float ratio) {
		if (ratio <= 0.0f) {
			return a;
		} else if (ratio >= 1.0f) {
			return b;
		}
		return a + (b - a) * (float) Math.sin(ratio * Math.PI * 0.5);
	}
}
