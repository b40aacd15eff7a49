/*
 * Runs the map editor screen: it holds the map being edited, the scroll position in pixels, the
 * active editing mode, the undo history, the selection and the clipboard, and the mode objects
 * call back into its public methods to change them. doCreateScreen builds the two modes and the
 * undo stacks. onOpen then sizes the playfield, creates the minimap, enters draw mode and starts
 * loading a map. Each doTick first records the old position, then hands input to the current mode,
 * drives the zoom slider and minimap toggle, and sets the minimap aperture from the view. Loading
 * and saving run inside AsynchronousPanel operations, and their onCompleted callbacks apply the
 * result on the screen. The static instance is set while the screen is registered, so the static
 * helpers only work after registration.
 */
package droid.editor;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.resources.MappedColor;
import com.shavenpuppy.jglib.sprites.SpriteEngine;

import droid.ActionListener;
import droid.DroidGameState;
import droid.GameMap;
import droid.GameMode;
import droid.MapClip;
import droid.MapRenderer;
import droid.MapStorage;
import droid.Paradroid;
import droid.Repository;
import droid.Res;
import droid.UndoAction;
import droid.features.LevelColorsFeature;
import droid.features.Tile;
import droid.tiles.Teleport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;

import net.puppygames.applet.Area;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.effects.LabelEffect;
import net.puppygames.applet.effects.SFX;
import net.puppygames.applet.screens.DialogScreen;
import net.puppygames.applet.widgets.AsynchronousOperation;
import net.puppygames.applet.widgets.AsynchronousPanel;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.Dimension;
import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;
import org.lwjgl.util.ReadableRectangle;
import org.lwjgl.util.Rectangle;

/**
 * The Editor Screen.
 */
public class EditorScreen extends Screen implements EditorConstants {

	/**
	 * Kept because Screen is serializable; the editing state below is transient, so it is rebuilt
	 * on create and open rather than serialized.
	 */
	private static final long serialVersionUID = -4306449798059574036L;

	/**
	 * Set by doRegister and cleared by doDeregister; openEditor, getInstance and updateZoomNub all
	 * go through it.
	 */
	private static EditorScreen instance;

	/**
	 * Area id used both to place and size the minimap renderer and to show or hide it.
	 */
	private static final String ID_MINIMAP = "minimap";
	/**
	 * Resource name looked up once, in the first doCreateScreen, to fill the shared levelColors.
	 */
	private static final String COLORS = "purple.01";

	/**
	 * onOpen installs this as the global game mode after initMap has chosen a loader from the
	 * previous mode.
	 */
	private static GameMode testingGameMode = GameMode.RPG;

	// Undo handling
	private static final int MAX_UNDOS = 256;

	/**
	 * One shared point that setPos keeps equal to the clamped scroll position; onOpen hands it to
	 * the renderer as its effect offset.
	 */
	private static final Point EFFECT_OFFSET = new Point();
	/**
	 * Static, so it is loaded only once and shared by every EditorScreen; doTick ticks it even
	 * while the editor is suspended.
	 */
	private static LevelColorsFeature levelColors;

	// Sub-screens
	private EditorRenderer playfield;
	/**
	 * The minimap's width and height, passed to the MinimapRenderer constructor in onOpen.
	 */
	private int minimapWidth;
	private int minimapHeight;
	/**
	 * Created in onOpen and removed in doCleanup, so any use before open or after cleanup finds it
	 * null.
	 */
	private transient MinimapRenderer minimap;
	private MappedColor minimapColor;
	/**
	 * Tracks the show/hide toggle; hideMinimap hides the area without clearing this flag.
	 */
	private boolean minimapVisible;

	// Mode handling
	private transient Mode mode, lastMode;
	/**
	 * When true, doTick returns right after ticking the colours; unsuspend must be called to
	 * resume editing.
	 */
	private transient boolean suspended = false;

	/**
	 * Help and minimap are exclusive: setting either one visible hides the other.
	 */
	private boolean helpVisible;
	/**
	 * Static, so the choice outlives a single screen instance; read through the static
	 * useTileReplaceRules().
	 */
	private static boolean useTileReplaceRules = true;

	// Modes
	private transient Mode MODE_DRAW;
	/**
	 * Built together with MODE_DRAW in doCreateScreen; setTeleportDestinationMode switches to it.
	 */
	private transient Mode MODE_TELEPORT_DESTINATION;

	/**
	 * The "info_modified" indicator only shows when both this flag and modified are true.
	 */
	private transient boolean modifiedVisible = false;

	// Map
	private transient GameMap map;
	/**
	 * Scroll position in pixels, kept within 0..getMaxX() and 0..getMaxY(); the up key increases
	 * posY.
	 */
	private transient int posX, posY;
	/**
	 * Tile coordinates under the cursor, set by modes through setTarget and read by
	 * setModeForTarget.
	 */
	private transient int targetX, targetY;
	private transient boolean mouseWasDown;
	private transient boolean modified;
	/**
	 * Looked up in doCreateScreen and exposed through getEditorArea.
	 */
	private transient Area editorArea;
	private transient Area chooseArea;

	/**
	 * Snapshot of posX/posY taken at the start of each active tick, before the mode runs, so a
	 * mode can compare old and new positions.
	 */
	private transient int oldPosX, oldPosY;
	private transient Stack<UndoAction> undoActions; // FILO
	/**
	 * Saved histories for pushUndos/popUndos; every pop must match an earlier push.
	 */
	private transient Stack<Stack<UndoAction>> undoActionsStack;

	// Cut/Copy/Paste support
	private transient Rectangle selectionArea;
	/**
	 * Corners of a drag in map tiles, turned into selectionArea by computeDrag.
	 */
	private transient Point dragEnd, dragStart;
	/**
	 * Filled by cut and copy and read by paste; it stays null until the first cut or copy.
	 */
	private transient MapStorage clipboard;

	// Runnable
	private transient Runnable reOpenRunnable;

	// If this is set then the next save is turned into a Save As
	private transient boolean forceSaveAs;

