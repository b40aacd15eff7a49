package droid.util;

/**
 * The 4 orthogonal facings: 0 = +x, 1 = +y (up), 2 = -x, 3 = -y.
 */
public final class Facing {

	/** Unit tile steps per facing */
	public static final int[] DX = {1, 0, -1, 0};
	public static final int[] DY = {0, 1, 0, -1};

	/** @return the facing of dx, dy, or dflt when it is not a single orthogonal direction */
	public static int calcFacing(int dx, int dy, int dflt) {
		// Diagonals and (0, 0) both fall back to dflt.
		if (dx != 0 && dy != 0 || dx == 0 && dy == 0) {
			return dflt;
		}
		// Magnitude is ignored: (0, -5) gives 3.
		return dx > 0 ? 0 : dx < 0 ? 2 : dy > 0 ? 1 : 3;
	}
}
