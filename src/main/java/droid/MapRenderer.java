/*
 * Keeps sprites in step with a rectangular window onto a GameMap. Each render(x, y) call refills a
 * reusable TileInfo buffer for the window's cells, frees RenderedTile entries that have scrolled
 * out, creates entries for newly exposed cells, and passes each cell's contents to its tile, which
 * allocates, reuses or frees its layer sprites, decals, action indicator and particle emitter.
 * When a shadow engine is set, a second tile set mirrors the window using that engine's sprites.
 * Map edits arrive through onChanged, which drops the cached tile so the next render rebuilds it,
 * while changing map, mode or visibility resets everything. Outside normal mode, a post-render
 * overlay draws teleport links.
 */
package droid;

import com.shavenpuppy.jglib.interpolators.ColorInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.ColorUtil;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.SimpleRenderer;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteAllocator;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.FPMath;

import droid.entities.Player;
import droid.features.DecalFeature;
import droid.features.Tile;
import droid.features.TileSetFeature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.puppygames.applet.Screen;
import net.puppygames.applet.TickableObject;
import net.puppygames.applet.effects.Emitter;
import net.puppygames.applet.effects.EmitterFeature;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;

/**
 * A rectangular window into the map
 */
@SuppressWarnings("boxing")
public class MapRenderer implements MapListener {

	private static final ReadableColor DARK_GREY = new Color(32, 32, 32);

	/** Tile size */
	public static final int TILE_SIZE = 32;

	/** Floor layer */
	private static final int FLOOR_LAYER = 0;

	/** OpenGL setup */
	private static final GLRenderable SETUP = new GLRenderable() {
		@Override
		public void render() {
			// Switches to untextured, unblended wireframe drawing for the red teleport overlay.
			// Polygon mode stays on lines until RESET runs, so each use is paired with RESET.
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
		}

	};

	/** OpenGL reset */
	private static final GLRenderable RESET = new GLRenderable() {

		@Override
		public void render() {
			// Undoes the line polygon mode set by SETUP.
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
		}

	};

	/** Width in tiles */
	public int width;
	/** Height in tiles */
	public int height;

	/** X Origin */
	public int originX;
	/** Y Origin */
	public int originY;

	/**
	 * Scratch buffer holding width*height entries in row-major window order, refilled on every
	 * render. The constructor and onResized reallocate it so its length always matches
	 * width*height.
	 */
	private TileInfo[] tileInfo;

	/**
	 * Either MODE_NORMAL or MODE_EDIT. Sprite choice, decals, emitters and indicators depend on
	 * it, so setMode resets all tiles when it changes.
	 */
	private int mode;

	/**
	 * Maps a tile's or decal's colored name to its base color. getColor reads it without a null
	 * check, so setColors must be called before coloring any tile whose colored value is not
	 * "solid".
	 */
	private Map<String, Color> colorMap;

	/** Normal mode */
	public static final int MODE_NORMAL = 0;

	/** Edit mode */
	public static final int MODE_EDIT = 1;

	/**
	 * The map being shown. setMap registers this renderer as its listener.
	 */
	private GameMap map;
	private final Screen screen;
	/** The visible map */
	public final Map<Point, RenderedTile> visibleMap = new HashMap<>();
	/**
	 * Parallel to visibleMap and shares the same Point key objects. Its tiles draw with
	 * shadowEngine sprites.
	 */
	private final Map<Point, RenderedTile> shadowedMap = new HashMap<>();
	private boolean visible = true;
	/**
	 * Last view position in map pixels. render records it, and postRender reads it to place
	 * teleport endpoints.
	 */
	private int x;
	private int y;
	/**
	 * Fade ratio towards fadeColor. getColor applies it to every colored tile and decal.
	 */
	private float fade;
	private ReadableColor fadeColor = Color.WHITE;
	/**
	 * Handed to each emitter as it spawns.
	 */
	private ReadablePoint effectOffset;

	/** Post-rendering */
	private TickableObject postRendering;

	/**
	 * A rendered tile
	 */
	public class RenderedTile implements TileInfo.TileDisplay {

