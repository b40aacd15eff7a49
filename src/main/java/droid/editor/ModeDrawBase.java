/*
 * Provides the shared machinery for the editor's drawing modes. It holds the current tile, the
 * translucent brush sprite, the glow rectangle that shows the active modifier, and the chooser
 * preview sprites for the current tile. tick always delegates to the subclass's doTick, which uses
 * updateBrush, draw and clear. Subclasses must create brushSprite, brushGlowSprite and
 * chooserSprites before updateBrush runs. setDrawObject rebuilds the chooser preview whenever the
 * tile changes, and cleanup deallocates every sprite.
 */
package droid.editor;

import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;

import droid.Res;
import droid.features.DecalFeature;
import droid.features.Tile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.puppygames.applet.Area;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.Rectangle;

abstract class ModeDrawBase extends Mode {
	/**
	 * When true, presses are ignored until all buttons are released. Subclasses set and clear it.
	 */
	protected boolean waitForMouse;
	private Tile drawObject;
	protected List<Sprite> chooserSprites;
	protected Sprite brushGlowSprite;
	protected Sprite brushSprite;
	/**
	 * Last cell passed to draw or clear, used to paint only on cell changes during a stroke.
	 */
	protected int oldMapX;
	protected int oldMapY;
	/**
	 * Chosen at the start of each right-button stroke and kept for the rest of it: true erases
	 * items, false paints wall tiles.
	 */
	private boolean clearingItems;

	public ModeDrawBase(EditorScreen editorScreen, String infoArea) {
		super(editorScreen, infoArea);
	}

	@Override
	void init() {
		getRenderer().setVisible(true);
	}

	@Override
	final void tick() {
		doTick();
	}

	abstract void doTick();

