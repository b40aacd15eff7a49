/*
 * Runs the map editor's main drawing mode. Each tick it reads the mouse and the left Shift, Ctrl
 * and Alt keys. The left button paints the current tile and the right button erases. Ctrl or Alt
 * picks up a tile or acts on a teleport action, and a Shift-drag marks a rectangular selection.
 * The selection is outlined by a tickable object spawned in init and removed in cleanup, which
 * draws stippled lines whose pattern shifts as selectTick advances. onClicked routes HUD buttons,
 * and updateControls turns the can* flags into button states.
 */
package droid.editor;

import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.util.FPMath;

import droid.Action;
import droid.DroidGameState;
import droid.GameMap;
import droid.GameMode;
import droid.Paradroid;
import droid.Res;
import droid.features.Tile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.puppygames.applet.Area;
import net.puppygames.applet.Game;
import net.puppygames.applet.TickableObject;
import net.puppygames.applet.screens.DialogScreen;
import net.puppygames.applet.screens.TitleScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;

class ModeDraw extends ModeDrawBase {
	/**
	 * Sets up the GL state for the selection outline. selectTick runs 0..63 and selectTick>>3
	 * gives shifts 0..7, so the stipple moves by one bit every 8 frames. For example,
	 * (short)0xF0F0F is 0x0F0F, and a shift of 1 gives (short)0x78787, which is 0x8787.
	 */
	private final GLRenderable setupRendering = new GLRenderable() {
		@Override
		public void render() {
			GL11.glLineStipple(1, (short) (0xF0F0F >> (selectTick >> 3)));
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL11.glEnable(GL11.GL_LINE_STIPPLE);
			GL11.glLineWidth(3);
		}
	};
	/**
	 * Restores a solid, one-pixel, unstippled line after the outline is drawn, so later line
	 * drawing is unaffected.
	 */
	private static final GLRenderable RESET_RENDERING = new GLRenderable() {
		@Override
		public void render() {
			GL11.glLineStipple(1, (short) 0xFFFF);
			GL11.glDisable(GL11.GL_LINE_STIPPLE);
			GL11.glLineWidth(1);
		}
	};

	/**
	 * These flags are refreshed by updateControls and checked again in onClicked, so a click on a
	 * disabled button still does nothing.
	 */
	private boolean canCut;
	private boolean canCopy;
	private boolean canPaste;
	private boolean canFill;
	/**
	 * Frame counter for the stipple animation, kept in the range 0..63.
	 */
	private int selectTick;
	/**
	 * True while a Shift-drag selection is in progress; it is cleared when the buttons are
	 * released or the drag is cancelled.
	 */
	private boolean dragging;
	private TickableObject tickableObject;

	ModeDraw(EditorScreen editorScreen) {
		super(editorScreen, "info_mode_draw");
	}

	/**
	 * Update controls
	 */
	@Override
	void updateControls() {
		// Change buttons
		setGroupEnabled("hud", true);
		setGroupVisible("hud", true);
		setEnabled("id_save", isModified());
		setEnabled("id_new", true);
		setEnabled("id_load", true);
		setEnabled("id_undo", canUndo());

		// Cut, copy and fill all need a selection. Paste also needs clipboard contents, because it
		// pastes at the selection's top-left corner.
		canCut = getSelectionArea() != null;
		canCopy = canCut;
		canPaste = getClipboard() != null && canCut;
		canFill = canCut;
		setEnabled("id_cut", canCut);
		setEnabled("id_copy", canCopy);
		setEnabled("id_paste", canPaste);
		setEnabled("id_fill", canFill);
		setEnabled("id_filename", canFill);

		getEditorScreen().getArea("id_filename").setText(Paradroid.getCurrentMap());

		getEditorScreen().setMinimapVisible(getEditorScreen().isMinimapVisible());
		getEditorScreen().setHelpVisible(getEditorScreen().isHelpVisible());
		getEditorScreen().setUseTileReplaceRules(EditorScreen.useTileReplaceRules());
	}

