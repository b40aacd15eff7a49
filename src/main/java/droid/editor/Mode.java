/*
 * Abstract base for the editor's modes, such as brushes or fill. Nearly every method forwards to
 * the EditorScreen given at construction, so the cursor, target, drag points, selection,
 * clipboard, undo list and map live on that screen and are shared by every mode built on it.
 * Subclasses supply init, updateControls, tick, onClicked and render, and may override cleanup.
 * Loading and saving suspend the editor, store a reopen runnable on the screen, then show either a
 * filename screen (ARCADE testing mode) or a cloud repository screen; the runnable reads that
 * screen's result, acts on it and unsuspends the editor.
 */
package droid.editor;

import com.shavenpuppy.jglib.sprites.Sprite;

import droid.ActionListener;
import droid.DroidGameState;
import droid.GameMap;
import droid.GameMode;
import droid.MapClip;
import droid.MapRenderer;
import droid.MapStorage;
import droid.Paradroid;
import droid.UndoAction;
import droid.entities.Player;
import droid.features.Tile;

import java.io.Serializable;
import java.util.List;

import net.puppygames.applet.Area;
import net.puppygames.applet.MiniGame;
import net.puppygames.applet.Res;
import net.puppygames.applet.screens.DialogScreen;

import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableRectangle;
import org.lwjgl.util.Rectangle;

/**
 * A mode of the editor. The editor has many modes, like brushes or bucket fill, for instance. These are all handled in different ways.
 */
abstract class Mode implements EditorConstants {

	/** The editor screen */
	private final EditorScreen editorScreen;

	/** The name of the info area */
	private final String infoArea;

	/**
	 * C'tor
	 * @param editorScreen The editor screen
	 * @param infoArea The info area name
	 */
	public Mode(EditorScreen editorScreen, String infoArea) {
		// The screen reference is final and is the target of every delegate below; infoArea is
		// only stored here and returned by getInfoArea.
		this.editorScreen = editorScreen;
		this.infoArea = infoArea;
	}

	/**
	 * @return the editorScreen
	 */
	public EditorScreen getEditorScreen() {
		return editorScreen;
	}

	public final Sprite allocateSprite(Serializable owner) {
		// Sprites come from the playfield, the same object getEditorRenderer returns.
		return editorScreen.getPlayfield().allocateSprite(owner);
	}

	public EditorRenderer getEditorRenderer() {
		return editorScreen.getPlayfield();
	}

	public final Mode getLastMode() {
		return editorScreen.getLastMode();
	}

	public int getMouseX() {
		return editorScreen.getPlayfield().getMouseX();
	}

	public int getMouseY() {
		return editorScreen.getPlayfield().getMouseY();
	}

	public final void setEnabled(String area, boolean enabled) {
		editorScreen.setEnabled(area, enabled);
	}

	public final void setGrabbed(Area grabbed) {
		editorScreen.setGrabbed(grabbed);
	}

	public final void setGroupEnabled(String group, boolean enabled) {
		editorScreen.setGroupEnabled(group, enabled);
	}

	public final void setGroupVisible(String group, boolean visible) {
		editorScreen.setGroupVisible(group, visible);
	}

	public final void setVisible(String area, boolean visible) {
		editorScreen.setVisible(area, visible);
	}

	public void copy() {
		editorScreen.copy();
	}

	public void fill(Tile tile) {
		editorScreen.fill(tile);
	}

	public final void create() throws Exception {
		editorScreen.create();
	}

	public void cut() {
		editorScreen.cut();
	}

	public void handleScrolling() {
		editorScreen.handleScrolling();
	}

