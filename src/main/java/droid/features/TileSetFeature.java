package droid.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of tiles offered by the editor, in the order of its {@code tiles} attribute (comma separated tile names).
 */
public class TileSetFeature extends Feature {

	private static final long serialVersionUID = 1L;

	/** Registered tile sets */
	private static final List<TileSetFeature> SETS = new ArrayList<>();

	/** Description */
	private String description;

	/** Tile names, comma separated */
	private String tiles;

	/** Name of the tile drawn outside the players' areas */
	private String defaultTile;

	/** Public constructor */
	public TileSetFeature() {
	}

	/** @param name the resource name */
	public TileSetFeature(String name) {
		super(name);
	}

	/** @return the registered tile sets */
	public static List<TileSetFeature> getTileSets() {
		return SETS;
	}

	@Override
	protected void doRegister() {
		super.doRegister();
		// Sets are kept in registration order, which is the order Tile.step searches them.
		SETS.add(this);
	}

	@Override
	protected void doDeregister() {
		super.doDeregister();
		SETS.remove(this);
	}


	/** @return the tiles, in order */
	public List<Tile> getTiles() {
		// A new list is built on each call, so changes to it don't affect the set.
		List<Tile> ret = new ArrayList<>();
		if (tiles != null) {
			for (String n : tiles.split(",")) {
				// Blank entries are skipped and names are trimmed, so "a, ,b" gives tiles a and b.
				if (!n.isBlank()) {
					ret.add((Tile) Resources.get(n.trim()));
				}
			}
		}
		return ret;
	}

	/** @return the tile drawn outside the players' areas */
	public Tile getDefault() {
		// A set with no default tile falls back to the empty tile.
		return defaultTile != null ? (Tile) Resources.get(defaultTile) : Tile.getEmptyTile();
	}

}
