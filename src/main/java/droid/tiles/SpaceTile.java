/*
 * Space tile that is always impassable, with both stepping permission and the step-on effect left
 * to the entity.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Space
 */
public class SpaceTile extends Tile {

	public SpaceTile() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public SpaceTile(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnSpace(this);
	}

	@Override
	public boolean canStepOn(Entity entity, int heading) {
		// Unlike the step-on check on obstacles, the heading is dropped here, so the entity's
		// answer cannot depend on the direction of approach.
		return entity.canStepOnSpace(this);
	}

	@Override
	public boolean isImpassable() {
		return true;
	}

}
