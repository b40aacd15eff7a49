/* Stand-in for the engine's LinearInterpolator, written from the game's calls. */
package com.shavenpuppy.jglib.interpolators;

/** Interpolates in a straight line. */
public class LinearInterpolator implements Interpolator {

	/** The shared instance */
	public static final LinearInterpolator instance = new LinearInterpolator();

	private LinearInterpolator() {
	}

	@Override
	public float interpolate(float a, float b, float ratio) {
		if (ratio <= 0.0f) {
			return a;
		} else if (ratio >= 1.0f) {
			return b;
		}
		return a + (b - a) * ratio;
	}
}
