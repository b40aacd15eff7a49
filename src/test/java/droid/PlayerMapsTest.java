package droid;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.shavenpuppy.jglib.Resources;

import droid.screens.RPGLevelScreen;

import net.puppygames.applet.Driver;
import net.puppygames.applet.widgets.Table;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import repository.RepositoryServer;

/**
 * The player maps screen lists the Original Campaign and the published maps of the repository stand-in, sorts them,
 * and plays the one picked.
 */
public class PlayerMapsTest {

	private static RepositoryServer server;

	@BeforeClass
	public static void start() {
		System.setProperty("distortions", "false");
		server = new RepositoryServer(80);
		server.start();
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
		server.stop();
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
		ArrayList<CloudMap> old = Repository.getMaps();
		Driver.click(id);
		await(() -> Repository.getMaps() != old && Repository.getLastStatus() == Repository.STATUS_OK);
		Driver.frames(1);
	}

	/** Publishes a map of walls with its start at (x, y) through Repository.saveMap */
	static void publish(String title, int x) {
		GameMap m = new GameMap(20, 20, Res.getWallTile().getIndex());
		m.setStart(x, x);
		Repository.saveMap(title, m, null);
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		assertEquals("MAP CREATED", Repository.getLastStatusMessage());
	}

	@Test
	public void publishedMapsSortAndPlay() throws Exception {
		publish("Zeta", 9);
		publish("Alpha", 7);
		clickAndList("rpg");
		Field f = RPGLevelScreen.class.getDeclaredField("table");
		f.setAccessible(true);
		Table table = (Table) f.get(Resources.get("rpglevel.screen"));
		assertEquals(3, table.getRowCount());
		assertEquals("Original Campaign", Repository.getMaps().get(0).getTitle());

		Driver.click("title_column");
		Driver.clickAt(400, 450); // the first row
		await(() -> Paradroid.getGameState().isInited());
		assertEquals("Alpha", RPGLevelScreen.getMapName());
		assertEquals(7, Paradroid.getGameState().getMap().getStartX());
	}
}
