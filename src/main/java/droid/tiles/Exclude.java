package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Tile representing areas excluded from the game circuit
 */
public class Exclude extends Tile {

	public Exclude() {
	}

	/**
	 * @param name
	 */
	public Exclude(String name) {
		super(name);
	}

	/**
	 * Whether this tile can be entered is left to the entity and its heading.
	 */
	@Override
	public boolean canStepOn(Entity entity, int heading) {
		return entity.canStepOnExclude(this, heading);
	}

}
