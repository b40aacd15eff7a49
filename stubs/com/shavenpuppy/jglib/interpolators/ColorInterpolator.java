/* Stand-in for the engine's ColorInterpolator, written from the game's calls. */
package com.shavenpuppy.jglib.interpolators;

import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;

/** Blends colours channel by channel. */
public final class ColorInterpolator {

	/** Fills dest with the blend of a and b at ratio. @return dest */
	public static Color interpolate(ReadableColor a, ReadableColor b, float ratio, Interpolator interpolator, Color dest) {
		dest.set(
				channel(a.getRed(), b.getRed(), ratio, interpolator),
				channel(a.getGreen(), b.getGreen(), ratio, interpolator),
				channel(a.getBlue(), b.getBlue(), ratio, interpolator),
				channel(a.getAlpha(), b.getAlpha(), ratio, interpolator));
		return dest;
	}

	/** @return one blended channel, 0..255 */
	private static int channel(int a, int b, float ratio, Interpolator interpolator) {
		return Math.max(0, Math.min(255, Math.round(interpolator.interpolate(a, b, ratio))));
	}
}
