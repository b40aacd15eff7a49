package droid.tiles;

import droid.features.Tile;

/**
 * Base class for walls etc.
 */
public class WallTile extends Tile {

	public WallTile() {
	}

	/**
	 * @param name
	 */
	public WallTile(String name) {
		super(name);
	}

	/**
	 * Walls are impassable, solid and a boundary, and subclasses inherit all three.
	 */
	@Override
	public boolean isImpassable() {
		return true;
	}

	/**
	 * @return true
	 */
	@Override
	public boolean isSolid() {
		return true;
	}

	/**
	 * @see droid.features.Tile#isBoundary()
	 */
	@Override
	public boolean isBoundary() {
		return true;
	}

	
}
