package droid;

import droid.tiles.Teleport;

import org.lwjgl.util.ReadablePoint;

/**
 * Receives what an {@link Action} does.
 */
public interface ActionListener {

	/** @return the map the action works on */
	GameMap getMap();

	/**
	 * A teleport has been used.
	 * @param teleport the teleport tile
	 * @param destination its destination, in tiles
	 */
	void teleport(Teleport teleport, ReadablePoint destination);

}
