package droid.util;

import java.io.Serializable;

/**
 * A rectangular grid of ints; reads outside it give 0 and writes outside it are ignored.
 */
public class IntGrid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int width, height;

	private final int[] value;

	/**
	 * @param w width
	 * @param h height
	 */
	public IntGrid(int w, int h) {
		width = w;
		height = h;
		// Row-major: (x, y) is stored at x + y * width.
		value = new int[w * h];
	}

	/** @param v the value to set everywhere */
	public void fill(int v) {
		java.util.Arrays.fill(value, v);
	}

	/** Set a value; ignored outside the grid. */
	public void setValue(int x, int y, int v) {
		if (x >= 0 && y >= 0 && x < width && y < height) {
			value[x + y * width] = v;
		}
	}

	/** @return the value, or 0 outside the grid */
	public int getValue(int x, int y) {
		// A 0 read here cannot tell a stored 0 from a point outside the grid.
		return x >= 0 && y >= 0 && x < width && y < height ? value[x + y * width] : 0;
	}

}
