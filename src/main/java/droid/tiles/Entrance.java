package droid.tiles;

import droid.GameMap;
import droid.features.Tile;

/**
 * Entrances
 */
public class Entrance extends Tile {

	public Entrance() {
	}

	/**
	 * @param name
	 */
	public Entrance(String name) {
		super(name);
	}
	
	/**
	 * @param map
	 * @param x
	 * @param y
	 */
	@Override
	public void onDrawn(GameMap map, int x, int y) {
		// A start of (0, 0) means none is set. Otherwise the item at the old start is cleared
		// before the start moves here.
		if (map.getStartX() != 0 || map.getStartY() != 0) {
			map.clearItem(map.getStartX(), map.getStartY());
		}
		map.setStart(x, y);
	}
	
	/**
	 * @param map
	 * @param x
	 * @param y
	 */
	@Override
	public void onCleared(GameMap map, int x, int y) {
		map.setStart(0, 0);
	}

}