		/**
		 * When true, sprites come from shadowEngine, and the tile never gets decals, an emitter or
		 * teleport overlay drawing.
		 */
		private final boolean shadowed;
		/**
		 * One sprite per map layer. Entry i is drawn on layer FLOOR_LAYER + i.
		 */
		private Sprite[] tileSprite;
		/**
		 * Decal sprites indexed by layer and then by decal. A slot stays null when that decal is
		 * hidden in the current mode or on a shadowed tile.
		 */
		private Sprite[][] decalSprite;
		/**
		 * Pixel offsets from the tile position, parallel to decalSprite.
		 */
		private ReadablePoint[][] decalOffset;
		private ExtendedInfo info;
		private Emitter emitter;
		/**
		 * Position within the tile, added to the tile's map pixel position when the emitter is
		 * placed.
		 */
		private int emitterX;
		private int emitterY;
		/**
		 * Compared by identity against incoming tiles, so decals are rebuilt only for layers whose
		 * Tile object changed.
		 */
		private Tile[] displayed; // What we're displaying
		/**
		 * Map cell coordinates, used to place the emitter in map pixels.
		 */
		private final int mapx;
		private final int mapy;

		/** Location */
		public int screenx;
		/** Location */
		public int screeny;

		/**
		 * Edit-mode marker for cells that carry an action, drawn at half scale above the layers.
		 */
		private Sprite actionSprite;

		/** Is it solid? */
		public boolean solid;

		/**
		 * The shadowed flag is fixed at construction and decides which sprite allocator setTiles
		 * uses.
		 */
		RenderedTile(int mapx, int mapy, boolean shadowed) {
			this.mapx = mapx;
			this.mapy = mapy;
			this.shadowed = shadowed;
		}

		/**
		 * Reapplies colors after colorMap or the fade changes. Decals are looked up by index j up
		 * to decalSprite[i].length, so this relies on each layer's decal list keeping the length
		 * it had when its sprites were built.
		 */
		void updateColors() {

			if (displayed == null) {
				return;
			}
			for (int i = 0; i < displayed.length; i++) {
				tileSprite[i].setColors(getColor(displayed[i], shadowed));
				if (displayed[i] != null) {
					List<DecalFeature> decals = displayed[i].getDecals();
					if (decals != null) {
						for (int j = 0; j < decalSprite[i].length; j++) {
							DecalFeature df = decals.get(j);
							if (df != null && decalSprite[i][j] != null) {
								decalSprite[i][j].setColors(getColor(df, shadowed));
							}
						}
					}
				}
			}
		}

