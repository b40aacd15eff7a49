/* Stand-in for the engine's Bresenham, written from the game's calls. */
package com.shavenpuppy.jglib.algorithms;

/** Steps along the grid points of a line with Bresenham's algorithm. */
public class Bresenham {

	/** Current point, steps, error */
	private int x, y, sx, sy, dx, dy, err;

	/** Points still to come */
	private int remaining;

	/** Makes a plotter. */
	public Bresenham() {
	}

	/**
	 * Starts a line from (x1,y1) to (x2,y2).
	 * @return the number of points after the start that next() will give (0 when the ends are the same)
	 */
	public int plot(int x1, int y1, int x2, int y2) {
		x = x1;
		y = y1;
		dx = Math.abs(x2 - x1);
		dy = -Math.abs(y2 - y1);
		sx = x1 < x2 ? 1 : -1;
		sy = y1 < y2 ? 1 : -1;
		err = dx + dy;
		remaining = Math.max(dx, -dy);
		return remaining;
	}

	/** Steps to the next point. @return false when the line is done */
	public boolean next() {
		if (remaining <= 0) {
			return false;
		}
		int e2 = 2 * err;
		if (e2 >= dy) {
			err += dy;
			x += sx;
		}
		if (e2 <= dx) {
			err += dx;
			y += sy;
		}
		remaining --;
		return true;
	}

	/** @return the current x */
	public int getX() {
		return x;
	}

	/** @return the current y */
	public int getY() {
		return y;
	}
}
