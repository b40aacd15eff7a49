/* Stand-in for the engine's CosineInterpolator, written from the game's calls. */
package com.shavenpuppy.jglib.interpolators;

/** Interpolates along a cosine curve: slow at both ends. */
public class CosineInterpolator implements Interpolator {

	/** The shared instance */
	public static final CosineInterpolator instance = new CosineInterpolator();

	private CosineInterpolator() {
	}

	@Override
	public float interpolate(float a, float b, float ratio) {
		if (ratio <= 0.0f) {
			return a;
		} else if (ratio >= 1.0f) {
			return b;
		}
		return a + (b - a) * (float) (1.0 - Math.cos(ratio * Math.PI)) * 0.5f;
	}
}