	@Override
	void init() {
		super.init();

		setVisible("id_close", true);
		setVisible("id_cut", true);
		setVisible("id_copy", true);
		setVisible("id_paste", true);
		setVisible("id_fill", true);
		setVisible("id_fill", true);
		setVisible("id_close", true);
		setVisible("id_done", false);
		setMouseWasDown(false);

		// Ignores any presses until every button has been released once, so the click that opened
		// this mode does not paint.
		waitForMouse = true; // Prevent "accidental" clicks from the way we got here
		setVisible("info_mode_draw_help", true);

		// These sprites and chooserSprites must exist before setDrawObject and updateBrush run,
		// because both of them use these sprites.
		brushSprite = allocateSprite(getEditorRenderer());
		brushGlowSprite = allocateSprite(getEditorRenderer());

		brushSprite.setLayer(6);
		brushSprite.setAlpha(128);
		brushSprite.setVisible(true);

		brushGlowSprite.setLayer(7);
		brushGlowSprite.setScale(FPMath.HALF);
		brushGlowSprite.setVisible(true);
		brushGlowSprite.setAppearance(Res.getSelectionRectangle());

		chooserSprites = new ArrayList<>();

		setDrawObject(Tile.getEmptyTile());
		updateBrush();
		setModifiedVisible(true);

		tickableObject = new TickableObject() {
			@Override
			protected void render() {
				Rectangle area = getSelectionArea();
				if (area != null) {
					// Only advances while a selection exists, so the outline stops moving when
					// nothing is selected.
					selectTick = (selectTick + 1) % 64;

					glRender(setupRendering);

					// The far edges are one pixel before the next tile's start, so the outline
					// covers whole tiles. For example, x=3 and width=2 run from tile 3's left
					// pixel to the pixel just before tile 5.
					int x0 = tileXtoScreenX(area.getX());
					int x1 = tileXtoScreenX(area.getX() + area.getWidth()) - 1;
					int y0 = tileYtoScreenY(area.getY());
					int y1 = tileYtoScreenY(area.getY() + area.getHeight()) - 1;

					glColor4f(0, .94f, 1, .25f);

					glRender(GL11.GL_LINES, new short[] {
							//@formatter:off
							glVertex2f(x0, y0), glVertex2f(x1, y0),
							glVertex2f(x0, y0), glVertex2f(x0, y1),
							glVertex2f(x0, y1), glVertex2f(x1, y1),
							glVertex2f(x1, y0), glVertex2f(x1, y1)
							//@formatter:on
					});

					glRender(RESET_RENDERING);
				}
			}
		};
		tickableObject.setLayer(11);
		tickableObject.spawn(getEditorRenderer());

	}

	@Override
	void cleanup() {
		super.cleanup();
		if (tickableObject != null) {
			tickableObject.remove();
			tickableObject = null;
		}
	}

	@Override
	void doTick() {

		// Escape out?
		if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			onClicked("id_close");
			return;
		}

		// Handle mouse wheel
		if (!Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
			int dw = Mouse.getDWheel();
			if (dw > 0) {
				setDrawObject(getDrawObject().getNextTile());
			} else if (dw < 0) {
				setDrawObject(getDrawObject().getPreviousTile());
			}
		}

		handleScrolling();

		updateBrush();

		int mx = getMouseX();
		int my = getMouseY();
		List<Area> areasUnderMouse = getAreasUnder(getEditorScreen().getMouseX(), getEditorScreen().getMouseY());

