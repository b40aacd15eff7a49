package droid;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.shavenpuppy.jglib.Resources;

import droid.screens.RPGLevelScreen;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;
import net.puppygames.applet.widgets.Table;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player maps screen lists the Original Campaign and the published maps of the repository stand-in, sorts them,
 * and plays the one picked.
 */
public class PlayerMapsTest {

	/**
	 * The repository must be running for these tests; the other test classes start the driver
	 * without one.
	 */
	@BeforeClass
	public static void start() {
		Driver.startWithRepository();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	@Before
	public void backToTitle() {
		TitleScreen.getInstance().open();
	}

	/** Runs frames until the condition holds, for 10 seconds at most */
	static void await(BooleanSupplier c) {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Driver.frames(1);
		}
		assertTrue(c.getAsBoolean());
	}

	/** Clicks the area, then runs frames until a new map list has come from the repository and been shown */
	static void clickAndList(String id) {
		// The list is compared by reference below. A fetch replaces the list object, so a new list
		// of the same maps still counts as new.
		ArrayList<CloudMap> old = Repository.getMaps();
		Driver.click(id);
		await(() -> Repository.getMaps() != old && Repository.getLastStatus() == Repository.STATUS_OK);
		// One more frame so the screen shows the list it has just been given.
		Driver.frames(1);
	}

	/** Publishes a map of walls with its start at (x, x) through Repository.saveMap, as a new player */
	static void publish(String title, int x, String author) {
		// Without a stored player id, each call registers a separate player, so the two maps get
		// different authors.
		Game.getRoamingPreferences().remove("droidassault_player_uuid");
		Repository.setPlayerName(author);
		Repository.registerPlayer(null);
		// Registration must end before the save, since both report through the same last status.
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		GameMap m = new GameMap(20, 20, Res.getWallTile().getIndex());
		m.setStart(x, x);
		Repository.saveMap(title, m, null);
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		assertEquals("MAP CREATED", Repository.getLastStatusMessage());
	}

	@Test
	public void publishedMapsSortAndPlay() throws Exception {
		publish("Alpha", 7, "Zed");
		publish("Zeta", 9, "Al");
		clickAndList("rpg");
		Field f = RPGLevelScreen.class.getDeclaredField("table");
		f.setAccessible(true);
		Table table = (Table) f.get(Resources.get("rpglevel.screen"));
		// Three rows: the Original Campaign and the two maps just published.
		assertEquals(3, table.getRowCount());
		assertEquals("Original Campaign", Repository.getMaps().get(0).getTitle());

		// Sorting by author puts Al's map, Zeta, in the first row. Its start of (9, 9) then tells
		// it apart from Alpha's (7, 7).
		Driver.click("author_column");
		Driver.clickAt(400, 450); // the first row
		await(() -> Paradroid.getGameState().isInited());
		// The game must still be running some frames after it has started.
		Driver.frames(30);
		assertTrue(Paradroid.getGameState().isInited());
		assertEquals(Arrays.asList("Zeta", "Al", "0"), table.getSelectedRow().subList(0, 3));
		assertEquals(9, Paradroid.getGameState().getMap().getStartX());
	}

	@Test
	public void cancelGoesBackAndPlayPlaysTheSelectedRow() throws Exception {
		clickAndList("rpg");
		Driver.click("cancel");
		assertSame(TitleScreen.getInstance(), Screen.getTopScreen());
		clickAndList("rpg");
		Screen list = Screen.getTopScreen();
		Field f = RPGLevelScreen.class.getDeclaredField("table");
		f.setAccessible(true);
		Table table = (Table) f.get(list);
		table.select(400, 450, list.getArea("scrollpane_area").getBounds());
		Driver.click("play");
		await(() -> Paradroid.getGameState().isInited());
		assertEquals(table.getSelectedRow().get(0), RPGLevelScreen.getMapName());
	}

	@Test
	public void campaignRowPlaysTheCampaign() {
		clickAndList("rpg");
		Driver.clickAt(400, 450); // the first row
		await(() -> Paradroid.getGameState().isInited());
		assertEquals("Original Campaign", RPGLevelScreen.getMapName());
		// The campaign has no map hash, unlike a published map.
		assertNull(RPGLevelScreen.getMapHash());
		// With no objective completed yet, droids start slow
		for (Entity e : Paradroid.getGameState().getEntities()) {
			if (e instanceof droid.entities.Gidrah) {
				droid.entities.Gidrah g = (droid.entities.Gidrah) e;
				assertTrue(g.getMoveSpeed() < g.getFeature().getSpeed());
			}
		}
	}
}