	/**
	 * Prompt for and load a map
	 */
	public void loadMap() {

		// With unsaved changes the user picks yes, no or cancel; otherwise the load prompt opens
		// at once.
		if (editorScreen.isModified()) {
			Res.getYesNoCancelDialog().doModal("LOAD MAP", "THE CURRENT MAP HAS UNSAVED CHANGES.\n\nDO YOU WANT TO SAVE FIRST?", new Runnable() {
				@Override
				public void run() {
					switch (Res.getYesNoCancelDialog().getOption()) {
					case DialogScreen.CANCEL:
						// Cancel
						break;
					case DialogScreen.YES:
						// doLoadMap is passed as the save's onSuccess callback, so the load prompt
						// is handed to save rather than opened straight away.
						save(new Runnable() {
							@Override
							public void run() {
								doLoadMap();
							}
						});
						break;
					case DialogScreen.NO:
						doLoadMap();
						break;
					default:
						// Any option other than the three handled trips this assert when
						// assertions are enabled, and otherwise does nothing.
						assert false;
					}
				}
			});
		} else {
			doLoadMap();
		}

	}

	/*
	 * Do the load map with filename entry
	 */
	private synchronized void doLoadMap() {

		// Returns at once if the editor is already suspended, so a second request while a prompt
		// is open registers no new reopen runnable.
		if (EditorScreen.getInstance().isSuspended()) return;

		EditorScreen.getInstance().suspend();
		// The runnable is stored before the prompt screen is shown; it is what acts on the user's
		// choice.
		editorScreen.setReOpenRunnable(new Runnable() {
			public void run() {
				// In ARCADE mode a load happens only when OK was clicked and the filename is
				// non-null; the current map name is set first so editorScreen.loadMap uses it.
				if (editorScreen.getTestingMode() == GameMode.ARCADE) {
					if (EnterFilenameScreen.isOKClicked()) {
						String mapName = EnterFilenameScreen.getFilename();
						if (mapName != null) {
							Paradroid.setCurrentMap(mapName);
							editorScreen.loadMap();
						}
					}
				} else {
				  // In cloud mode OK loads the chosen cloud map, while Create starts a new map
				  // with the entered name; a null name does neither.
				  if (CloudRepositoryScreen.isOKClicked () ) {
				    String mapName = CloudRepositoryScreen.getMapName();
				    if (mapName != null) {
				      Paradroid.setCurrentMap (mapName);
				      editorScreen.loadCloudMap ();
				    }
				  } else if (CloudRepositoryScreen.isCreateClicked()) {
				    String mapName = CloudRepositoryScreen.getMapName();
				    if (mapName != null) {
				      Paradroid.setCurrentMap (mapName);
				      editorScreen.newMapWithName (mapName);
				    }				    
				  }
				}
				// Unsuspend runs on every path, including cancel or a null name, so the editor is
				// not left suspended.
				EditorScreen.getInstance().unsuspend();
			}
		});

		if (editorScreen.getTestingMode() == GameMode.ARCADE) {
			EnterFilenameScreen.show();
			// The filename box is filled with the current map name.
			EnterFilenameScreen.setFilename(Paradroid.getCurrentMap());
			EnterFilenameScreen.setTitle("LOAD MAP...");
		} else {
		  CloudRepositoryScreen.showLoad ();
		}

	}

	public void paste(int x, int y) {
		editorScreen.paste(x, y);
	}

	/**
	 * Prompt for and save the map under a new name
	 */
	public void saveAs(final Runnable onSuccess) {

		// ARCADE saveAs passes true as saveMap's second argument, where save passes false.
		if (editorScreen.getTestingMode() == GameMode.ARCADE) {
			editorScreen.setReOpenRunnable(new Runnable() {
				@Override
				public void run() {
					if (EnterFilenameScreen.isOKClicked()) {
						String mapName = EnterFilenameScreen.getFilename();
						if (mapName != null) {
							Paradroid.setCurrentMap(mapName);
							// The current map name is changed before saving, so the map is saved
							// under the newly entered name.
							editorScreen.saveMap(onSuccess, true);
						}
					}
					EditorScreen.getInstance().unsuspend();
				}
			});

			// The runnable is set before suspending and showing the screen, so it is in place when
			// the screen closes.
			EditorScreen.getInstance().suspend();
			EnterFilenameScreen.show();
		} else {
				editorScreen.setReOpenRunnable(new Runnable() {
					@Override
					public void run() {
						// The non-short-circuit | evaluates both checks; either OK or Create leads
						// to a cloud save under the entered name.
						if ( CloudRepositoryScreen.isOKClicked() |  CloudRepositoryScreen.isCreateClicked()) {
							
							String mapName = CloudRepositoryScreen.getMapName();
							if (mapName != null) {
								Paradroid.setCurrentMap(mapName);
								editorScreen.saveCloudMap(mapName, onSuccess);
							}
						}
						EditorScreen.getInstance().unsuspend();
					}
				});

				EditorScreen.getInstance().suspend();
				CloudRepositoryScreen.showSave();
			}
	}