		boolean lmb = Mouse.isButtonDown(0);
		boolean rmb = Mouse.isButtonDown(1);
		boolean shiftDown = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT);
		boolean ctrlDown = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL);
		boolean altDown = Keyboard.isKeyDown(Keyboard.KEY_LMENU);

		int mapx = screenXtoTileX(mx);
		int mapy = screenYtoTileY(my);

		// While the editor screen waits for a mouse-up, both buttons are treated as up until they
		// are both released.
		if (EditorScreen.getInstance().isWaitForMouseUp()) {
			if (!lmb & !rmb) {
				EditorScreen.getInstance().onMouseUp();
			} else {
				lmb = rmb = false;
			}
		}

		// On release, a completed paint stroke records one undo action from the map. Otherwise any
		// Shift-drag ends here and its selection is kept.
		if (!lmb && !rmb) {
			if (waitForMouse) {
				waitForMouse = false;
			}
			if (wasMouseDown()) {
				addUndoAction(getMap().getUndoAction());
			} else if (dragging) {
				dragging = false;
			}
			setMouseWasDown(false);
			setGrabbed(null);

		} else if (waitForMouse) {
			return;

		} else if (ctrlDown || altDown) {
			// Ctrl or Alt on a plain cell picks up a tile. On a cell with an action, Ctrl runs
			// that action and Alt makes the cell the target.
			Action action = getMap().getAction(mapx, mapy);

			if (action == null) {
				// Pick tile
				Tile newObj = null;
				// Scans layers from the top down and stops at the first tile that is neither null
				// nor the empty tile. If every layer is empty, the tile read from layer 0 is
				// picked.
				int i = GameMap.LAYERS;
				while (--i >= 0 && (newObj == null || newObj == Tile.getEmptyTile())) {
					newObj = getMap().getTile(mapx, mapy, i);
				}
				if (newObj != null) {
					setDrawObject(newObj);
				}

			} else if (ctrlDown) {
				waitForMouse = true;
				action.doAction(getActionListener(mapx, mapy, mx, my));

			} else if (altDown) {
				setTarget(mapx, mapy);
				setModeForTarget();
			}
			return;

		} else if (shiftDown) {

			// The first Shift-drag frame anchors a 1x1 selection at the cell. Later frames only
			// move the drag end.
			if (!dragging) {
				setSelectionArea(new Rectangle(mapx, mapy, 1, 1));
				setDragStart(new Point(mapx, mapy));
				setDragEnd(new Point(mapx, mapy));
				computeDrag();
				dragging = true;
				setGrabbed(getEditorArea());

			} else {
				setDragEnd(new Point(mapx, mapy));
				computeDrag();
			}

			updateControls();

		} else if (wasMouseDown()) {

			// During a held stroke, a cell is painted or erased only when the mouse reaches a new
			// one. Holding still therefore does not advance a tile sequence, but a fresh click on
			// the same cell does.
			if (mapx != oldMapX || mapy != oldMapY) {
				if (lmb) {
					draw(mapx, mapy);
				} else if (rmb) {
					clear(mapx, mapy);
				}
			}

		} else if (!dragging) {

			// Any other visible area under the mouse will prevent interaction
			Iterator<Area> iter;
			// A fresh press over any other visible HUD area is swallowed until release, so button
			// clicks do not also paint underneath.
			for (iter = areasUnderMouse.iterator(); iter.hasNext();) {
				Area area = iter.next();
				if (area.isVisible() && area != getEditorArea()) {
					waitForMouse = true;
					return;
				}
			}
			if (lmb && getDrawObject() != null) {
				draw(mapx, mapy);
			} else {
				if (rmb) {
					clear(mapx, mapy);
				}
			}
			setMouseWasDown(true);
			setGrabbed(getEditorArea());
		} else {
			// A press while still dragging without Shift cancels the selection and waits for
			// release.
			dragging = false;
			setSelectionArea(null);
			waitForMouse = true;
			updateControls();
		}

	}

	@Override
	void onClicked(String id) {
		// Each id is tested separately, and at most one matches.
		if (id.equals("id_load")) {
			loadMap();
		}
		if (id.equals("id_saveas")) {
			saveAs(null);
		}
		if (id.equals("id_save")) {
			save(null);
		}
		if (id.equals("id_tilechooser")) {
			setChooseMode();
		}
		if (id.equals("id_testmap")) {
			// Test play runs only after a save has completed, through the save callback, when
			// there are unsaved changes.
			if (isModified()) {
				save(new Runnable() {

					@Override
					public void run() {
						testMap();
					}
				});
			} else {
				testMap();
			}
		}
		if (id.equals("id_info")) {
			MapInfoDialog.show();
		}
		if (id.equals("id_close")) {
			if (isModified()) {
				// YES leaves the editor only after the save finishes. NO discards the changes and
				// leaves. CANCEL stays in the editor.
				net.puppygames.applet.Res.getYesNoCancelDialog().doModal("EXIT EDITOR", "THE CURRENT MAP HAS UNSAVED CHANGES.\n\nDO YOU WANT TO SAVE FIRST?",
						new Runnable() {

							@Override
							public void run() {
								switch (net.puppygames.applet.Res.getYesNoCancelDialog().getOption()) {
								case DialogScreen.YES:
									// OK
									save(new Runnable() {

										@Override
										public void run() {
											CloudRepositoryScreen.reset();
											DroidGameState.setGameMode(GameMode.ARCADE);
											TitleScreen.getInstance().open();
										}
									});
									break;
								case DialogScreen.CANCEL:
									// Cancel
									break;
								case DialogScreen.NO:
									// No
									CloudRepositoryScreen.reset();
									DroidGameState.setGameMode(GameMode.ARCADE);
									TitleScreen.getInstance().open();
									break;
								default:
									assert false;
								}
							}
						});
			} else {
				CloudRepositoryScreen.reset();
				DroidGameState.setGameMode(GameMode.ARCADE);
				TitleScreen.getInstance().open();
			}
		}
		if (id.equals("id_new")) {
			if (isModified()) {
				// Uses the same Yes/No/Cancel flow as closing, but starts a new map instead of
				// leaving.
				net.puppygames.applet.Res.getYesNoCancelDialog().doModal("CREATE NEW MAP", "THE CURRENT MAP HAS UNSAVED CHANGES.\n\nDO YOU WANT TO SAVE FIRST?".toUpperCase(),
						new Runnable() {

							@Override
							public void run() {
								switch (net.puppygames.applet.Res.getYesNoCancelDialog().getOption()) {
								case DialogScreen.YES:
									// OK
									save(new Runnable() {

										@Override
										public void run() {
											getEditorScreen().newMap();
										}
									});
									break;
								case DialogScreen.CANCEL:
									// Cancel
									break;
								case DialogScreen.NO:
									// No
									getEditorScreen().newMap();
									break;
								default:
									assert false;
								}
							}
						});
			} else {
				getEditorScreen().newMap();
			}
		}
		if (id.equals("id_undo")) {
			undo();
		}
		if (id.equals("id_cut")) {
			if (canCut) {
				cut();
			}
		}
		if (id.equals("id_copy")) {
			if (canCopy) {
				copy();
			}
		}
		if (id.equals("id_paste")) {
			if (canPaste) {
				// Pastes with its top-left corner at the top-left of the current selection.
				paste(getSelectionArea().getX(), getSelectionArea().getY());
			}
		}
		if (id.equals("id_fill")) {
			if (canFill) {
				fill(getDrawObject());
			}
		}
	}

}
