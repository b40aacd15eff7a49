package droid.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Appearance;
import com.shavenpuppy.jglib.sprites.Sprite;

import droid.Action;
import droid.Entity;
import droid.GameMap;
import droid.MapProcessor;
import droid.editor.EditorScreen;
import droid.tiles.EmptyTile;

import java.util.ArrayList;
import java.util.List;

import net.puppygames.applet.effects.EmitterFeature;

import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.vector.ReadableVector2f;
import org.lwjgl.util.vector.Vector2f;

/**
 * A map tile. Tiles are addressed by their {@code index} attribute, saved in map files, so it must never change
 * (a tile without one takes the next free index when registered).
 */
public class Tile extends Feature {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared zero vector, returned for every chooser offset.
	 */
	private static final ReadableVector2f NO_OFFSET = new Vector2f();

	/** Registered tiles by index */
	private static final List<Tile> TILES = new ArrayList<>();

	/** The empty tile */
	private static Tile empty;

	/** The map file index */
	private int index = -1;

	/** The map layer the tile is drawn on */
	private int layer;

	/** Neighbour group (tiles of one group join up), or null */
	private String group;

	/** Which same-group neighbours this variant fits (1 N, 2 E, 4 S, 8 W), or -1 */
	private int mask = -1;

	/** Name of the next tile in the draw sequence, or null */
	private String next;

	/** Editor tooltip */
	private String tooltip;

	/** Level colour key, or null */
	private String colored;

	/** Minimap colour, or null */
	private ReadableColor color;

	/** Appearance names: game, editor, chooser (the last two fall back to the one before) */
	private String appearance, editAppearance, chooserAppearance;

	/** Shown with its game appearance in the editor */
	private boolean chooserOnly;

	/** Chooser sprite scale */
	private float chooserScale = 1f;

	/** Emitter name, or null */
	private String emitter;

	/** Emitter position in the tile, in pixels */
	private int emitterX, emitterY;

	/** Decals, from {@code <decal>} children; null if none */
	private List<DecalFeature> decal;

	/** Public constructor */
	public Tile() {
	}

	/** @param name the resource name */
	public Tile(String name) {
		super(name);
	}

	/** @return the tile with this index, or the empty tile if there is none */
	public static Tile getTile(int idx) {
		Tile t = idx >= 0 && idx < TILES.size() ? TILES.get(idx) : null;
		// Out-of-range indices and gaps give the empty tile, which is null until an EmptyTile
		// registers.
		return t == null ? empty : t;
	}

	/** @return the empty tile */
	public static Tile getEmptyTile() {
		return empty;
	}

	@Override
	protected void doRegister() {
		super.doRegister();
		// A tile with no index takes the end of the list, so its index depends on registration
		// order.
		if (index < 0) {
			index = TILES.size();
		}
		// Pad with nulls up to the index so that set() can't go out of range.
		while (TILES.size() <= index) {
			TILES.add(null);
		}
		// A later tile with the same index replaces the earlier one.
		TILES.set(index, this);
		if (this instanceof EmptyTile) {
			empty = this;
		}
	}

	@Override
	protected void doDeregister() {
		super.doDeregister();
		// The slot is cleared only if it still holds this tile, so deregistering a replaced tile
		// leaves its replacement in place.
		if (index < TILES.size() && TILES.get(index) == this) {
			TILES.set(index, null);
		}
		if (empty == this) {
			empty = null;
		}
	}

	/** @return the map file index */
	public short getIndex() {
		// The index is cast to short, so indices above 32767 wrap to negative values.
		return (short) index;
	}

	/** @return the map layer */
	public int getLayer() {
		return layer;
	}

	/** @return the neighbour group, or null */
	public final String getGroup() {
		return group;
	}

	/** @return the level colour key, or null */
	public String getColored() {
		return colored;
	}

	/** @return the minimap colour, or null */
	public ReadableColor getColor() {
		return color;
	}

	/** @return the editor tooltip */
	public String getTooltip() {
		return tooltip;
	}

	/** @return the decals, or null */
	public List<DecalFeature> getDecals() {
		return decal;
	}

	/** @return the emitter, or null */
	public EmitterFeature getEmitter() {
		return emitter == null ? null : (EmitterFeature) Resources.get(emitter);
	}

	/** @return the emitter position in the tile, or null if there is no emitter */
	public Point getEmitterPos() {
		return emitter == null ? null : new Point(emitterX, emitterY);
	}

	/** @return true if the editor shows the game appearance */
	public boolean isChooserOnly() {
		return chooserOnly;
	}

	/** @return the chooser sprite scale */
	public ReadableVector2f getChooserScale() {
		return new Vector2f(chooserScale, chooserScale);
	}

	/** @return the chooser sprite offset */
	public ReadableVector2f getChooserOffset() {
		return NO_OFFSET;
	}

	/**
	 * The first non-null name is shown; if every name is null, the sprite is hidden.
	 */
	private static void show(Sprite s, String... names) {
		for (String n : names) {
			if (n != null) {
				s.setAppearance((Appearance) Resources.get(n));
				s.setVisible(true);
				return;
			}
		}
		s.setVisible(false);
	}

	/** Show the tile's game appearance in the sprite */
	public void toSprite(Sprite s) {
		show(s, appearance);
	}

	/** Show the tile's editor appearance in the sprite */
	public void toEditSprite(Sprite s) {
		show(s, editAppearance, appearance);
	}

	/** Show the tile's chooser appearance in the sprite */
	public void toChooserSprite(Sprite s) {
		show(s, chooserAppearance, editAppearance, appearance);
	}

