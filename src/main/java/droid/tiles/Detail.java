package droid.tiles;

import droid.features.Tile;

/**
 * Tile representing detail
 */
public class Detail extends Tile {

	/**
	 * Adds no behaviour of its own; everything comes from Tile.
	 */
	public Detail() {
	}

	/**
	 * @param name
	 */
	public Detail(String name) {
		super(name);
	}

}
