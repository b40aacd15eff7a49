/*
 * Colour tile that passes itself to any entity that walks or teleports onto it, so the entity can
 * pick up colour information through getColors.
 */
package droid.tiles;

import droid.Entity;
import droid.features.LevelColorsFeature;
import droid.features.Tile;

/**
 * Deck/deck colour information
 */
public class ColorTile extends Tile {

	public ColorTile() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public ColorTile(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		entity.onSteppedOnColor(this);
	}

	@Override
	public void onTeleportedOn(Entity entity) {
		// Teleporting in fires the same colour hook as walking on, so the entity gets the colours
		// however it arrives.
		entity.onSteppedOnColor(this);
	}

	/** The colors */
	private String colors;

	/** The colours feature */
	private transient LevelColorsFeature colorsFeature;
	
	/**
	 * @return colorsFeature
	 */
	public LevelColorsFeature getColors() {
		return colorsFeature;
	}

	private static final long serialVersionUID = 1L;

}
