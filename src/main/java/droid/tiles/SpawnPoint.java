/*
 * Spawn point tile that adds its cell to the GameMap's spawn points when drawn and removes it
 * again when cleared.
 */
package droid.tiles;

import droid.GameMap;
import droid.features.Tile;

/**
 * Spawnpoint
 */
public class SpawnPoint extends Tile {

	public SpawnPoint() {
	}

	/**
	 * @param name
	 */
	public SpawnPoint(String name) {
		super(name);
	}

	@Override
	public void onDrawn(GameMap map, int x, int y) {
		map.addSpawnPoint(x, y);
	}

	@Override
	public void onCleared(GameMap map, int x, int y) {
		map.clearSpawnPoint(x, y);
	}

}
