/*
 * Plain floor tile whose only behaviour is to notify an entity that steps onto it through
 * onSteppedOnFloor.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Floor tile
 */
public class FloorTile extends Tile {
	
	public FloorTile() {
	}

	/**
	 * @param name
	 */
	public FloorTile(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnFloor(this);
	}
}