	// Used to centre on a certain location after loading a map, can be null
	private transient Point zoomTo;

	/**
	 * Set by modes through waitForMouseUp and cleared in onMouseUp.
	 */
	private transient boolean waitForMouseUp;

	/**
	 * Constructor for EditorScreen
	 * @param name
	 */
	public EditorScreen(String name) {
		// Only names the screen; the real setup happens in doCreateScreen and onOpen.
		super(name);
	}

	/**
	 * Overrriden to register the instance
	 * @see net.puppygames.applet.Screen#doRegister()
	 */
	@Override
	protected void doRegister() {
		// Publishes this screen for the static accessors.
		instance = this;
	}

	/**
	 * Overridden to deregister the instance
	 * @see net.puppygames.applet.Screen#doDeregister()
	 */
	@Override
	protected void doDeregister() {
		// Clears the static reference, so openEditor would fail until the screen is registered
		// again.
		instance = null;
	}

	/**
	 * Runs once per creation: it loads the shared colours if needed, finds the editor area, builds
	 * both modes and starts empty undo histories.
	 */
	@Override
	protected void doCreateScreen() {
		if (levelColors == null) {
			levelColors = (LevelColorsFeature) Resources.get(COLORS);
		}

		editorArea = getArea("editor");

		MODE_DRAW = new ModeDraw(this);
		MODE_TELEPORT_DESTINATION = new ModeTeleportDestination(this);

		undoActions = new Stack<>();
		undoActionsStack = new Stack<>();
	}

