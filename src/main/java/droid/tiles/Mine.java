/*
 * Mine tile that leaves to the entity both whether it may step on and what happens when it does,
 * and exposes a flag marking it dangerous to the player.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

public class Mine extends Tile {

	public static final int DAMAGE = 8;
	
	public Mine() {
	}

	/**
	 * @param name
	 */
	public Mine(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnMine(this);
	}

	@Override
	public boolean canStepOn(Entity entity, int heading) {
		// The heading is not passed on, so the entity's answer cannot depend on the direction of
		// approach.
		return entity.canStepOnMine(this);
	}


	/** Dangerous to the player */
	private boolean dangerousToPlayer;

	/**
	 * @return dangerousToPlayer
	 */
	public boolean isDangerousToPlayer() {
		return dangerousToPlayer;
	}

	
}