		/**
		 * Brings this tile's sprites in line with the given layers. On first use it allocates one
		 * sprite per layer. After that it reuses them, rebuilding decals only for changed layers.
		 * A null array frees everything through remove(). Sprite arrays are sized from the first
		 * non-null call, and later calls assume the same layer count.
		 */
		@Override
		public void setTiles(Tile[] tile, ExtendedInfo info) {

			this.info = info;

			SpriteAllocator allocator = shadowed ? shadowEngine : screen;

			if (tile != null) {

				// Build sprites if necessary
				if (tileSprite == null) {
					tileSprite = new Sprite[tile.length];
					for (int i = 0; i < tileSprite.length; i++) {
						tileSprite[i] = allocator.allocateSprite(screen);
						tileSprite[i].setLayer(FLOOR_LAYER + i);
					}
				}

				if (decalSprite == null) {
					decalSprite = new Sprite[tile.length][];
					decalOffset = new ReadablePoint[tile.length][];
				}

				// The indicator exists only in edit mode for cells with an action, and is freed in
				// every other case.
				if (info != null && info.getAction() != null && (mode == MODE_EDIT)) {
					if (actionSprite == null) {
						actionSprite = allocator.allocateSprite(screen);
						actionSprite.setLayer(FLOOR_LAYER + 8);
						actionSprite.setScale(FPMath.HALF);
						actionSprite.setVisible(visible);
					}
					// An empty action gets the empty indicator, any other action gets the action
					// indicator. The animation is assigned only when it differs from the current
					// one.
					if (info.getAction().isEmpty()) {
						if (actionSprite.getAnimation() != Res.getEmptyIndicator()) {
							actionSprite.setAnimation(Res.getEmptyIndicator());
						}
					} else {
						if (actionSprite.getAnimation() != Res.getActionIndicator()) {
							actionSprite.setAnimation(Res.getActionIndicator());
						}
					}
				} else {
					if (actionSprite != null) {
						actionSprite.deallocate();
						actionSprite = null;
					}
				}

				// Null layers are hidden. Chooser-only tiles keep their normal look even in edit
				// mode, and all other tiles show their edit sprite there.
				for (int i = 0; i < tileSprite.length; i++) {
					if (tile[i] == null) {
						tileSprite[i].setVisible(false);
					} else {
						tileSprite[i].setColors(getColor(tile[i], shadowed));
						if (mode != MODE_EDIT || tile[i].isChooserOnly()) {
							tile[i].toSprite(tileSprite[i]);
						} else {
							tile[i].toEditSprite(tileSprite[i]);
						}
						if (!visible) {
							tileSprite[i].setVisible(false);
						}
					}
				}

				// Do emitter
				if (mode != MODE_EDIT && !shadowed) {
					// Scans from the top layer down and takes the highest layer with an emitter.
					// emitterLayer follows each non-null layer visited, so it points at the layer
					// whose emitter was found. For example, with layers [floor with emitter, wall,
					// null], i=2 is skipped, i=1 gives null, and i=0 finds the emitter with
					// emitterLayer=0.
					EmitterFeature ef = null;
					int emitterLayer = 0;
					for (int i = tile.length; --i >= 0;) {
						if (tile[i] == null) {
							continue;
						}
						ef = tile[i].getEmitter();
						emitterLayer = i;
						if (ef != null) {
							break;
						}
					}

					// An emitter is spawned only when none exists and is removed only when no
					// layer has one. While one exists, a different emitter feature does not
					// replace it.
					if (emitter == null && ef != null) {
						emitter = ef.spawn(screen);
						emitter.setOffset(effectOffset);
						Point p = tile[emitterLayer].getEmitterPos();
						if (p != null) {
							emitterX = p.getX();
							emitterY = p.getY();
						}
						// For example, with mapx=3, mapy=2 and an emitter position of (16, 8), the
						// emitter sits at (112, 72) in map pixels.
						emitter.setLocation(mapx * TILE_SIZE + emitterX, mapy * TILE_SIZE + emitterY);
					} else if (emitter != null && ef == null) {
						emitter.remove();
						emitter = null;
					}

					if (emitter != null) {
						emitter.setVisible(visible);
					}
				}

				// First fill: copy the layers and build decal sprites for each layer.
				if (displayed == null) {
					displayed = new Tile[tile.length];
					solid = false;
					for (int i = 0; i < displayed.length; i++) {
						displayed[i] = tile[i];
						if (displayed[i] != null) {
							// The cell counts as solid when any layer is solid or a boundary.
							solid |= tile[i].isSolid() || tile[i].isBoundary();
							List<DecalFeature> decals = tile[i].getDecals();
							if (decals != null) {
								decalSprite[i] = new Sprite[decals.size()];
								decalOffset[i] = new ReadablePoint[decals.size()];
								for (int j = 0; j < decalSprite[i].length; j++) {
									DecalFeature df = decals.get(j);
									// A decal gets a sprite only when its show flag matches the
									// current mode, and never on a shadowed tile.
									if (df != null && ((df.showInGame() && (mode == MODE_NORMAL)) || (df.showInEditor() && (mode == MODE_EDIT))) && !shadowed) {
										decalSprite[i][j] = allocator.allocateSprite(screen);
										decalSprite[i][j].setVisible(visible);
										df.getAppearance().toSprite(decalSprite[i][j]);
										decalSprite[i][j].setLayer(df.getLayer());
										decalSprite[i][j].setSubLayer(df.getSubLayer());
										decalSprite[i][j].setYSortOffset(df.getYSortOffset());
										decalSprite[i][j].setColors(getColor(df, shadowed));
										decalOffset[i][j] = df.getOffset();
										if (!df.dontScale()) {
											decalSprite[i][j].setScale(FPMath.HALF);
										}
									}
								}
							}
						}
					}
				} else {
					// Solidity is recomputed from scratch on every update, so a cleared layer can
					// make the cell passable again.
					solid = false;
					for (int i = 0; i < displayed.length; i++) {
						if (tile[i] != null) {
							solid |= tile[i].isSolid() || tile[i].isBoundary();
						}
						// Only layers whose Tile object changed have their decals freed and
						// rebuilt. Unchanged layers keep their existing decal sprites.
						if (displayed[i] != tile[i]) {
							// Remove old decals
							if (decalSprite[i] != null) {
								for (int j = 0; j < decalSprite[i].length; j++) {
									if (decalSprite[i][j] != null) {
										decalSprite[i][j].deallocate();
									}
								}
								decalSprite[i] = null;
								decalOffset[i] = null;
							}
							List<DecalFeature> decals = tile[i] == null ? null : tile[i].getDecals();
							if (decals != null) {
								decalSprite[i] = new Sprite[decals.size()];
								decalOffset[i] = new ReadablePoint[decals.size()];
								for (int j = 0; j < decalSprite[i].length; j++) {
									DecalFeature df = decals.get(j);
									if (df != null && ((df.showInGame() && (mode == MODE_NORMAL)) || (df.showInEditor() && (mode == MODE_EDIT))) && !shadowed) {
										decalSprite[i][j] = allocator.allocateSprite(screen);
										decalSprite[i][j].setVisible(visible);
										df.getAppearance().toSprite(decalSprite[i][j]);
										decalSprite[i][j].setLayer(df.getLayer());
										decalSprite[i][j].setSubLayer(df.getSubLayer());
										decalSprite[i][j].setYSortOffset(df.getYSortOffset());
										decalSprite[i][j].setColors(getColor(df, shadowed));
										decalOffset[i][j] = df.getOffset();
										if (!df.dontScale()) {
											decalSprite[i][j].setScale(FPMath.HALF);
										}
									}
								}
							}
							displayed[i] = tile[i];
						}
					}
				}
			} else {
				remove();
			}
		}

