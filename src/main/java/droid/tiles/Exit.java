/*
 * Exit tile that keeps the GameMap's exit record in step with the map, adding its cell when drawn
 * and removing it when cleared, and notifies any entity that walks onto it.
 */
package droid.tiles;

import droid.Entity;
import droid.GameMap;
import droid.features.Tile;

/**
 * An exit
 */
public class Exit extends Tile {

	public Exit() {
	}

	/**
	 * @param name
	 */
	public Exit(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnExit(this);
	}

	@Override
	public void onDrawn(GameMap map, int x, int y) {
		map.addExit(x, y);
	}

	@Override
	public void onCleared(GameMap map, int x, int y) {
		map.clearExit(x, y);
	}

}