	protected void updateBrush() {

		// Does nothing until the playfield has a size, since tile and screen coordinates depend on
		// it.
		if (EditorScreen.getInstance().getPlayfield().getWidth() == 0 || EditorScreen.getInstance().getPlayfield().getHeight() == 0) {
			return;
		}

		int mx = getMouseX();
		int my = getMouseY();

		// Hide the brush while the mouse is over any other visible area
		int hw = EditorScreen.getInstance().getWidth() / 2, hh = EditorScreen.getInstance().getHeight() / 2;
		// The mouse position is offset by half the editor screen size before hit-testing areas.
		// The brush is hidden while over any visible area other than the editor area.
		for (Iterator<Area> iter = getAreasUnder(mx + hw, my + hh).iterator(); iter.hasNext();) {
			Area area = iter.next();
			if (area.isVisible() && area != getEditorArea()) {
				brushSprite.setVisible(false);
				brushGlowSprite.setVisible(false);
				return;
			}
		}

		int mapx = screenXtoTileX(mx);
		int mapy = screenYtoTileY(my);

		// Position brush
		int brushX = tileXtoScreenX(mapx);
		int brushY = tileYtoScreenY(mapy);
		brushSprite.setLocation(brushX + 16, brushY);
		brushGlowSprite.setLocation(brushX, brushY);

		// Reset chooser
		for (Iterator<Sprite> iter = chooserSprites.iterator(); iter.hasNext();) {
			Sprite sprite = iter.next();
			sprite.setLocation(32.0f, 32.0f);
		}

		boolean shiftDown = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT);
		boolean ctrlDown = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL);
		boolean altDown = Keyboard.isKeyDown(Keyboard.KEY_LMENU);
		boolean rbuttonDown = Mouse.isButtonDown(1);

		// With no tile, or while an area has grabbed the mouse, the previews are hidden. The glow
		// still shows whenever a modifier or the right button is down.
		if (drawObject == null || getEditorScreen().getGrabbed() != null) {
			for (Iterator<Sprite> iter = chooserSprites.iterator(); iter.hasNext();) {
				Sprite sprite = iter.next();
				sprite.setVisible(false);
			}
			brushGlowSprite.setVisible(shiftDown || ctrlDown || altDown || rbuttonDown);

		} else {
			brushGlowSprite.setVisible(true);

			if (ctrlDown) {
				brushGlowSprite.setAppearance(Res.getCtrlDownRectangle());
				EditorScreen.getInstance().getArea("info_mode_draw").setText("CLICK ON A TELEPORT TO JUMP");
			} else if (shiftDown) {
				brushGlowSprite.setAppearance(Mouse.isButtonDown(0) ? Res.getShiftDownDragRectangle() : Res.getShiftDownRectangle());
				EditorScreen.getInstance().getArea("info_mode_draw").setText("DRAG TO SELECT AN AREA");
			} else if (altDown) {
				brushGlowSprite.setAppearance(Res.getAltDownRectangle());
				EditorScreen.getInstance().getArea("info_mode_draw").setText("CLICK TO PICK UP or CLICK ON A TELEPORT TO SET TARGET");
			} else if (rbuttonDown) {
				brushGlowSprite.setAppearance(Res.getEraseRectangle());
				EditorScreen.getInstance().getArea("info_mode_draw").setText("DELETE");
			} else {
				brushGlowSprite.setAppearance(Res.getSelectionRectangle());
				// Tiles that belong to a sequence advance to the next tile on each click, so the
				// hint says so.
				if (drawObject.getTilesInSeq() > 1) {
					EditorScreen.getInstance().getArea("info_mode_draw").setText("CLICK TO DRAW, AGAIN FOR NEXT TILE");
				} else {
					EditorScreen.getInstance().getArea("info_mode_draw").setText("CLICK TO DRAW");
				}
			}

			brushSprite.setVisible(!shiftDown && !ctrlDown && !altDown && !rbuttonDown);

			for (Iterator<Sprite> iter = chooserSprites.iterator(); iter.hasNext();) {
				Sprite sprite = iter.next();
				sprite.setVisible(!shiftDown && !ctrlDown && !altDown && !rbuttonDown);
			}
		}
	}

	@Override
	protected void render() {
		// Move the origin instead of the sprites
		getRenderer().setOrigin(-EditorScreen.getInstance().getPlayfield().getWidth() / 2 - 64, -EditorScreen.getInstance().getPlayfield().getHeight() / 2 - 64);
		getRenderer().render(getPosX() - EditorScreen.getInstance().getPlayfield().getWidth() / 2, getPosY()
				- EditorScreen.getInstance().getPlayfield().getHeight() / 2);
	}

	protected void setDrawObject(Tile d) {
		// Reselecting the same tile is a no-op, which avoids rebuilding the preview sprites. The
		// tile must be non-null, because its sequence length is read below.
		if (this.drawObject == d) {
			return;
		}
		if (chooserSprites != null) {
			for (Iterator<Sprite> iter = chooserSprites.iterator(); iter.hasNext();) {
				Sprite sprite = iter.next();
				sprite.deallocate();
			}
			chooserSprites = null;
		}

		chooserSprites = createChooserSprites(d);
		this.drawObject = d;
		int seqLength = drawObject.getTilesInSeq();
		if (seqLength > 1) {
			// Sequence tiles show their length first, for example "[3] NAME". A null tooltip shows
			// "UNKNOWN TILE".
			EditorScreen.getInstance().getArea("id_choose_tooltip").setText("[" + seqLength + "] " + (drawObject.getTooltip() != null ? drawObject.getTooltip().toUpperCase() : "UNKNOWN TILE"));
		} else {
			EditorScreen.getInstance().getArea("id_choose_tooltip").setText(drawObject.getTooltip() != null ? drawObject.getTooltip().toUpperCase() : "UNKNOWN TILE");
		}
	}

	private Sprite allocateSprite() {
		return EditorScreen.getInstance().allocateSprite(getEditorRenderer());
	}

	private List<Sprite> createChooserSprites(Tile drawObj) {
		boolean large = false;
		float scale = .5f;
		Area area = EditorScreen.getInstance().getEditorArea();

		List<Sprite> newChooserSprites = new ArrayList<>(4);

		Sprite primary = allocateSprite();
		drawObj.toChooserSprite(primary);
		// Size is half of the tile's chooser scale in fixed point. For example, a chooser scale of
		// 2 gives 1.0, and the chooser offset is scaled by a quarter.
		int xscale = FPMath.fpValue(1f * scale * (large ? 1.0f : drawObj.getChooserScale().getX()));
		int yscale = FPMath.fpValue(1f * scale * (large ? 1.0f : drawObj.getChooserScale().getY()));
		primary.setScale(xscale, yscale);
		// Layers are relative to the editor area, so previews sort with the map display.
		primary.setLayer(area.getLayer() + drawObj.getLayer());
		primary.setOffset((large ? 1.0f : drawObj.getChooserOffset().getX()) * .5f * scale, (large ? 1.0f : drawObj.getChooserOffset().getY()) * .5f * scale);
		if (drawObj.getColored() != null) {
			primary.setColors(EditorScreen.getColors().getColors().get(drawObj.getColored()));
		}

		newChooserSprites.add(primary);

		if (drawObj.getDecals() != null) {
			for (DecalFeature decalFeature : drawObj.getDecals()) {
				// Decal offsets are multiplied by scale*2, which is 1 at the current scale, so
				// they stay as given.
				if (large && decalFeature.showInPreview() || decalFeature.showInChooser()) {
					Sprite decal = allocateSprite();
					decal.setAppearance(decalFeature.getAppearance());
					decal.setLayer(area.getLayer() + decalFeature.getLayer());
					decal.setSubLayer(area.getLayer() + decalFeature.getSubLayer());
					if (!decalFeature.dontScale()) {
						decal.setScale(FPMath.fpValue(scale));
					}
					if (decalFeature.getOffset() != null) {
						decal.setOffset(decalFeature.getOffset().getX() * scale * 2.0f, decalFeature.getOffset().getY() * scale * 2.0f);
					}
					if (decalFeature.getColored() != null) {
						decal.setColors(EditorScreen.getColors().getColors().get(decalFeature.getColored()));
					}
					newChooserSprites.add(decal);
				}
			}
		}

		// All previews start parked at 32,32. updateBrush parks them there again each tick.
		for (Iterator<Sprite> iter = newChooserSprites.iterator(); iter.hasNext();) {
			Sprite sprite = iter.next();
			sprite.setLocation(32.0f, 32.0f);
		}
		return newChooserSprites;
	}

	protected void draw(int mapx, int mapy) {
		// The cell is recorded before the bounds check, so an out-of-bounds cell still counts as
		// visited for the stroke.
		oldMapX = mapx;
		oldMapY = mapy;

		// Leaves a two-cell border untouched. For example, on a 40-wide map, only x values 2..37
		// are drawn.
		if (mapx < 2 || mapy < 2 || mapx > getMap().getWidth() - 3 || mapy > getMap().getHeight() - 3) {
			return;
		}

		// toMap may return a follow-on tile, such as the next one in a sequence. That tile becomes
		// the brush for the next click.
		Tile next = drawObject.toMap(getMap(), mapx, mapy, true);
		if (next != null) {
			setDrawObject(next);
		}
		// The edited cell becomes a 1x1 selection.
		setSelectionArea(new Rectangle(mapx, mapy, 1, 1));

		setModified(true);
	}

	protected void clear(int mapx, int mapy) {
		oldMapX = mapx;
		oldMapY = mapy;

		if (mapx < 2 || mapy < 2 || mapx > getMap().getWidth() - 3 || mapy > getMap().getHeight() - 3) {
			return;
		}

		// On the first cell of a stroke, the mode is chosen from the cell's contents. If layer 1
		// or layer 2 holds a non-empty tile, items are cleared; otherwise the cell is walled over.
		if (!wasMouseDown()) {
			Tile[] tiles = getMap().getTile(mapx, mapy, null);
			if (tiles == null || tiles[1] == null || tiles[1] == Tile.getEmptyTile()) {
				if (tiles != null) {
					if (tiles[2] == null || tiles[2] == Tile.getEmptyTile()) {
						clearingItems = false;
					} else {
						clearingItems = true;
					}
				} else {
					clearingItems = false;
				}
			} else {
				clearingItems = true;
			}
			if (clearingItems) {
				getMap().clearItem(mapx, mapy);
			} else {
				Res.getWallTile().toMap(getMap(), mapx, mapy, true);
			}
		}

		if (clearingItems) {
			getMap().clearItem(mapx, mapy);
		} else {
			Res.getWallTile().toMap(getMap(), mapx, mapy, true);
		}

		setSelectionArea(new Rectangle(mapx, mapy, 1, 1));
		setModified(true);
	}

	@Override
	void cleanup() {
		// References are nulled so that a second cleanup, or a later init, starts from a known
		// state.
		if (brushSprite != null) {
			brushSprite.deallocate();
			brushSprite = null;
		}
		if (brushGlowSprite != null) {
			brushGlowSprite.deallocate();
			brushGlowSprite = null;
		}
		if (chooserSprites != null) {
			for (Iterator<Sprite> iter = chooserSprites.iterator(); iter.hasNext();) {
				Sprite sprite = iter.next();
				sprite.deallocate();
				sprite = null;
			}
			chooserSprites = null;
		}
	}

	/**
	 * @return the drawObject
	 */
	public Tile getDrawObject() {
		return drawObject;
	}
}
