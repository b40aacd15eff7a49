/*
 * Upgrade tile whose only behaviour is to notify an entity that steps onto it through
 * onSteppedOnUpgrade.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Upgrades
 */
public class Upgrade extends Tile {

	public Upgrade() {
	}

	/**
	 * @param name
	 */
	public Upgrade(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnUpgrade(this);
	}

}
