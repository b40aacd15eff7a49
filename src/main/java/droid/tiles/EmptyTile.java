package droid.tiles;

import droid.features.Tile;

/**
 * An empty tile
 */
public class EmptyTile extends Tile {
}