		/**
		 * Frees every sprite and the emitter. Setting displayed and tileSprite to null makes the
		 * next setTiles rebuild everything from scratch.
		 */
		void remove() {
			if (tileSprite != null) {
				for (Sprite element : tileSprite) {
					if (element != null) {
						element.deallocate();
					}
				}
				tileSprite = null;
			}
			if (decalSprite != null) {
				for (Sprite element[] : decalSprite) {
					if (element != null) {
						for (int j = 0; j < element.length; j++) {
							if (element[j] != null) {
								element[j].deallocate();
								element[j] = null;
							}
						}
					}
				}
				decalSprite = null;
				decalOffset = null;
			}
			if (emitter != null) {
				emitter.remove();
				emitter = null;
			}
			if (actionSprite != null) {
				actionSprite.deallocate();
				actionSprite = null;
			}
			displayed = null;
		}

		boolean isSolid() {
			return solid;
		}

		/**
		 * Decals sit at their own offsets. For example, with sx=64, sy=64 and a decal offset of
		 * (4, -8), the decal lands at (68, 56).
		 */
		void setLocation(int sx, int sy) {

			screenx = sx;
			screeny = sy;

			if (tileSprite != null) {
				for (Sprite element : tileSprite) {
					if (element != null) {
						element.setLocation(sx, sy);
					}
				}
			}

			if (decalSprite != null) {
				for (int i = 0; i < decalSprite.length; i++) {
					if (decalSprite[i] != null) {
						for (int j = 0; j < decalSprite[i].length; j++) {
							if (decalSprite[i][j] != null) {
								decalSprite[i][j].setLocation(sx + decalOffset[i][j].getX(), sy + decalOffset[i][j].getY());
							}
						}
					}
				}
			}

			if (actionSprite != null) {
				actionSprite.setLocation(sx, sy);
			}
		}