	/**
	 * Save map - a cloud map without a hash yet is saved via save as
	 */
	public void save(Runnable onSuccess) {

		// ARCADE maps save directly; a cloud map with no hash from the repository screen yet goes
		// through saveAs so a name is chosen; any other cloud map is saved under the current map
		// name.
		if (editorScreen.getTestingMode() == GameMode.ARCADE) {
			editorScreen.saveMap(onSuccess, false);
		} else if (CloudRepositoryScreen.getMapHash () == null) {
		  saveAs (onSuccess);
		} else {
		  editorScreen.saveCloudMap(Paradroid.getCurrentMap() , onSuccess);
		}

	}
	
	/**
	 * Determine the correct mode for the target that the mouse is over
	 */
	public boolean setModeForTarget() {
		return editorScreen.setModeForTarget();		
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(boolean modified) {
		editorScreen.setModified(modified);
	}

	public void setModifiedVisible(boolean newModifiedVisible) {
		editorScreen.setModifiedVisible(newModifiedVisible);
	}


	public  void undo() {
		editorScreen.undo();
	}

	public MapRenderer getRenderer() {
		return editorScreen.getRenderer();
	}

	/**
	 * Tile and screen coordinate conversions all use the editor screen's current view.
	 */
	public final int tileXtoScreenX(int tilex) {
		return editorScreen.tileXtoScreenX(tilex);
	}

	public final int tileYtoScreenY(int tiley) {
		return editorScreen.tileYtoScreenY(tiley);
	}

	public final int screenXtoTileX(int mousex) {
		return editorScreen.screenXtoTileX(mousex);
	}

	public final int screenYtoTileY(int mousey) {
		return editorScreen.screenYtoTileY(mousey);
	}

	/**
	 * pos, oldPos and target are stored on the editor screen, so a change made by one mode is seen
	 * by any other mode on the same screen.
	 */
	public int getOldPosX() {
		return editorScreen.getOldPosX();
	}

	public int getOldPosY() {
		return editorScreen.getOldPosY();
	}

	public int getPosX() {
		return editorScreen.getPosX();
	}

	public int getPosY() {
		return editorScreen.getPosY();
	}

	public int getTargetX() {
		return editorScreen.getTargetX();
	}

	public int getTargetY() {
		return editorScreen.getTargetY();
	}

	public void setOldPos(int oldPosX, int oldPosY) {
		editorScreen.setOldPos(oldPosX, oldPosY);
	}

	public void setPos(int posX, int posY) {
		editorScreen.setPos(posX, posY);
	}

	public void setTarget(int targetX, int targetY) {
		editorScreen.setTarget(targetX, targetY);
	}

	/**
	 * Clipboard is read as a MapClip but set as a MapStorage.
	 */
	public MapClip getClipboard() {
		return editorScreen.getClipboard();
	}

	public Rectangle getSelectionArea() {
		return editorScreen.getSelectionArea();
	}

	public void setChooseMode() {
		editorScreen.setChooseMode();
	}

	public void setClipboard(MapStorage clipboard) {
		editorScreen.setClipboard(clipboard);
	}

	public void setDrawMode() {
		editorScreen.setDrawMode();
	}

	public void setTeleportDestinationMode() {
		editorScreen.setTeleportDestinationMode();
	}

	public List<Area> getAreasUnder(int x, int y) {
		return editorScreen.getAreasUnder(x, y);
	}

	public Area getEditorArea() {
		return editorScreen.getEditorArea();
	}

	public GameMap getMap() {
		return editorScreen.getMap();
	}

	public void setSelectionArea(Rectangle selectionArea) {
		editorScreen.setSelectionArea(selectionArea);
	}

	/**
	 * Called by the editor for the mode's setup; subclasses must implement it.
	 */
	abstract void init();

	/**
	 * Cleanup
	 */
	void cleanup() {
		// For overriding
	}

	/**
	 * Subclasses refresh the enabled and visible state of their controls here, typically via
	 * setEnabled and setVisible.
	 */
	abstract void updateControls();

	/**
	 * Tick
	 */
	abstract void tick();

	/**
	 * Called when an area is clicked
	 * @param id The ID of the clicked area
	 */
	abstract void onClicked(String id);

	/**
	 * Render
	 */
	abstract void render();

	/**
	 * Name of the info area tied to this mode, fixed at construction.
	 */
	String getInfoArea() {
		return infoArea;
	}

	/**
	 * Add an undo
	 */
	public void addUndoAction(UndoAction undo) {
		editorScreen.addUndoAction(undo);
	}

	/**
	 * Compute the dragging
	 */
	public void computeDrag() {
		// Drag start and end points live on the editor screen, and computeDrag works on that
		// shared state.
		editorScreen.computeDrag();
	}

	public void resetMode() {
		editorScreen.resetMode();
	}

	/**
	 * The mouse-down flag is also kept on the screen, so modes can tell a fresh press from a held
	 * button.
	 */
	public void setMouseWasDown(boolean mouseWasDown) {
		editorScreen.setMouseWasDown(mouseWasDown);
	}

	public boolean wasMouseDown() {
		return editorScreen.wasMouseDown();
	}

	/**
	 * @return the dragEnd
	 */
	public Point getDragEnd() {
		return editorScreen.getDragEnd();
	}

	/**
	 * @return the dragStart
	 */
	public Point getDragStart() {
		return editorScreen.getDragStart();
	}

	/**
	 * @param dragEnd the dragEnd to set
	 */
	public void setDragEnd(Point dragEnd) {
		editorScreen.setDragEnd(dragEnd);
	}

	/**
	 * @param dragStart the dragStart to set
	 */
	public void setDragStart(Point dragStart) {
		editorScreen.setDragStart(dragStart);
	}

	public boolean isModified() {
		return editorScreen.isModified();
	}

	/**
	 * Both area lookups go through editorScreen.getArea by id and return that area's bounds or
	 * layer.
	 */
	public ReadableRectangle getAreaBounds(String areaId) {
		return editorScreen.getArea(areaId).getBounds();
	}

	public int getAreaLayer(String areaId) {
		return editorScreen.getArea(areaId).getLayer();
	}

	/**
	 * @return true if there are actions to undo
	 */
	public boolean canUndo() {
		return editorScreen.canUndo();
	}

	/**
	 * @return An action listener
	 */
	public ActionListener getActionListener(int mapx, int mapy, int mx, int my) {
		// Map tile coordinates and mouse coordinates are passed through unchanged.
		return editorScreen.getActionListener(mapx, mapy, mx, my);
	}

	/**
	 * Test the current map
	 */
	protected void testMap() {

		// Testing needs a selection: its rectangle becomes the player spawn point, and with no
		// selection nothing happens.
		if (getSelectionArea() == null) return;

		Player.setSpawnPoint(getSelectionArea());
		// The test-map flag and the editor's testing mode are set on the game state before the new
		// game begins, so the game starts in that mode on this map.
		DroidGameState.setTestMap(true);
		DroidGameState.setGameMode(editorScreen.getTestingMode());
		MiniGame.beginNewGame();
	}

}