	/** @return the next tile in the draw sequence, or null */
	private Tile getNext() {
		return next == null ? null : (Tile) Resources.get(next);
	}

	/** @return the number of tiles in this tile's draw sequence */
	public int getTilesInSeq() {
		int n = 1;
		// Counting stops at the end of the chain, on coming back to this tile, or after 100 tiles,
		// so a loop that doesn't pass through this tile can't run forever.
		for (Tile t = getNext(); t != null && t != this && n < 100; t = t.getNext()) {
			n++;
		}
		return n;
	}

	/** @return the tile after this one in its tile set (cycling) */
	public Tile getNextTile() {
		return step(1);
	}

	/** @return the tile before this one in its tile set (cycling) */
	public Tile getPreviousTile() {
		return step(-1);
	}

	private Tile step(int d) {
		for (TileSetFeature ts : TileSetFeature.getTileSets()) {
			List<Tile> tiles = ts.getTiles();
			int i = tiles.indexOf(this);
			if (i >= 0) {
				// Adding size keeps the index non-negative when stepping back: with i = 0 and 5
				// tiles, (0 - 1 + 5) % 5 = 4.
				return tiles.get((i + d + tiles.size()) % tiles.size());
			}
		}
		// A tile that is in no tile set steps to itself.
		return this;
	}

	/** @return the tile of this tile's group that fits its same-group neighbours at x, y (else itself, or for a variant the group's base) */
	private Tile variant(GameMap map, int x, int y) {
		if (group == null) {
			return this;
		}
		// Same-group neighbours add up as bits; for example, neighbours to the north and west give
		// 1 | 8 = 9.
		int m = (same(map, x, y - 1) ? 1 : 0) | (same(map, x + 1, y) ? 2 : 0) | (same(map, x, y + 1) ? 4 : 0) | (same(map, x - 1, y) ? 8 : 0);
		Tile base = this;
		for (Tile t : TILES) {
			// Tiles are scanned in index order, and the first one whose mask matches exactly wins.
			// Failing that, a variant falls back to the last base (mask -1) tile of its group,
			// while a base tile stays itself.
			if (t != null && group.equals(t.group)) {
				if (t.mask == m) {
					return t;
				} else if (t.mask == -1 && mask != -1) {
					base = t;
				}
			}
		}
		return base;
	}

	private boolean same(GameMap map, int x, int y) {
		Tile t = map.getTile(x, y, 0);
		// A cell whose tile is null counts as the same group, so the tile joins up towards it.
		return t == null || group.equals(t.group);
	}

	/**
	 * Draws this tile at tile x, y (user: a user draw, else a redraw); a user draw on the same tile draws the next of its
	 * sequence. Grouped tiles pick the variant that fits their neighbours.
	 * @return the next draw object, or null to keep this one
	 */
	public Tile toMap(GameMap map, int x, int y, boolean user) {
		if (this == empty) {
			if (user) {
				map.clearItem(x, y);
			}
			return null;
		}
		Tile ret = null, t = this;
		// When the user draws a tile over itself, the next tile of its sequence is drawn instead
		// and returned as the new draw object.
		if (user && next != null && map.getTile(x, y, layer) == this) {
			ret = t = getNext();
		}
		// Variants are picked only on layer 0: always on a redraw, but on a user draw only when
		// the editor's replace rules are on.
		if (layer == 0 && (!user || EditorScreen.useTileReplaceRules())) {
			t = t.variant(map, x, y);
		}
		// Checks the tile actually being drawn, which may be a variant or the next tile; a solid
		// tile on layer 0 clears the cell's item.
		if (t.layer == 0 && t.isSolid()) {
			map.clearItem(x, y);
		}
		// The tile goes on its own layer, which may differ from this tile's layer when a next tile
		// was chosen.
		map.setTile(x, y, t.getLayer(), t);
		return ret;
	}

	/** Called when the tile is written to the map */
	public void onDrawn(GameMap map, int x, int y) {
	}

	/** Called before the tile is replaced on the map */
	public void onCleared(GameMap map, int x, int y) {
	}

	/** Called for each cell holding this tile when the map's entities are spawned */
	public void process(MapProcessor processor, int x, int y, int z) {
	}

	/** @return true if the tile is solid (nothing can be drawn over it) */
	public boolean isSolid() {
		return false;
	}

	/** @return true if nothing can move onto the tile */
	public boolean isImpassable() {
		// By default impassable follows solid, so a subclass that overrides isSolid changes this
		// as well.
		return isSolid();
	}

	/** @return true if the tile separates areas */
	public boolean isBoundary() {
		return false;
	}

	/** @return true if bullets pass the tile */
	public boolean isBulletThrough() {
		// By default bullets stop exactly at solid tiles.
		return !isSolid();
	}

	/** @return true if the entity may step onto the tile, heading as given */
	public boolean canStepOn(Entity entity, int heading) {
		return !isImpassable();
	}

	/** Called when an entity steps onto the tile */
	public void onSteppedOn(Entity entity, int heading) {
	}

	/** Called when an entity steps off the tile */
	public void onSteppedOff(Entity entity, int oldTileX, int oldTileY) {
	}

	/** Called when an entity teleports onto the tile */
	public void onTeleportedOn(Entity entity) {
	}

	/** Called when a player is next to the tile at x, y */
	public void onPlayerAdjacent(int x, int y) {
	}

	/** @return true for teleports */
	public boolean isTeleport() {
		return false;
	}

	/** @return true if the tile gives its cell an action */
	public boolean hasAction() {
		return false;
	}

	/** @return a new action for a cell holding the tile, or null */
	public Action createAction() {
		return null;
	}

}