		/**
		 * Outside normal mode, draws a red line from each teleport point to this tile's centre
		 * with a 4-pixel square at the centre. For a teleport action it draws a line to the
		 * destination with the square there instead. Map cells convert as cell*TILE_SIZE - view +
		 * TILE_SIZE/2 + origin, the same mapping render gives screenx. For example, point x=5 with
		 * x=100 and originX=0 gives 160-100+16=76.
		 */
		void postRender(SimpleRenderer r) {
			if (info != null && mode != MODE_NORMAL && !shadowed) {
				List<ReadablePoint> teleports = info.getTeleports();
				if (teleports != null) {
					r.glRender(SETUP);
					ColorUtil.setGLColor(Color.RED, r);
					for (Iterator<ReadablePoint> i = teleports.iterator(); i.hasNext();) {
						ReadablePoint p = i.next();
						int sx = (p.getX() * TILE_SIZE) - x + (TILE_SIZE / 2) + getOriginX();
						int sy = (p.getY() * TILE_SIZE) - y + (TILE_SIZE / 2) + getOriginY();
						r.glRender(GL11.GL_LINES, new short[] {
								r.glVertex2f(sx, sy),
								r.glVertex2f(screenx + (TILE_SIZE / 2), screeny + (TILE_SIZE / 2))
						});
						r.glRender(GL11.GL_LINE_LOOP, new short[] {
								r.glVertex2f(screenx + (TILE_SIZE / 2) - 2, screeny + (TILE_SIZE / 2) - 2),
								r.glVertex2f(screenx + (TILE_SIZE / 2) + 2, screeny + (TILE_SIZE / 2) - 2),
								r.glVertex2f(screenx + (TILE_SIZE / 2) + 2, screeny + (TILE_SIZE / 2) + 2),
								r.glVertex2f(screenx + (TILE_SIZE / 2) - 2, screeny + (TILE_SIZE / 2) + 2)
						});
					}
					r.glRender(RESET);
				}
				if (info.getAction() instanceof TeleportAction) {
					TeleportAction action = (TeleportAction) info.getAction();
					if (action.getDestination() != null) {
						r.glRender(SETUP);
						ColorUtil.setGLColor(Color.RED, r);
						int sx = (action.getDestination().getX() * TILE_SIZE) - x + (TILE_SIZE / 2) + getOriginX();
						int sy = (action.getDestination().getY() * TILE_SIZE) - y + (TILE_SIZE / 2) + getOriginY();
						r.glRender(GL11.GL_LINES, new short[] {
								r.glVertex2f(sx, sy),
								r.glVertex2f(screenx + (TILE_SIZE / 2), screeny + (TILE_SIZE / 2))
						});
						r.glRender(GL11.GL_LINE_LOOP, new short[] {
								r.glVertex2f(sx - 2, sy - 2),
								r.glVertex2f(sx + 2, sy - 2),
								r.glVertex2f(sx + 2, sy + 2),
								r.glVertex2f(sx - 2, sy + 2)
						});
						r.glRender(RESET);
					}

				}
			}
		}

	}

	/** Fiddly members */
	private static final Point temp = new Point();
	/**
	 * Optional. When null, render creates no shadowed tiles, and setting it later affects only
	 * tiles created afterwards.
	 */
	private StaticSpriteEngine shadowEngine;

	/**
	 * Constructor
	 * @param width
	 * @param height
	 */
	public MapRenderer(Screen screen, int width, int height) {

		this.width = width;
		this.height = height;
		// One TileInfo per window cell, reused on every render.
		tileInfo = new TileInfo[width * height];
		this.screen = screen;
		for (int i = 0; i < tileInfo.length; i++) {
			tileInfo[i] = new TileInfo();
		}
	}

	/**
	 * @param shadowEngine The shadowEngine to set.
	 */
	public void setShadowEngine(StaticSpriteEngine shadowEngine) {
		this.shadowEngine = shadowEngine;
	}

