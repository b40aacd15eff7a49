package droid;

import droid.features.Tile;

import org.lwjgl.util.ReadableRectangle;

/**
 * The cells of a layered map: a tile index a layer and an optional ExtendedInfo a cell.
 * Reads outside the map give null; writes outside it are ignored.
 */
public class MapStorage extends MapClip {

	private static final long serialVersionUID = 1L;

	private final int width, height, layers;

	/** The layer 0 fill tile index */
	private final short fill;

	/** Tile indices, layer by layer, row by row */
	private final short[] tiles;

	/** Extended info, row by row */
	private final ExtendedInfo[] info;

	/** Where the clip was last pasted */
	private int originX, originY;

	/** A storage of width x height tiles and the given layers: layer 0 filled with the fill tile index, the others empty. */
	public MapStorage(int width, int height, int layers, short fill) {
		this.width = width;
		this.height = height;
		this.layers = layers;
		this.fill = fill;
		// Layer z starts at z * width * height, so a cell is at x + (y + z * height) * width; with
		// width 4 and height 3, cell 1, 2 on layer 1 is at 21.
		tiles = new short[width * height * layers];
		info = new ExtendedInfo[width * height];
		short empty = emptyIndex();
		for (int i = 0; i < tiles.length; i++) {
			// The first width * height entries are layer 0 and get the fill; every higher layer
			// starts empty.
			tiles[i] = i < width * height ? fill : empty;
		}
	}

	private static short emptyIndex() {
		Tile e = Tile.getEmptyTile();
		// Index 0 stands for empty when no empty tile is registered.
		return e == null ? 0 : e.getIndex();
	}

	private boolean inBounds(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	/** @return the width in tiles */
	public int getWidth() {
		return width;
	}

	/** @return the height in tiles */
	public int getHeight() {
		return height;
	}

	/** @return the number of layers */
	public int getLayers() {
		return layers;
	}

	/** @return the tile, or null outside the map */
	public Tile getTile(int x, int y, int z) {
		if (!inBounds(x, y) || z < 0 || z >= layers) {
			return null;
		}
		return Tile.getTile(tiles[x + (y + z * height) * width]);
	}

	/** Store the tile's index; ignored outside the map. */
	public void setTile(int x, int y, int z, Tile t) {
		if (inBounds(x, y) && z >= 0 && z < layers) {
			// A null tile is stored as the empty index.
			tiles[x + (y + z * height) * width] = t == null ? emptyIndex() : t.getIndex();
		}
	}

	/** @return the extended info, or null */
	public ExtendedInfo getExtendedInfo(int x, int y) {
		return inBounds(x, y) ? info[x + y * width] : null;
	}

	/** Set the extended info (may be null); ignored outside the map. */
	public void setExtendedInfo(int x, int y, ExtendedInfo i) {
		if (inBounds(x, y)) {
			info[x + y * width] = i;
		}
	}

	/** Copy into a new storage of the given size, with this at dx, dy in it. */
	private MapStorage copyTo(int w, int h, int l, short f, int dx, int dy) {
		// The new storage starts as layer 0 fill with the other layers empty. Only cells whose
		// source lies inside this map are copied, so the rest keep that start.
		MapStorage ret = new MapStorage(w, h, l, f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x + dx, sy = y + dy;
				if (inBounds(sx, sy)) {
					// Only layers both storages have are copied: added layers stay empty and
					// dropped ones are lost.
					for (int z = 0; z < Math.min(l, layers); z++) {
						ret.tiles[x + (y + z * h) * w] = tiles[sx + (sy + z * height) * width];
					}
					// The info is shared by reference, not copied.
					ret.info[x + y * w] = info[sx + sy * width];
				}
			}
		}
		return ret;
	}

	/**
	 * @param r the area to copy, in tiles
	 * @param f the layer 0 tile index for cells outside the map
	 * @return a copy of the area
	 */
	public MapStorage getSubSection(ReadableRectangle r, short f) {
		// The rectangle may reach past the map; its cells there get f on layer 0.
		return copyTo(r.getWidth(), r.getHeight(), layers, f, r.getX(), r.getY());
	}

	/**
	 * @param x paste x
	 * @param y paste y
	 * @return a copy to paste at x, y (same local coordinates), its extended info translated
	 */
	public MapStorage setOrigin(int x, int y) {
		// The info is moved by the change since the last paste. A fresh clip's origin is 0, 0.
		// From 2, 3 to 5, 3 the info shifts by 3, 0.
		MapStorage ret = copyTo(width, height, layers, fill, 0, 0);
		ret.originX = x;
		ret.originY = y;
		for (int i = 0; i < info.length; i++) {
			if (info[i] != null) {
				ret.info[i] = info[i].translate(x - originX, y - originY);
			}
		}
		return ret;
	}

	/** @return a copy with n layers, new layers empty */
	public MapStorage setLayers(int n) {
		return copyTo(width, height, n, fill, 0, 0);
	}

	/** @return a copy of size w x h, cropped or padded with the fill tile */
	public MapStorage setSize(int w, int h) {
		// An unchanged size returns this storage itself, not a copy.
		return w == width && h == height ? this : copyTo(w, h, layers, fill, 0, 0);
	}

}
