/* Stand-in for the engine's Interpolator, written from the game's calls. */
package com.shavenpuppy.jglib.interpolators;

/** Blends between two values. */
public interface Interpolator {
	/** @return a at ratio 0, b at ratio 1 (the ratio is clamped to 0..1) */
	float interpolate(float a, float b, float ratio);
}
