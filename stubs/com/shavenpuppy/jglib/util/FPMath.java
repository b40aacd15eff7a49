/* Stand-in for the engine's FPMath, written from the game's calls. */
package com.shavenpuppy.jglib.util;

/** 16.16 fixed point maths; angles are "Yakly degrees", 65536 to a turn. */
public final class FPMath {

	/** 1.0 */
	private static final int ONE = 65536;

	/** 0.5 */
	public static final int HALF = ONE / 2;

	/** 1/16 */
	public static final int SIXTEENTH = ONE / 16;

	/** @return x in 16.16 fixed point */
	public static int fpValue(float x) {
		return (int) (x * ONE);
	}

	/** @return x in 16.16 fixed point */
	public static int fpValue(double x) {
		return (int) (x * ONE);
	}

	/** @return the angle in radians as Yakly degrees, 0..65535 */
	public static int fpYaklyDegrees(double radians) {
		return (int) Math.round(radians * ONE / (2.0 * Math.PI)) & 0xFFFF;
	}
}
