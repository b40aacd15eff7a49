/* Stand-in for the engine's Util, written from the game's calls. */
package com.shavenpuppy.jglib.util;

import java.util.Random;

/** Random numbers, powers of two and angle helpers (angles 65536 to a turn). */
public final class Util {

	/** The random number source */
	private static final Random RANDOM = new Random();

	/** @return a random int from min to max, both inclusive (min when max &lt;= min) */
	public static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return (int) (min + (long) (RANDOM.nextDouble() * ((long) max - min + 1)));
	}

	/** @return the smallest power of two &gt;= n (1 for n &lt;= 1) */
	public static int nextPowerOf2(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/** @return the signed shortest turn from a to b, -32768..32767 */
	private static int turn(int a, int b) {
		return (short) (b - a);
	}

	/** @return current turned towards target the shortest way by at most rate, 0..65535 */
	public static int moveToAngle(int current, int target, int rate) {
		int d = turn(current, target);
		if (Math.abs(d) <= rate) {
			return target & 0xFFFF;
		}
		return (current + (d > 0 ? rate : -rate)) & 0xFFFF;
	}

	/** @return the shortest absolute difference between two angles, 0..32768 */
	public static int getAngleDifference(int a, int b) {
		return Math.abs(turn(a, b));
	}
}
