/*
 * Summoner tile that notifies an entity both on stepping onto it and on stepping off, so the
 * entity can track whether it is standing on a summoner.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Summoners
 */
public class Summon extends Tile {

	public Summon() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public Summon(String name) {
		super(name);
	}
	
	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnSummon(this);
	}

	@Override
	public void onSteppedOff(Entity entity, int oldTileX, int oldTileY) {
		// Only the tile is passed on; the old tile coordinates are not forwarded to the entity.
		entity.onSteppedOffSummon(this);
	}

	private static final long serialVersionUID = 1L;

}