	public void setColors(Map<String, Color> colorMap) {
		this.colorMap = colorMap;
		// Recolors the visible tiles immediately. Shadowed tiles keep their existing colors.
		updateColors();
	}

	private void updateColors() {
		for (Iterator<RenderedTile> i = visibleMap.values().iterator(); i.hasNext();) {
			RenderedTile rt = i.next();
			rt.updateColors();
		}
	}
	/**
	 * Set origin
	 * @param originX
	 * @param originY
	 */
	public void setOrigin(int originX, int originY) {
		// Pixel offset added to every screen position and to the teleport overlay.
		this.originX = originX;
		this.originY = originY;
	}

	/**
	 * Clean up
	 */
	public void cleanup() {
		// setMap(null) detaches the listener and frees all tile sprites before the overlay itself
		// is removed.
		setMap(null);
		if (postRendering != null) {
			postRendering.remove();
			postRendering = null;
		}
	}

	/**
	 * Set the map
	 * @param map
	 */
	public void setMap(GameMap map) {

		// Setting the same map is a no-op, so sprites are not needlessly torn down.
		if (this.map == map) {
			return;
		}

		if (this.map != null) {
			this.map.setListener(null);
		}
		this.map = map;
		if (this.map != null) {
			this.map.setListener(this);
		}

		reset();
	}

	/**
	 * Frees every visible and shadowed tile, so the next render rebuilds all of them. The overlay
	 * object is created only once and survives later resets.
	 */
	private void reset() {

		for (Iterator<Map.Entry<Point, RenderedTile>> i = visibleMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Point, RenderedTile> entry = i.next();
			entry.getValue().remove();
		}
		visibleMap.clear();
		for (Iterator<Map.Entry<Point, RenderedTile>> i = shadowedMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Point, RenderedTile> entry = i.next();
			entry.getValue().remove();
		}
		shadowedMap.clear();

		if (postRendering == null) {
			postRendering = new TickableObject() {
				@Override
				protected void render() {
					// Walks the same window render uses, based on the last recorded x and y, and
					// lets each tile draw its teleport links.
					if (!visible || map == null) {
						return;
					}

					int mx = x / TILE_SIZE;
					int my = y / TILE_SIZE;

					for (int yy = my; yy < my + height; yy++) {
						for (int xx = mx; xx < mx + width; xx++) {
							temp.setLocation(xx, yy);
							RenderedTile rt = visibleMap.get(temp);
							if (rt != null) {
								rt.postRender(this);
							}
						}
					}
				}
			};
			// Layer 10 places the overlay above the tile sprites on layers 0 to 8.
			postRendering.setLayer(10);
			postRendering.spawn(screen);
		}

	}

	/**
	 * @return the map, if any
	 */
	public GameMap getMap() {
		return map;
	}

