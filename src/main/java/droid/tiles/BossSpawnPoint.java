/*
 * Marks a map cell as a boss spawn point: drawing the tile registers that cell with the GameMap,
 * and clearing the tile removes it again.
 */
package droid.tiles;

import droid.GameMap;
import droid.features.Tile;

/**
 * Boss spawnpoint
 */
public class BossSpawnPoint extends Tile {

	public BossSpawnPoint() {
	}

	/**
	 * @param name
	 */
	public BossSpawnPoint(String name) {
		super(name);
	}

	@Override
	public void onDrawn(GameMap map, int x, int y) {
		map.addBossSpawnPoint(x, y);
	}

	@Override
	public void onCleared(GameMap map, int x, int y) {
		map.clearBossSpawnPoint(x, y);
	}
}
