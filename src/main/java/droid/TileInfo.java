package droid;

import droid.features.Tile;

/**
 * The tiles and extended info of one map cell, handed to a display. Holds references, not copies.
 */
public class TileInfo {

	/** Something that shows a cell */
	public interface TileDisplay {

		/**
		 * @param tile the cell's tiles, one a layer; null removes the display
		 * @param info the cell's extended info, or null
		 */
		void setTiles(Tile[] tile, ExtendedInfo info);

	}

	private Tile[] tiles;

	private ExtendedInfo info;

	/** @return the tiles array last set, or null */
	public Tile[] get() {
		return tiles;
	}

	/**
	 * @param tiles the tiles (kept, not copied)
	 * @param info the extended info, or null
	 */
	public void set(Tile[] tiles, ExtendedInfo info) {
		// Both are kept by reference, so later changes to the caller's array show up on the next
		// toDisplay.
		this.tiles = tiles;
		this.info = info;
	}

	/** @param d the display to show this cell */
	public void toDisplay(TileDisplay d) {
		// Before any set the tiles are null, which removes the display.
		d.setTiles(tiles, info);
	}

}