	/**
	 * Set mode
	 * @param mode
	 */
	public void setMode(int mode) {
		if (this.mode == mode) {
			return;
		}
		this.mode = mode;
		// Tiles built for the old mode show different sprites, decals and emitters, so all of them
		// are discarded.
		reset();
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Render at map coordinates
	 * @param newx top left screen corner top left corner of view (pixels)
	 * @param newy
	 */
	public void render(int newx, int newy) {

		// Stored before the map check so the overlay always uses the latest view.
		x = newx;
		y = newy;

		if (map == null) {
			return;
		}

		// mx and my are the top-left cell of the window, while ox and oy are the sub-tile scroll
		// minus the origin. For example, x=100 and originX=8 give mx=3 and ox=4-8=-4, so cell 3 is
		// drawn at screen x=4 and cell 4 at 36.
		int mx = x / TILE_SIZE;
		int my = y / TILE_SIZE;
		int ox = (x % TILE_SIZE) - originX;
		int oy = (y % TILE_SIZE) - originY;

		// Build list of tileInfo
		int count = 0;
		// Edit mode shows every cell. Normal mode shows only cells in a player's area and blanks
		// the rest.
		if (mode == MODE_EDIT) {
			for (int yy = my; yy < my + height; yy++) {
				for (int xx = mx; xx < mx + width; xx++) {
					map.toTileInfo(xx, yy, tileInfo[count++]);
				}
			}
		} else {
			// Area values stay 0 when a player is absent, in which case cells whose area is 0
			// match.
			long playerArea1 = 0;
			long playerArea2 = 0;
			Player p1 = Paradroid.getGameState().getPlayer(1);
			if (p1 != null) {
				playerArea1 = p1.getArea();
			}
			if (Paradroid.getGameState().isTwoPlayer()) {
				Player p2 = Paradroid.getGameState().getPlayer(2);
				if (p2 != null) {
					playerArea2 = p2.getArea();
				}
			}

			for (int yy = my; yy < my + height; yy++) {
				for (int xx = mx; xx < mx + width; xx++) {
					if (map.getArea(xx, yy) == playerArea1) {
						map.toTileInfo(xx, yy, tileInfo[count++]);
					} else if (Paradroid.getGameState().isTwoPlayer() && (map.getArea(xx, yy) == playerArea2)) {
						map.toTileInfo(xx, yy, tileInfo[count++]);
					} else {
						TileInfo info = tileInfo[count++];
						// Cells outside the players' areas show only the default tile of the first
						// tile set on layer 0.
						Tile[] tiles = new Tile[GameMap.LAYERS];
						tiles[0] = TileSetFeature.getTileSets().get(0).getDefault();
						info.set(tiles, null);
					}
				}
			}
		}

		// Remove stuff that is no longer visible
		for (Iterator<Map.Entry<Point, RenderedTile>> i = visibleMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Point, RenderedTile> entry = i.next();
			Point p = entry.getKey();
			if (p.getX() < mx || p.getX() >= mx + width || p.getY() < my || p.getY() >= my + height) {
				RenderedTile rt = entry.getValue();
				rt.remove();
				i.remove();
			}
		}
		for (Iterator<Map.Entry<Point, RenderedTile>> i = shadowedMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Point, RenderedTile> entry = i.next();
			Point p = entry.getKey();
			if (p.getX() < mx || p.getX() >= mx + width || p.getY() < my || p.getY() >= my + height) {
				RenderedTile st = entry.getValue();
				st.remove();
				i.remove();
			}
		}

		// Render the tiles
		count = 0;
		for (int yy = my; yy < my + height; yy++) {
			for (int xx = mx; xx < mx + width; xx++) {
				temp.setLocation(xx, yy);
				RenderedTile rt = visibleMap.get(temp);
				RenderedTile st = shadowedMap.get(temp);
				// New cells get a visible tile and, when a shadow engine exists, a shadowed twin.
				if (rt == null) {
					// The visible tile
					rt = new RenderedTile(xx, yy, false);
					// A new Point is stored as the key because temp is static and reused for
					// lookups. Storing temp itself would let its later changes alter a key already
					// in the map.
					Point p = new Point(xx, yy);
					visibleMap.put(p, rt);

					// The background tile
					if (shadowEngine != null) {
						st = new RenderedTile(xx, yy, true);
						shadowedMap.put(p, st);
					}
				}

				// count follows the same row-major order as the fill loop, so tileInfo[count]
				// always belongs to cell (xx, yy).
				tileInfo[count].toDisplay(rt);
				int screenX = ((xx - mx) * TILE_SIZE) - ox;
				int screenY = ((yy - my) * TILE_SIZE) - oy;
				rt.setLocation(screenX, screenY);

				if (st != null) {
					tileInfo[count].toDisplay(st);
					st.setLocation(screenX, screenY);
				}

				count++;
			}
		}
	}

	/**
	 * Set visible
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Hiding frees all sprites. Showing again rebuilds nothing until the next render call.
		if (!visible) {
			reset();
		}
	}

	/**
	 * @return whether we're visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param effectOffset The effectOffset to set.
	 */
	public void setEffectOffset(ReadablePoint effectOffset) {
		this.effectOffset = effectOffset;
	}

	/**
	 * @return the originX
	 */
	public int getOriginX() {
		return originX;
	}

	/**
	 * @return the originY
	 */
	public int getOriginY() {
		return originY;
	}

	/**
	 * @param t
	 * @return the color of the tile
	 */
	private ReadableColor getColor(Tile t, @SuppressWarnings("unused") boolean shadowed) {
		// Null tiles and unmapped names give white, and "solid" gives black. Any other name takes
		// its mapped color blended towards fadeColor by the fade ratio, in a new Color each call.
		if (t == null) {
			return ReadableColor.WHITE;
		}
		if ("solid".equals(t.getColored())) {
			return ReadableColor.BLACK;
		}
		ReadableColor ret = colorMap.get(t.getColored());
		if (ret == null) {
			return ReadableColor.WHITE;
		}
		return ColorInterpolator.interpolate(ret, fadeColor, fade, LinearInterpolator.instance, new Color());
	}

	/**
	 * @param df
	 * @return the color of the decal
	 */
	private ReadableColor getColor(DecalFeature df, @SuppressWarnings("unused") boolean shadowed) {
		// Uses the same color rules as the tile overload, applied to decals.
		if (df == null) {
			return ReadableColor.WHITE;
		}
		if ("solid".equals(df.getColored())) {
			return ReadableColor.BLACK;
		}
		ReadableColor ret = colorMap.get(df.getColored());
		if (ret == null) {
			return ReadableColor.WHITE;
		}
		return ColorInterpolator.interpolate(ret, fadeColor, fade, LinearInterpolator.instance, new Color());
	}

	/**
	 * @param ratio the fade ratio towards endColor
	 * @param endColor
	 */
	public void setFade (float ratio, ReadableColor endColor) {
		fade = ratio;
		fadeColor = endColor;
		// Only visible tiles are recolored. Tiles created later pick up the fade when they are
		// built.
		updateColors();
	}

	/**
	 * @return the fade ratio
	 */
	public float getFade() {
		return fade;
	}

	/**
	 * @return the fadeColor
	 */
	public ReadableColor getFadeColor() {
		return fadeColor;
	}

	/**
	 * Called when the display is resized
	 * @param logicalWidth
	 * @param logicalHeight
	 */
	public void onResized(int logicalWidth, int logicalHeight) {
		// The width and height, plus a margin of tiles
		int adjustWidth = ((logicalWidth % TILE_SIZE) > 0) ? 6 : 5;
		// The window covers the screen plus a margin of 5 tiles, or 6 when a partial tile remains.
		// For example, 800 pixels gives 25+5=30 tiles, and 810 gives 25+6=31.
		int adjustHeight = ((logicalHeight % TILE_SIZE) > 0) ? 6 : 5;
		width = (logicalWidth / TILE_SIZE) + adjustWidth;
		height = (logicalHeight / TILE_SIZE) + adjustHeight;

		tileInfo = null;
		// Reallocated so the buffer matches the new width*height before render refills it.
		tileInfo = new TileInfo[width * height];
		for (int i = 0; i < tileInfo.length; i++) {
			tileInfo[i] = new TileInfo();
		}

		// Re-render
		Player player = Paradroid.getGameState() != null ? Paradroid.getGameState().getPlayer(1) : null;
		if (player != null) {
			// Centres the player's zoom position on screen, offsetting by half the screen size
			// less half a tile.
			int mapx = player.getZoomCurrentX() - ((logicalWidth - TILE_SIZE) / 2);
			int mapy = player.getZoomCurrentY() - ((logicalHeight - TILE_SIZE) / 2);
			render(mapx + getOriginX(), mapy + getOriginY());
		}
	}

	/* (non-Javadoc)
	 * @see droid.MapListener#onChanged(int, int)
	 */
	@Override
	public void onChanged(int x, int y) {
		// Drops the cached tiles for the edited cell, and the next render recreates them from the
		// map. The static temp is safe to use here because it is only used for lookup and removal.
		temp.setLocation(x, y);
		RenderedTile rt = visibleMap.get(temp);
		if (rt != null) {
			rt.remove();
		}
		visibleMap.remove(temp);

		RenderedTile st = shadowedMap.get(temp);
		if (st != null) {
			st.remove();
		}
		shadowedMap.remove(temp);
	}

}