	/**
	 * Open the editor, creating it first if needed
	 * @param map unused
	 */
	public static void openEditor(GameMap map) {
		// Creation errors are printed rather than thrown; the second isCreated check then opens
		// the screen only if creation succeeded.
		if (!instance.isCreated()) {
			try {
				instance.create();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		if (instance.isCreated()) {
			instance.open();
		}
	}

	/**
	 * May return null until a screen has been created.
	 */
	public static LevelColorsFeature getColors() {
		return levelColors;
	}

	/**
	 * Overridden to do reopen runnable if there is one
	 * @see net.puppygames.applet.Screen#onReopen()
	 */
	@Override
	protected void onReopen() {
		// Runs the pending action once and clears it, so a later reopen does not repeat it; saveAs
		// uses this to continue after the filename screen closes.
		if (reOpenRunnable != null) {
			reOpenRunnable.run();
			reOpenRunnable = null;
		}
	}

	/**
	 * Zoom buttons step the playfield's target scale by 128, where a smaller scale means zoomed
	 * in, clamped to the min/max range; for example target 1000 and max 1024 plus 128 clamps to
	 * 1024. Each paired toggle button sets the opposite state to its own name, and any id not
	 * handled here goes to the current mode.
	 */
	@Override
	protected void onClicked(String id) {
		if (id.equals("id_zoom_in") || id.equals("id_zoom_out")) {
			int s = id.equals("id_zoom_in") ? -128 : 128;
			playfield.setScaleFast(Math.min(playfield.getMaxScale(), Math.max(playfield.getMinScale(), playfield.getTargetScale() + s)));
			updateZoomNub();
		} else if (id.equals("id_zoom_nub_back")) {
			handleZoomWidget();
		} else if (id.equals("id_minimap_hide")) {
			setMinimapVisible(false);
		} else if (id.equals("id_minimap_show")) {
			setMinimapVisible(true);
		} else if (id.equals("id_help_hide")) {
			setHelpVisible(false);
		} else if (id.equals("id_help_show")) {
			setHelpVisible(true);
		} else if (id.equals("id_replace_on")) {
			setUseTileReplaceRules(false);
		} else if (id.equals("id_replace_off")) {
			setUseTileReplaceRules(true);
		} else {
			mode.onClicked(id);
		}
	}

	/**
	 * Maps the mouse height within the slider track to a scale: at the track's bottom edge (ratio
	 * 0) it gives the max scale, at the top edge (ratio 1) the min scale. This is the inverse of
	 * updateZoomNub, which moves the nub to match.
	 */
	private void handleZoomWidget() {
		ReadableRectangle b = mode.getAreaBounds("id_zoom_nub_back");
		float my = mode.getEditorScreen().getMouseY();
		int z = (int) LinearInterpolator.instance.interpolate(playfield.getMaxScale(), playfield.getMinScale(), (my - b.getY()) / b.getHeight());
		playfield.setScaleFast(z);
		updateZoomNub();
	}

	private void enableControls() {
		// Uses the non-short-circuit & on two booleans, so both are read; the indicator shows only
		// when the map is modified and the indicator is enabled.
		setVisible("info_modified", modified & modifiedVisible);

		// The mode is null until the first setMode in onOpen.
		if (mode != null) {
			mode.updateControls();
		}
	}

	/**
	 * @param modified
	 */
	public void setModified(boolean modified) {
		// enableControls still runs when the value is unchanged, so controls are refreshed on
		// every call.
		if (this.modified != modified) {
			this.modified = modified;
		}
		enableControls();
	}

	/**
	 * @param newModifiedVisible
	 */
	public void setModifiedVisible(boolean newModifiedVisible) {
		this.modifiedVisible = newModifiedVisible;
		enableControls();
	}

	/**
	 * @param newMap
	 */
	public void setMap(GameMap newMap) {
		// Only a different map object triggers the refresh: the playfield and minimap are
		// re-pointed, map-level undo is switched on and the modified flag is cleared.
		if (map != newMap) {
			map = newMap;
			playfield.onMapChanged();
			minimap.setMap(newMap);
			map.setUndoEnabled(true);
			setModified(false);
		}

	}

	/**
	 * Create a new map
	 */
	public void newMap() {
		// Clearing the map first drops the old reference; the new map is DEFAULT_SIZE square and
		// filled with the wall tile, and forceSaveAs makes the first save prompt for a filename.
		map = null;
		setMap(new GameMap(GameMap.DEFAULT_SIZE, GameMap.DEFAULT_SIZE, Res.getWallTile().getIndex()));
		Paradroid.setCurrentMap("untitled.map");
		forceSaveAs = true;

		LabelEffect fx = new LabelEffect(net.puppygames.applet.Res.getBigFont(), "NEW MAP CREATED", ReadableColor.WHITE, ReadableColor.BLUE, 120, 30);
		fx.setLocation(160, 160);
		fx.spawn(this);
		SFX.newGame();
	}

	/**
	 * Create a new map and give it the specified name
	 * @param name
	 */
	public void newMapWithName(String name) {
		// newMap sets the name "untitled.map", which this call then replaces.
		newMap();
		Paradroid.setCurrentMap(name);
	}

	/**
	 * Load map from cloud repository
	 */
	public void loadCloudMap() {

		// Remove old references
        playfield.getRenderer().setMap(null);
		// Clears the undo history, which refers to the old map, and nulls the map so that setMap
		// in onCompleted always sees a change. The map stays null while the download runs, and
		// getMaxX/getMaxY return 0 during that time.
		undoActions.clear();

		// Hold a local reference to the map hash
		final String hash = CloudRepositoryScreen.getMapHash();

		map = null;
		// The panel is three quarters of the screen wide and half its height; run executes the
		// load and onCompleted applies the result to the screen.
		new AsynchronousPanel(new Dimension((int) (Game.getWidth() * 0.75), (int) (Game.getHeight() * 0.5)), true, new AsynchronousOperation() {
			private String errorMessage;
			private GameMap newMap;

			@Override
			public void run() throws Exception {
				System.out.println("Loading map with hash: " + hash);
				InputStream is = null;
				BufferedInputStream bis = null;
				ObjectInputStream ois = null;
				try {
					is = Repository.loadMap(hash, CloudRepositoryScreen.getMapRevision());
					bis = new BufferedInputStream(is);
					ois = new ObjectInputStream(bis);
					// Limits deserialization to the classes allowed by GameMap.CLASSES before any
					// object is read.
					ois.setObjectInputFilter(GameMap.CLASSES);
					newMap = (GameMap) ois.readObject();

				} catch (Exception e) {
					errorMessage = "Load Failed: " + e.getMessage();
					e.printStackTrace(System.err);
					// Rethrown after errorMessage is recorded, so the panel sees the failure;
					// onCompleted switches on errorMessage, not on the exception.
					throw e;
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (Exception e) {
						}
				}
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}

			@Override
			public boolean cancel() {
				return false;
			}

			@Override
			public int getDuration() {
				return 0;
			}

			@Override
			public int getProgress() {
				return 0;
			}

			@Override
			public String getTitle() {
				return "Please Wait";
			}

			@Override
			public String getMessage() {
				return "Loading map...";
			}

			@Override
			@SuppressWarnings("boxing")
			public void onCompleted() {
				// On success the loaded map replaces the current one; on failure a fresh
				// wall-filled map named "untitled.map" takes its place and an error dialog shows
				// the message.
				if (errorMessage == null) {
					setMap(newMap);
					LabelEffect fx = new LabelEffect(net.puppygames.applet.Res.getBigFont(), "MAP LOADED", ReadableColor.WHITE, ReadableColor.BLUE, 120, 30);
					fx.setLocation(160, 160);
					fx.spawn(EditorScreen.this);
					SFX.newGame();

                    //if we are just coming back from the game, we want to be in the same place
                    //else we want to start at the map start position
                    if (zoomTo != null) {
                        // zoomTo is in pixels, so subtracting half the screen size centres that
                        // point; it is cleared so only one load uses it.
                        EditorScreen.this.setPos(zoomTo.getX() - Game.getWidth() / 2, zoomTo.getY() - Game.getHeight() / 2);
                        zoomTo = null;
                    } else {
                        // Places the map start tile 5 tiles in from the view's origin; setPos
                        // clamps the result, so a start near the edge gives position 0.
                        setPos((newMap.getStartX() - 5) * MapRenderer.TILE_SIZE, (newMap.getStartY() - 5) * MapRenderer.TILE_SIZE);
                    }

					EditorScreen.this.modified = false;
				} else {
					setMap(new GameMap(GameMap.DEFAULT_SIZE, GameMap.DEFAULT_SIZE, Res.getWallTile().getIndex()));
					Paradroid.setCurrentMap("untitled.map");
					forceSaveAs = true;
					net.puppygames.applet.Res.getErrorDialog().doModal("PROBLEMS", errorMessage);
				}
			}

		}).spawn(this);
	}

	/**
	 * Load the initial map according to the game mode
	 */
	public void initMap() {

		// The four explicit branches send ARCADE to a local file and RPG to the cloud whether or
		// not it is a test, so only other game modes create a new map.
		if (DroidGameState.getGameMode() == GameMode.ARCADE && DroidGameState.isTest()) {
			loadMap();
		} else if (DroidGameState.getGameMode() == GameMode.RPG && DroidGameState.isTest()) {
			loadCloudMap();
		} else if (DroidGameState.getGameMode() == GameMode.ARCADE && !DroidGameState.isTest()) {
			loadMap();
		} else if (DroidGameState.getGameMode() == GameMode.RPG && !DroidGameState.isTest()) {
			loadCloudMap();
		} else {
			newMap();
		}
	}

	/**
	 * Load map from the current map file
	 */
	public void loadMap() {
		// Remove old references
        playfield.getRenderer().setMap(null);
		// Same preparation as loadCloudMap: the old undo entries and map reference are dropped
		// before the file is read from the current map path.
		undoActions.clear();

		File mapFile = new File(Paradroid.getCurrentMap());

		map = null;
		new AsynchronousPanel(new Dimension((int) (Game.getWidth() * 0.75), (int) (Game.getHeight() * 0.5)), true, new AsynchronousOperation() {
			private String errorMessage;
			private GameMap newMap;

			@Override
			public void run() throws Exception {
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				ObjectInputStream ois = null;
				try {
					fis = new FileInputStream(mapFile);
					bis = new BufferedInputStream(fis);
					ois = new ObjectInputStream(bis);
					ois.setObjectInputFilter(GameMap.CLASSES);
					newMap = (GameMap) ois.readObject();

				} catch (Exception e) {
					errorMessage = "Load Failed: " + e.getMessage();
					e.printStackTrace(System.err);
					throw e;
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (Exception e) {
						}
				}
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}

			@Override
			public boolean cancel() {
				return false;
			}

			@Override
			public int getDuration() {
				return 0;
			}

			@Override
			public int getProgress() {
				return 0;
			}

			@Override
			public String getTitle() {
				return "Please Wait";
			}

			@Override
			public String getMessage() {
				return "Loading map...";
			}

			@Override
			@SuppressWarnings("boxing")
			public void onCompleted() {
				// On failure the replacement map is filled with the empty tile, and the name falls
				// back to "untitled.map" with save-as forced.
				if (errorMessage == null) {
					setMap(newMap);
					LabelEffect fx = new LabelEffect(net.puppygames.applet.Res.getBigFont(), "MAP LOADED", ReadableColor.WHITE, ReadableColor.BLUE, 120, 30);
					fx.setLocation(160, 160);
					fx.spawn(EditorScreen.this);
					SFX.newGame();

					//if we are just coming back from the game, we want to be in the same place
					//else we want to start at the map start position
					if (zoomTo != null) {
						EditorScreen.this.setPos(zoomTo.getX() - Game.getWidth() / 2, zoomTo.getY() - Game.getHeight() / 2);
						zoomTo = null;
					} else {
						setPos((newMap.getStartX() - 5) * MapRenderer.TILE_SIZE, (newMap.getStartY() - 5) * MapRenderer.TILE_SIZE);
					}

				} else {
					setMap(new GameMap(GameMap.DEFAULT_SIZE, GameMap.DEFAULT_SIZE, Tile.getEmptyTile().getIndex()));
					Paradroid.setCurrentMap("untitled.map");
					forceSaveAs = true;
					net.puppygames.applet.Res.getErrorDialog().doModal("PROBLEMS", errorMessage);
				}
			}

		}).spawn(this);
	}

	/**
	 * Save the map to the cloud repository under the given title
	 * @param title
	 * @param onSuccess
	 */
	public void saveCloudMap(String title, final Runnable onSuccess) {

		// Repository.saveMap calls back when done; a failure shows the repository message, or a
		// generic one if it has none, and stops before modified is cleared or onSuccess runs.
		Repository.saveMap(title, map, new Runnable() {
			@Override
			public void run() {

				String msg = "MAP SAVED";

				if (Repository.getLastStatus() == Repository.STATUS_FAILURE) {
					msg = Repository.getLastStatusMessage() == null ? "AN ERROR OCCURRED" : Repository.getLastStatusMessage();
				} else {
					// Only a successful save renames the current map to the name chosen in
					// CloudRepositoryScreen.
					Paradroid.setCurrentMap(CloudRepositoryScreen.getMapName());
				}

				LabelEffect fx = new LabelEffect(net.puppygames.applet.Res.getBigFont(), msg, ReadableColor.WHITE, ReadableColor.BLUE, 120, 30);
				fx.setLocation(160, 160);
				fx.spawn(EditorScreen.this);
				SFX.newGame();
				if (Repository.getLastStatus() == Repository.STATUS_FAILURE) {
					return;
				}
				modified = false;

				if (onSuccess != null) {
					onSuccess.run();
				}
			}
		});
	}

	/**
	 * Handle "save as" function from the Editor
	 * @param onSuccess
	 */
	public void saveAs(final Runnable onSuccess) {
		// The filename screen is shown first, and the follow-up runs from onReopen when this
		// screen comes back. OK saves under the entered name with an overwrite check, and the
		// editor is unsuspended whether or not OK was pressed.
		setReOpenRunnable(new Runnable() {
			@Override
			public void run() {
				if (EnterFilenameScreen.isOKClicked()) {
					Paradroid.setCurrentMap(EnterFilenameScreen.getFilename());
					saveMap(onSuccess, true);
				}
				EditorScreen.this.unsuspend();
			}
		});
		EnterFilenameScreen.show();
		EnterFilenameScreen.setFilename(Paradroid.getCurrentMap());
		EnterFilenameScreen.setTitle("SAVE MAP...");
	}

	/**
	 * Save the map to the current map file.
	 * @param onSuccess
	 * @param checkExists
	 */
	public void saveMap(final Runnable onSuccess, boolean checkExists) {
		// forceSaveAs is consumed once, so the save-as path it triggers will not loop back here.
		if (forceSaveAs) {
			forceSaveAs = false;
			saveAs(onSuccess);
			return;
		}
		final File file = new File(Paradroid.getCurrentMap());
		// With checkExists and an existing file, Yes overwrites, No goes to save as, and Cancel
		// does nothing; otherwise the file is written directly.
		if (checkExists && file.exists()) {
			net.puppygames.applet.Res.getYesNoCancelDialog().doModal(
				"OVERWRITE?",
				"THE FILE {color:text-bold}" + file + " {color:text}ALREADY EXISTS.\n\nARE YOU SURE YOU WANT TO SAVE OVER IT?",
				new Runnable() {
					@Override
					public void run() {
						switch (net.puppygames.applet.Res.getYesNoCancelDialog().getOption()) {
						case DialogScreen.CANCEL:
							break;
						case DialogScreen.YES:
							doSaveMap(file, onSuccess);
							break;
						case DialogScreen.NO:
							saveAs(onSuccess);
							break;
						default:
							assert false;
							break;
						}
					}
				});
		} else {
			doSaveMap(file, onSuccess);
		}
	}

	/**
	 * Serializes the whole map to the file on a background panel. Streams are closed outer to
	 * inner, each in its own try so that one failure does not skip the rest.
	 */
	private void doSaveMap(final File file, final Runnable onSuccess) {
		new AsynchronousPanel(new Dimension((int) (Game.getWidth() * 0.75), (int) (Game.getHeight() * 0.5)), true, new AsynchronousOperation() {
			private String errorMessage;

			@Override
			public void run() throws Exception {
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				ObjectOutputStream oos = null;
				try {
					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
					oos = new ObjectOutputStream(bos);

					oos.writeObject(map);

					oos.flush();
					bos.flush();
					fos.flush();

				} catch (Exception e) {
					errorMessage = "FAILED TO SAVE MAP: " + e;
					throw e;
				} finally {
					if (oos != null)
						try {
							oos.close();
						} catch (Exception e) {
						}
					if (bos != null)
						try {
							bos.close();
						} catch (Exception e) {
						}
					if (fos != null)
						try {
							fos.close();
						} catch (Exception e) {
						}
				}
			}

			@Override
			public boolean cancel() {
				return false;
			}

			@Override
			public int getDuration() {
				return 0;
			}

			@Override
			public int getProgress() {
				return 0;
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}

			@Override
			public String getTitle() {
				return "Saving Map";
			}

			@Override
			public String getMessage() {
				return "Please Wait...";
			}

			@Override
			public void onCompleted() {
				// Only success shows the message, clears modified, runs onSuccess and unsuspends;
				// a failed save leaves onCompleted doing nothing.
				if (errorMessage == null) {
					LabelEffect fx = new LabelEffect(net.puppygames.applet.Res.getBigFont(), "MAP SAVED", ReadableColor.WHITE, ReadableColor.BLUE, 120, 30);
					fx.setLocation(160, 160);
					fx.spawn(EditorScreen.this);
					SFX.gameOver();
					setModified(false);

					if (onSuccess != null)
						onSuccess.run();

					// Unsuspend
					unsuspend();
				}
			}
		}).spawn(this);
	}

	/**
	 * onResized runs before the minimap exists, so sizeMinimap is called again once it is created.
	 * Draw mode is set before initMap starts its asynchronous load, and the global game mode is
	 * changed only after initMap has read it.
	 */
	@Override
	protected void onOpen() {
		onResized();
		playfield.getRenderer().setEffectOffset(EFFECT_OFFSET);

		// Force open the playfield
		playfield.forceOpen();

		// Init the minimap
		minimap = new MinimapRenderer(minimapWidth, minimapHeight, getArea(ID_MINIMAP).getLayer(), minimapColor);
		minimap.create();
		minimap.spawn(this);
		sizeMinimap();

		setMode(MODE_DRAW);
		initMap();
		Repository.registerPlayer(null);
		DroidGameState.setGameMode(testingGameMode);
	}

	/**
	 * @see net.puppygames.applet.Screen#renderSprites(com.shavenpuppy.jglib.sprites.SpriteEngine, float)
	 */
	@Override
	protected void renderSprites(SpriteEngine engine, float alpha) {
		// The playfield is drawn before the default screen rendering and the sprites.
		playfield.render();
		Game.defaultScreenInitRender(this);
		super.renderSprites(engine, alpha);
	}

	/**
	 * Resizes the playfield first, because the minimap bounds are taken from the screen areas
	 * afterwards.
	 */
	@Override
	protected void onResized() {
		playfield.onResized();

		sizeMinimap();
	}

	/**
	 * Does nothing before onOpen creates the minimap.
	 */
	private void sizeMinimap() {
		if (minimap != null) {
			ReadableRectangle mmbounds = getArea(ID_MINIMAP).getBounds();
			minimap.setBounds(mmbounds.getX(), mmbounds.getY(), mmbounds.getWidth(), mmbounds.getHeight());
		}
	}

	/**
	 * The old mode is cleaned up before the switch and remembered as lastMode for resetMode. All
	 * areas are hidden, then only the new mode's info area is shown before its init runs.
	 */
	private void setMode(Mode mode) {
		if (this.mode != null) {
			this.mode.cleanup();
		}
		lastMode = this.mode;
		this.mode = mode;
		hideAllAreas();
		setVisible(mode.getInfoArea(), true);
		mode.init();
		enableControls();
	}

	/**
	 * Raises the flag that modes check until onMouseUp clears it.
	 */
	public void waitForMouseUp() {
		waitForMouseUp = true;
	}

	public boolean isWaitForMouseUp() {
		return waitForMouseUp;
	}

	public void onMouseUp() {
		waitForMouseUp = false;
	}

	/**
	 * Succeeds only if the target tile has a teleport in some layer, searched from the top layer
	 * (LAYERS-1) down to 0. It first records an undo entry that returns to draw mode, then
	 * switches to teleport-destination mode. A null first layer means no tile, so the method
	 * returns false; every searched layer is assumed non-null.
	 */
	public boolean setModeForTarget() {
		Tile[] t = map.getTile(targetX, targetY, null);
		if (t[0] == null) {
			return false;
		}
		int i = GameMap.LAYERS;
		do {
			if (--i < 0) {
				return false;
			}
		} while (!t[i].isTeleport());
		addUndoAction(new UndoAction() {
			@Override
			public void doUndo() {
				setDrawMode();
			}
		});
		setTeleportDestinationMode();

		return true;
	}

	public void setTeleportDestinationMode() {
		setMode(MODE_TELEPORT_DESTINATION);
	}

	@Override
	protected void onClose() {
	}

	/**
	 * @see net.puppygames.applet.Screen#doCleanup()
	 */
	@Override
	protected void doCleanup() {
		// Releases the mode, the playfield and the minimap and drops the map and all undo history;
		// doCreateScreen must run again before reuse.
		mode.cleanup();
		playfield.doCleanup();

		if (minimap != null) {
			minimap.remove();
			minimap = null;
		}

		map = null;

		undoActions.clear();
		undoActionsStack.clear();
	}

	/**
	 * @see net.puppygames.applet.Screen#preRender()
	 */
	@Override
	protected void preRender() {
		// Lets the current mode draw before the frame is rendered.
		mode.render();
	}

	/**
	 * Scroll the view with the mouse at the screen edges or with the keyboard
	 */
	public void handleScrolling() {
		// Mouse scrolling happens only when the cursor sits on an edge pixel and keeps moving
		// outward. The arrow and WASD keys move 8 pixels, or 32 with left shift, and both are
		// clamped to 0..max.
		int mx = getMouseX();
		int my = getMouseY();
		int dx = Mouse.getDX();
		int dy = Mouse.getDY();

		int maxX = getMaxX();

		if (mx == 0 && dx < 0) {
			posX = Math.max(posX + dx, 0);
		} else if (mx == Game.getWidth() - 1 && dx > 0) {
			posX = Math.min(posX + dx, maxX);
		}

		int maxY = getMaxY();

		if (my == 0 && dy < 0) {
			posY = Math.max(posY + dy, 0);
		} else if (my == Game.getHeight() - 1 && dy > 0) {
			posY = Math.min(posY + dy, maxY);
		}

		if ((Keyboard.isKeyDown(Keyboard.KEY_RIGHT) || Keyboard.isKeyDown(Keyboard.KEY_D)) && posX < maxX) {
			posX = Math.min(posX + (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 32 : 8), maxX);
		}
		if ((Keyboard.isKeyDown(Keyboard.KEY_LEFT) || Keyboard.isKeyDown(Keyboard.KEY_A)) && posX > 0) {
			posX = Math.max(posX - (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 32 : 8), 0);
		}
		if ((Keyboard.isKeyDown(Keyboard.KEY_UP) || Keyboard.isKeyDown(Keyboard.KEY_W)) && posY < maxY) {
			posY = Math.min(posY + (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 32 : 8), maxY);
		}
		if ((Keyboard.isKeyDown(Keyboard.KEY_DOWN) || Keyboard.isKeyDown(Keyboard.KEY_S)) && posY > 0) {
			posY = Math.max(posY - (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 32 : 8), 0);
		}

	}

	/**
	 * Largest scroll in pixels: the tiles beyond the renderer's width times the tile size. It is 0
	 * with no map, and negative when the map is narrower than the view, in which case setPos
	 * clamps to 0.
	 */
	private int getMaxX() {
		return map == null ? 0 : (map.getWidth() - playfield.getRenderer().getWidth()) * MapRenderer.TILE_SIZE;
	}

	private int getMaxY() {
		return map == null ? 0 : (map.getHeight() - playfield.getRenderer().getHeight()) * MapRenderer.TILE_SIZE;
	}

	/**
	 * Gives map actions access to the map and a teleport callback. The undo entry's fields are set
	 * when it is constructed, before setPos, so undo restores the pre-teleport position and the
	 * map's pending undo.
	 */
	public ActionListener getActionListener(final int mapx, final int mapy, final int mx, final int my) {
		return new ActionListener() {

			@Override
			public GameMap getMap() {
				return map;
			}

			@Override
			public void teleport(Teleport teleport, ReadablePoint destination) {
				addUndoAction(new UndoAction() {
					int undoX = getPosX();
					int undoY = getPosY();
					UndoAction mapUndoAction = getMap().getUndoAction();

					@Override
					public void doUndo() {
						setPos(undoX, undoY);
						if (mapUndoAction != null) {
							mapUndoAction.doUndo();
						}
					}
				});

				// Centres on the destination tile: tile times tile size plus half a tile, on each
				// axis.
				setPos(destination.getX() * MapRenderer.TILE_SIZE + MapRenderer.TILE_SIZE / 2, destination.getY() * MapRenderer.TILE_SIZE + MapRenderer.TILE_SIZE / 2);
			}
		};
	}

	/**
	 * The colours animate even while suspended or blocked, but nothing else runs then. A held zoom
	 * track is polled every tick so dragging updates the scale. Tab toggles the minimap only while
	 * its show button is enabled and the minimap is ready.
	 */
	@Override
	protected void doTick() {

		levelColors.tick();

		if (isSuspended() || isBlocked()) {
			return;
		}

		// Remember the position before this tick
		oldPosX = posX;
		oldPosY = posY;

		mode.tick();

		if (getGrabbed() == getArea("id_zoom_nub_back")) {
			handleZoomWidget();
		}
        
		if (Game.wasKeyPressed(Keyboard.KEY_TAB) && getArea("id_minimap_show").isEnabled() && minimap.isMinimapReady()) {
			setMinimapVisible(!minimapVisible);
		}

		// The aperture is the visible tile rectangle, in tiles, sent to the minimap for its view
		// outline.
		minimap.setAperture(screenXtoTileX(-playfield.getWidth() / 2) + 1, screenYtoTileY(-playfield.getHeight() / 2) + 1,
				screenXtoTileX(playfield.getWidth()) - screenXtoTileX(0) - 1, screenYtoTileY(playfield.getHeight()) - screenYtoTileY(0) - 1);

		playfield.tick();
	}

	/**
	 * @see net.puppygames.applet.Screen#doUpdate()
	 */
	@Override
	protected void doUpdate() {
		playfield.update();
	}

	/**
	 * @param screenX
	 * @return int
	 */
	public int screenXtoTileX(int screenX) {
		// Screen to tile: offsets by half the playfield width, the scroll and the renderer origin,
		// then divides by the tile size. Integer division truncates toward zero, so pixels just
		// left of the origin still give tile 0.
		return (screenX - playfield.getWidth() / 2 + posX - playfield.getRenderer().getOriginX()) / MapRenderer.TILE_SIZE;
	}

	/**
	 * @param screenY
	 * @return int
	 */
	public int screenYtoTileY(int screenY) {
		// Same conversion as the X version, using height, posY and originY.
		return (screenY - playfield.getHeight() / 2 + posY - playfield.getRenderer().getOriginY()) / MapRenderer.TILE_SIZE;
	}

	/**
	 * @param tilex
	 * @return int
	 */
	public int tileXtoScreenX(int tilex) {
		// Inverse of screenXtoTileX, giving the pixel of the tile's left edge.
		return tilex * MapRenderer.TILE_SIZE - posX + playfield.getRenderer().getOriginX() + playfield.getWidth() / 2;
	}

	/**
	 * @param tiley
	 * @return int
	 */
	public int tileYtoScreenY(int tiley) {
		return tiley * MapRenderer.TILE_SIZE - posY + playfield.getRenderer().getOriginY() + playfield.getHeight() / 2;
	}

	@Override
	protected void onHover(String id, boolean on) {
	}

	/**
	 * Hide all the areas
	 */
	public void hideAllAreas() {
		// Used by setMode before it re-shows the new mode's info area.
		for (Area a : getAreas()) {
			a.setVisible(false);
		}
	}

	/**
	 * Perform undo
	 */
	public void undo() {
		// Undoes the newest entry; with an empty history it returns without refreshing controls.
		if (undoActions.isEmpty()) {
			return;
		}

		undoActions.pop().doUndo();

		enableControls();
	}

	/**
	 * @return boolean, true if undo is possible
	 */
	public boolean canUndo() {
		return !undoActions.isEmpty();
	}

	/**
	 * Starts a fresh history and saves the current one, so undos made after this never reach the
	 * saved entries.
	 */
	public void pushUndos() {
		undoActionsStack.push(undoActions);
		undoActions = new Stack<>();
	}

	/**
	 * Restores the history saved by the matching pushUndos and discards the current one; a pop
	 * with no matching push throws from Stack.pop.
	 */
	public void popUndos() {
		undoActions = null;
		undoActions = undoActionsStack.pop();
		assert undoActions != null;
	}

	/**
	 * Add the specified undo action. This can be null, and will be ignored
	 * @param undo
	 */
	public void addUndoAction(UndoAction undo) {
		if (undo == null) {
			return;
		}

		// Keeps at most 256 entries by dropping the oldest, at the bottom of the stack; the 257th
		// add removes the first entry ever added.
		if (undoActions.size() == MAX_UNDOS) {
			undoActions.remove(0);
		}
		undoActions.add(undo);
		enableControls();
	}

	/**
	 * Cut
	 */
	public void cut() {
		if (selectionArea == null) {
			return;
		}
		// Stores the cut tiles and records the map's own undo action; the selection is then
		// cleared.
		clipboard = map.cut(selectionArea, Res.getWallTile().getIndex());

		addUndoAction(map.getUndoAction());

		selectionArea = null;
		enableControls();
	}

	/**
	 * Copy
	 */
	public void copy() {
		if (selectionArea == null) {
			return;
		}
		// Unlike cut, copy leaves the map unchanged and records no undo.
		clipboard = map.copy(selectionArea, Res.getWallTile().getIndex());
		selectionArea = null;
		enableControls();
	}

	/**
	 * @param tile
	 */
	public void fill(Tile tile) {
		// Writes the tile to every cell of the selection, for example 3x2 means six toMap calls,
		// then records the map's undo action once for the whole fill.
		if (selectionArea == null || tile == null) {
			return;
		}

		for (int y = 0; y < selectionArea.getHeight(); y++) {
			for (int x = 0; x < selectionArea.getWidth(); x++) {
				tile.toMap(map, x + selectionArea.getX(), y + selectionArea.getY(), true);
			}
		}
		addUndoAction(map.getUndoAction());
		setModified(true);

	}

	/**
	 * @param x
	 * @param y
	 */
	public void paste(int x, int y) {
		// Does nothing until something has been cut or copied; the paste is recorded as one undo.
		if (clipboard == null) {
			return;
		}
		map.paste(clipboard, x, y);
		addUndoAction(map.getUndoAction());
		setModified(true);
	}

	/**
	 * Compute the selection area from the drag start and end points
	 */
	public void computeDrag() {
		// Builds an inclusive rectangle from the corners in any order: start (5,3) and end (2,7)
		// give x 2..5 and y 3..7, so Rectangle(2,3,4,5). Both drag points must be set first.
		int x0 = Math.min(dragStart.getX(), dragEnd.getX());
		int x1 = Math.max(dragStart.getX(), dragEnd.getX());
		int y0 = Math.min(dragStart.getY(), dragEnd.getY());
		int y1 = Math.max(dragStart.getY(), dragEnd.getY());

		selectionArea = new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
	}

	// Accessors

	/**
	 * @return Mode
	 */
	public Mode getLastMode() {
		return lastMode;
	}

	/**
	 * @return the Renderer
	 */
	public MapRenderer getRenderer() {
		return playfield.getRenderer();
	}

	/**
	 * @return int
	 */
	public int getPosX() {
		return posX;
	}

	/**
	 * @param posX
	 * @param posY
	 */
	public void setPos(int posX, int posY) {
		// Clamps each axis into 0..max, so a negative max gives 0. The shared effect offset is
		// then updated to the clamped values.
		this.posX = Math.max(0, Math.min(getMaxX(), posX));
		this.posY = Math.max(0, Math.min(getMaxY(), posY));
        EFFECT_OFFSET.setLocation(this.posX, this.posY);
	}

	/**
	 * @return int
	 */
	public int getPosY() {
		return posY;
	}

	public int getTargetX() {
		return targetX;
	}

	/**
	 * @param targetX
	 * @param targetY
	 */
	public void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	public int getTargetY() {
		return targetY;
	}

	public int getOldPosX() {
		return oldPosX;
	}

	/**
	 * @param oldPosX
	 * @param oldPosY
	 */
	public void setOldPos(int oldPosX, int oldPosY) {
		this.oldPosX = oldPosX;
		this.oldPosY = oldPosY;
	}

	public int getOldPosY() {
		return oldPosY;
	}

	/**
	 * @return the clipboard
	 */
	public MapClip getClipboard() {
		return clipboard;
	}

	/**
	 * @param clipboard the clipboard to set
	 */
	public void setClipboard(MapStorage clipboard) {
		this.clipboard = clipboard;
	}

	/**
	 * @return the selectionArea
	 */
	public Rectangle getSelectionArea() {
		return selectionArea;
	}

	/**
	 * @return the editorArea
	 */
	public Area getEditorArea() {
		return editorArea;
	}

	/**
	 * @param selectionArea the selectionArea to set
	 */
	public void setSelectionArea(Rectangle selectionArea) {
		this.selectionArea = selectionArea;
	}

	/**
	 * @return map
	 */
	public GameMap getMap() {
		return map;
	}

	public void setDrawMode() {
		setMode(MODE_DRAW);
	}

	public void setChooseMode() {
		ChooseTileDialog.show();
	}

	/**
	 * Return to the previous mode
	 */
	public void resetMode() {
		setMode(lastMode);
	}

	/**
	 * @return the mouseWasDown
	 */
	public boolean wasMouseDown() {
		return mouseWasDown;
	}

	/**
	 * @param mouseWasDown the mouseWasDown to set
	 */
	public void setMouseWasDown(boolean mouseWasDown) {
		this.mouseWasDown = mouseWasDown;
	}

	/**
	 * @param dragStart the dragStart to set
	 */
	public void setDragStart(Point dragStart) {
		this.dragStart = dragStart;
	}

	/**
	 * @param dragEnd the dragEnd to set
	 */
	public void setDragEnd(Point dragEnd) {
		this.dragEnd = dragEnd;
	}

	/**
	 * @return the dragStart
	 */
	public Point getDragStart() {
		return dragStart;
	}

	/**
	 * @return the dragEnd
	 */
	public Point getDragEnd() {
		return dragEnd;
	}

	/**
	 * @return modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @param reOpenRunnable the reOpenRunnable to set
	 */
	public void setReOpenRunnable(Runnable reOpenRunnable) {
		this.reOpenRunnable = reOpenRunnable;
	}

	/**
	 * @return instance
	 */
	public static EditorScreen getInstance() {
		return instance;
	}

	/**
	 * @param zoomTo Point to centre on after the next map load, can be null
	 */
	public void setZoomTo(Point zoomTo) {
		this.zoomTo = zoomTo;
	}

	/**
	 * @return the playfield
	 */
	public EditorRenderer getPlayfield() {
		return playfield;
	}

    /**
     * @return the EFFECT_OFFSET
     */
    public static ReadablePoint getEffectOffset() {
        return EFFECT_OFFSET;
    }

	/**
	 * Called to suspend operation whilst in a subscreen/dialog etc
	 */
	public void suspend() {
		suspended = true;
	}

	/**
	 * Called to resume operation after a suspend. MUST BE CALLED, or the Editor Screen will not update properly.
	 */
	public void unsuspend() {
		suspended = false;
	}

	/**
	 * @return suspended
	 */
	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Places the nub on the track from its scale: the min scale puts it at the track's far end (y
	 * + h - nub height), the max scale at y. For example y=100, h=200, nub 20 and a scale halfway
	 * gives 190.
	 */
	public void updateZoomNub() {
		int s = playfield.getTargetScale();
		int min = playfield.getMinScale();
		int max = playfield.getMaxScale();
		EditorScreen es = EditorScreen.getInstance();
		Area za = es.getArea("id_zoom_nub_back");
		Area z = es.getArea("id_zoom_nub");
		int y = za.getBounds().getY();
		int h = za.getBounds().getHeight();
		int nubY = (int) LinearInterpolator.instance.interpolate(y + h - z.getBounds().getHeight(), y, (float) (s - min) / (max - min));
		z.setBounds(z.getBounds().getX(), nubY, z.getBounds().getWidth(), z.getBounds().getHeight());
	}

	/**
	 * The show/hide buttons, the fade target (alpha 240 or 0) and the area visibility all follow
	 * the flag. Showing the minimap hides help, and calling it with false never recurses back.
	 */
	public void setMinimapVisible(boolean vis) {
		setVisible("id_minimap_hide", vis);
		setVisible("id_minimap_show", !vis);
		minimap.setTargetAlpha(vis ? 240 : 0);
		minimapVisible = vis;
		setVisible(ID_MINIMAP, vis);
		if (vis) {
			setHelpVisible(false);
		}
	}

	/**
	 * Hides the minimap and disables its toggle group, so Tab in doTick cannot show it again;
	 * minimapVisible is left unchanged.
	 */
	public void hideMinimap() {
		setVisible(ID_MINIMAP, false);
		minimap.setTargetAlpha(0);
		setGroupEnabled("minimap_toggle", false);
	}

	public boolean isMinimapVisible() {
		return minimapVisible;
	}

	/**
	 * Mirrors setMinimapVisible: showing help hides the minimap, and the text area ends up set to
	 * vis.
	 */
	public void setHelpVisible(boolean vis) {
		setVisible("id_help_hide", vis);
		setVisible("id_help_show", !vis);
		setVisible("help_text", !vis);
		setVisible("help_text", vis);
		helpVisible = vis;
		if (vis) {
			setMinimapVisible(false);
		}
	}

	public boolean isHelpVisible() {
		return helpVisible;
	}

	/**
	 * MODE_DRAW is always built as a ModeDraw in doCreateScreen, so the cast holds once the screen
	 * is created.
	 */
	public Tile getDrawObject() {
		return ((ModeDraw) MODE_DRAW).getDrawObject();
	}

	public void setDrawObject(Tile newTile) {
		((ModeDraw) MODE_DRAW).setDrawObject(newTile);
	}

	public GameMode getTestingMode() {
		return testingGameMode;
	}

	/**
	 * The shown button is the one matching the current state; clicking it in onClicked sets the
	 * opposite state.
	 */
	public void setUseTileReplaceRules(boolean replace) {
		setVisible("id_replace_on", replace);
		setVisible("id_replace_off", !replace);
		useTileReplaceRules = replace;
	}

	/**
	 * Static so tile placement code can read it without an editor instance.
	 */
	public static boolean useTileReplaceRules() {
		return useTileReplaceRules;
	}
}
