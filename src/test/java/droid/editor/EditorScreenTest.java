/*
 * Exercises the map editor through Driver and the EditorScreen singleton kept in e, reaching
 * private fields such as MODE_DRAW, minimap and mode by reflection. Most tests begin with
 * openNewMap, which opens the editor on a missing file in a temporary folder, dismisses the load
 * error and creates a new map of wall tiles, so each starts unmodified. Drawing calls ModeDraw
 * directly and is committed by the mouse-release flag plus one frame. Two tests build GameMap
 * objects directly to check placement records and serialization without the screen.
 */
package droid.editor;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;

import droid.DroidGameState;
import droid.ExtendedInfo;
import droid.GameMap;
import droid.GameMode;
import droid.Paradroid;
import droid.Res;
import droid.TeleportAction;
import droid.features.Tile;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.Point;

/**
 * The map editor as the title screen opens it: drawing, undo, the selection tools, teleports, the dialogs, and saving
 * and loading map files.
 */
public class EditorScreenTest {

	/**
	 * JUnit creates this folder for the class run and deletes it afterwards; it holds the missing
	 * map path and the saved map.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The editor singleton, fetched once after the driver starts; every helper and test acts on
	 * it.
	 */
	private static EditorScreen e;

	@BeforeClass
	public static void start() {
		Driver.start();
		e = EditorScreen.getInstance();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	/**
	 * Runs at most 300 frames, stopping early once the condition holds, then fails the test if it
	 * still does not hold.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Driver.frames(1);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Tile tile(String name) {
		return Resources.get(name);
	}

	/**
	 * Reads a private field of e by name; the cast is unchecked, so a wrong target type only fails
	 * where the result is used.
	 */
	private static <T> T field(String name) throws Exception {
		Field f = EditorScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T t = (T) f.get(e);
		return t;
	}

	/** Draws with the left button as ModeDraw does, then releases it (which records the undo) */
	private static void draw(String name, int... xy) throws Exception {
		e.setDrawObject(tile(name));
		ModeDraw md = field("MODE_DRAW");
		for (int i = 0; i < xy.length; i += 2) {
			// Points are taken as x, y pairs, so the varargs must have an even length.
			md.draw(xy[i], xy[i + 1]);
		}
		// The mouse-was-down flag plus one frame makes the editor see the button released; per the
		// helper's comment that is when the undo is recorded.
		e.setMouseWasDown(true);
		Driver.frames(1);
	}

	/** Opens the editor from the title screen with a map file that does not exist: the load fails, then a new map */
	private static GameMap openNewMap() {
		DroidGameState.setGameMode(GameMode.ARCADE);
		// The path names a file in the temporary folder that is never created, so the editor's
		// load fails.
		Paradroid.setCurrentMap(new File(tmp.getRoot(), "none.map").getPath());
		TitleScreen.getInstance().open();
		Driver.click("editor");
		// The editor is covered by the problem dialog, whose title is checked next.
		waitFor(() -> Screen.getTopScreen() != e);
		assertEquals("PROBLEMS", Screen.getTopScreen().getArea("title").getText());
		// After the error is dismissed, pressing new gives a map whose tile at 10,10 is the wall
		// tile and which is not yet modified.
		Driver.click("ok");
		Driver.click("id_new");
		assertSame(Res.getWallTile(), e.getMap().getTile(10, 10, 0));
		assertFalse(e.isModified());
		return e.getMap();
	}

	private static void select(int x, int y, int w, int h) throws Exception {
		// The end point is inclusive, so a 2 by 2 selection at 20,20 ends at 21,21; computeDrag
		// turns the two points into the selection and updateControls lets ModeDraw update its
		// controls for it.
		e.setDragStart(new Point(x, y));
		e.setDragEnd(new Point(x + w - 1, y + h - 1));
		e.computeDrag();
		((ModeDraw) field("MODE_DRAW")).updateControls();
	}

	@Test
	public void drawUndoSaveAndLoadAMapFile() throws Exception {
		GameMap m = openNewMap();
		MinimapRenderer minimap = field("minimap");
		// Waits for the minimap to report ready before TAB is pressed; the press must flip its
		// visibility either way.
		waitFor(() -> minimap.isMinimapReady());
		boolean shown = e.isMinimapVisible();
		Driver.press(Keyboard.KEY_TAB);
		assertNotEquals(shown, e.isMinimapVisible());
		draw("tile.floor", 10, 10);
		assertSame(tile("tile.floor"), m.getTile(10, 10, 0));
		assertTrue(e.isModified());
		Driver.click("id_undo");
		// The check compares only the tile's group, not the tile instance.
		assertEquals("wall", m.getTile(10, 10, 0).getGroup());
		// Floor along row 10 from column 10 to 12, then the entrance and exit are drawn onto it.
		draw("tile.floor", 10, 10, 11, 10, 12, 10);
		draw("tile.entrance", 11, 10);
		draw("tile.exit", 12, 10);

		File f = new File(tmp.getRoot(), "my.map");
		e.saveMap(null, true); // a new map is saved under a name asked first
		assertTrue(Screen.getTopScreen() instanceof EnterFilenameScreen);
		EnterFilenameScreen.setFilename(f.getPath());
		Driver.click("ok");
		// Saving ends by clearing the modified flag, so waiting for that means the save has run.
		waitFor(() -> !e.isModified());
		assertTrue(f.exists());
		// Drawing again marks the map modified; saving to a file that now exists asks whether to
		// overwrite.
		draw("tile.spawn", 10, 10);
		e.saveMap(null, true);
		assertEquals("OVERWRITE?", Screen.getTopScreen().getArea("title").getText());
		Driver.click("yes");
		waitFor(() -> !e.isModified());

		// Loading gives a new map object, so the wait is for a map other than m.
		e.loadMap();
		waitFor(() -> e.getMap() != null && e.getMap() != m);
		GameMap l = e.getMap();
		assertSame(tile("tile.floor"), l.getTile(12, 10, 0));
		assertSame(tile("tile.spawn"), l.getTile(10, 10, 1));
		// The entrance at 11,10 becomes the start, and the view is placed at (11 - 5) * 32 = 192.
		assertEquals(11, l.getStartX());
		assertEquals(Arrays.asList(new Point(12, 10)), l.getExits());
		assertEquals((11 - 5) * 32, e.getPosX());
	}

	@Test
	public void selectionCutCopyPasteFillAndUndo() throws Exception {
		GameMap m = openNewMap();
		// A 2 by 2 floor block at 20..21, then a spawn on its lower-right tile.
		draw("tile.floor", 20, 20, 21, 20, 20, 21, 21, 21);
		draw("tile.spawn", 21, 21);
		select(20, 20, 2, 2);
		Driver.click("id_copy");
		// A 1 by 1 target is enough: the copied 2 by 2 block lands with its top-left at 40,40, so
		// the spawn goes to 41,41.
		select(40, 40, 1, 1);
		Driver.click("id_paste");
		assertSame(tile("tile.floor"), m.getTile(40, 40, 0));
		assertTrue(m.getSpawnPoints().contains(new Point(41, 41)));
		Driver.click("id_undo");
		assertEquals("wall", m.getTile(40, 40, 0).getGroup());
		assertFalse(m.getSpawnPoints().contains(new Point(41, 41)));

		select(20, 20, 2, 2);
		// Cutting puts wall back on layer 0, empties layer 1 and also removes the spawn from the
		// map's spawn list; undo restores both.
		Driver.click("id_cut");
		assertEquals("wall", m.getTile(21, 21, 0).getGroup());
		assertSame(Tile.getEmptyTile(), m.getTile(21, 21, 1));
		assertTrue(m.getSpawnPoints().isEmpty());
		Driver.click("id_undo");
		assertSame(tile("tile.spawn"), m.getTile(21, 21, 1));
		assertTrue(m.getSpawnPoints().contains(new Point(21, 21)));

		select(30, 30, 2, 2);
		// Fill applies the current draw object to the whole selection.
		e.setDrawObject(tile("tile.space"));
		Driver.click("id_fill");
		assertSame(tile("tile.space"), m.getTile(31, 31, 0));
		Driver.click("id_undo");
		assertEquals("wall", m.getTile(31, 31, 0).getGroup());
	}

	@Test
	public void pasteReplacesTheItemsBeneath() throws Exception {
		GameMap m = openNewMap();
		// The copied tile at 20,20 holds no item, yet pasting it over 40,40 clears the mine there:
		// layer 1 is replaced, not merged.
		draw("tile.floor", 20, 20, 40, 40);
		draw("tile.mine", 40, 40);
		select(20, 20, 1, 1);
		Driver.click("id_copy");
		select(40, 40, 1, 1);
		Driver.click("id_paste");
		assertSame(Tile.getEmptyTile(), m.getTile(40, 40, 1));
	}

	@Test
	public void tilesKeepTheMapsRecords() {
		// A map built without the editor; undo is turned on so that toMap calls are recorded.
		GameMap m = new GameMap(64, 64, Res.getWallTile().getIndex());
		m.setUndoEnabled(true);
		tile("tile.floor").toMap(m, 8, 8, true);
		tile("tile.wall").toMap(m, 8, 8, true);
		assertSame(tile("tile.wall.inner"), m.getTile(8, 8, 0)); // walls all round
		assertSame(tile("tile.wall.inner"), m.getTile(8, 9, 0)); // and its neighbour is updated
		tile("tile.floor").toMap(m, 8, 8, true);
		// Floor again at 8,8 puts the plain wall tile back on its neighbour at 8,9.
		assertSame(Res.getWallTile(), m.getTile(8, 9, 0));
		for (int x = 4; x < 12; x++) {
			tile("tile.floor").toMap(m, x, 5, true);
		}
		// The returned undo action is discarded here, closing off the steps so far, so the one
		// undone at the end covers only the removals.
		m.getUndoAction();
		tile("tile.entrance").toMap(m, 4, 5, true);
		// A second entrance moves the start: the first at 4,5 is cleared and the start becomes
		// 5,5.
		tile("tile.entrance").toMap(m, 5, 5, true);
		assertSame(Tile.getEmptyTile(), m.getTile(4, 5, 1));
		assertEquals(new Point(5, 5), new Point(m.getStartX(), m.getStartY()));
		tile("tile.exit").toMap(m, 6, 5, true);
		tile("tile.spawn").toMap(m, 7, 5, true);
		tile("tile.spawn.boss").toMap(m, 8, 5, true);
		tile("tile.teleport").toMap(m, 9, 5, true);
		// A teleport placed with no destination gets an empty TeleportAction.
		assertTrue(m.getAction(9, 5) instanceof TeleportAction && m.getAction(9, 5).isEmpty());
		m.getUndoAction();
		// Empty tiles over columns 5..9 remove the entrance, exit, both spawns and the teleport
		// along with their records.
		for (int x = 5; x < 10; x++) {
			Tile.getEmptyTile().toMap(m, x, 5, true);
		}
		assertEquals(0, m.getStartX());
		assertTrue(m.getExits().isEmpty() && m.getSpawnPoints().isEmpty() && m.getBossSpawnPoints().isEmpty());
		assertNull(m.getAction(9, 5));
		m.getUndoAction().doUndo();
		assertEquals(5, m.getStartX());
		// Undo brings back one exit, one spawn and one boss spawn: 3 records in all.
		assertEquals(3, m.getExits().size() + m.getSpawnPoints().size() + m.getBossSpawnPoints().size());
		assertNotNull(m.getAction(9, 5));
	}

	@Test
	public void teleportDestinationJumpAndUndo() throws Exception {
		GameMap m = openNewMap();
		draw("tile.floor", 5, 5, 9, 9);
		draw("tile.teleport", 5, 5);
		e.setTarget(5, 5); // alt-click on the teleport
		// Returns true for the teleport target and switches e to the destination mode read next
		// from the mode field.
		assertTrue(e.setModeForTarget());
		ModeTeleportDestination mt = field("mode");
		mt.setDestination(9, 9); // then the click on its destination
		e.setDrawMode();
		// Setting the destination also records the reverse link: the extended info of 9,9 lists
		// 5,5 as a teleport to it.
		TeleportAction a = (TeleportAction) m.getAction(5, 5);
		assertEquals(new Point(9, 9), a.getDestination());
		ExtendedInfo[] dest = new ExtendedInfo[1];
		m.toTileInfo(9, 9, null).toDisplay((t, i) -> dest[0] = i);
		assertEquals(Arrays.asList(new Point(5, 5)), dest[0].getTeleports());

		// From a view at 0, the jump puts the view at 9 * 32 + 16 = 304.
		e.setPos(0, 0);
		a.doAction(e.getActionListener(5, 5, 0, 0)); // ctrl-click on the teleport
		assertEquals(9 * 32 + 16, e.getPosX());
		// The first undo reverts the jump to 0 and the second clears the destination, so the jump
		// is an undo step of its own.
		Driver.click("id_undo");
		assertEquals(0, e.getPosX());
		Driver.click("id_undo");
		assertTrue(m.getAction(5, 5).isEmpty());
	}

	@Test
	public void serializationKeepsTheMapAndFindsAreasAndPortals() throws Exception {
		// Floor on rows 10..14 in columns 10..14 and 20..29, leaving walls in 15..19 so the two
		// blocks are apart.
		GameMap m = new GameMap(256, 256, Res.getWallTile().getIndex());
		for (int x = 10; x < 30; x++) {
			if (x < 15 || x >= 20) {
				for (int y = 10; y < 15; y++) {
					tile("tile.floor").toMap(m, x, y, true);
				}
			}
		}
		tile("tile.entrance").toMap(m, 11, 11, true);
		tile("tile.exit").toMap(m, 22, 12, true);
		tile("tile.spawn.boss").toMap(m, 23, 12, true);
		tile("tile.teleport").toMap(m, 12, 12, true);
		tile("tile.teleport").toMap(m, 13, 13, true);
		// The teleport at 12,12 leads to 21,11 in the other block and that tile records it; the
		// one at 13,13 leads to 10,10 in its own block with no reverse record.
		m.setAction(12, 12, new TeleportAction(Resources.get("tile.teleport"), new Point(21, 11)));
		m.addTeleport(21, 11, 12, 12);
		m.setAction(13, 13, new TeleportAction(Resources.get("tile.teleport"), new Point(10, 10)));

		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(m);
		}
		// An in-memory round trip through Java serialization; tiles are compared by identity, so
		// the loaded map must give back the same Tile instances.
		GameMap l = (GameMap) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				for (int z = 0; z < 3; z++) {
					assertSame(m.getTile(x, y, z), l.getTile(x, y, z));
				}
			}
		}
		assertEquals(11, l.getStartY());
		assertEquals(m.getExits(), l.getExits());
		assertEquals(m.getBossSpawnPoints(), l.getBossSpawnPoints());
		assertEquals(new Point(10, 10), ((TeleportAction) l.getAction(13, 13)).getDestination());
		// The loaded map's areas give the entrance and exit blocks distinct positive numbers, and
		// only 12,12, whose teleport leads into the other block, counts as a portal.
		assertTrue(l.getArea(11, 11) > 0 && l.getArea(22, 12) > 0 && l.getArea(11, 11) != l.getArea(22, 12));
		assertEquals(Arrays.asList(new Point(12, 12)), l.getPortals());
	}

	@Test
	public void dialogsOfTheEditor() throws Exception {
		GameMap m = openNewMap();
		// The chooser's area named tile3 selects the floor tile as the draw object.
		Driver.click("id_tilechooser");
		Driver.click("tile3");
		assertSame(tile("tile.floor"), e.getDrawObject());
		Driver.click("id_info");
		assertTrue(Screen.getTopScreen() instanceof MapInfoDialog);
		Driver.click("ok");

		// With the map modified, new asks first: cancel keeps m, while no discards the changes and
		// makes a new map.
		draw("tile.floor", 10, 10);
		Driver.click("id_new");
		assertEquals("CREATE NEW MAP", Screen.getTopScreen().getArea("title").getText());
		Driver.click("cancel");
		assertSame(m, e.getMap());
		Driver.click("id_new");
		Driver.click("no");
		assertNotSame(m, e.getMap());

		draw("tile.floor", 10, 10);
		// Closing while modified asks too; no leaves without saving, back to the title with the
		// mode openNewMap set.
		Driver.click("id_close");
		assertEquals("EXIT EDITOR", Screen.getTopScreen().getArea("title").getText());
		Driver.click("no");
		assertSame(TitleScreen.getInstance(), Screen.getTopScreen());
		assertEquals(GameMode.ARCADE, DroidGameState.getGameMode());
	}
}
