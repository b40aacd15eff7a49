/*
 * Obstacle tile that is always impassable, though each entity decides, given its heading, whether
 * it may step on it anyway.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * An obstacle
 */
public class Obstacle extends Tile {

	public Obstacle() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public Obstacle(String name) {
		super(name);
	}

	@Override
	public boolean isImpassable() {
		return true;
	}

	@Override
	public boolean canStepOn(Entity entity, int heading) {
		return entity.canStepOnObstacle(this, heading);
	}
	
	/** Bullet passes through */
	private boolean bulletThrough;

	/**
	 * @return bulletThrough
	 */
	@Override
	public boolean isBulletThrough() {
		// Bullets pass only when the bulletThrough flag is set; it defaults to false, so bullets
		// are blocked.
		return bulletThrough;
	}
	

}
