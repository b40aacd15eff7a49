package droid.util;

/**
 * The 8 headings, 0..7 counter-clockwise from +x (y grows up); -1 means none.
 */
public final class Heading {

	/** Unit tile steps per heading */
	public static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
	public static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};

	/** @return true if the heading is diagonal (false for -1) */
	public static boolean isDiagonal(int heading) {
		// Odd headings are the diagonals. The sign test keeps -1 from counting, since -1 & 1 is 1.
		return heading >= 0 && (heading & 1) == 1;
	}

	/** @return the heading of the signs of dx, dy, or dflt when both are 0 */
	public static int calcHeading(int dx, int dy, int dflt) {
		// Only the signs count: (5, -3) becomes (1, -1), heading 7. (0, 0) is not in the table, so
		// it gives dflt.
		int sx = Integer.signum(dx), sy = Integer.signum(dy);
		for (int i = 0; i < 8; i ++) {
			if (DX[i] == sx && DY[i] == sy) {
				return i;
			}
		}
		return dflt;
	}
}
