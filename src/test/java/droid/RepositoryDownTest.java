package droid;

import static droid.PlayerMapsTest.await;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import droid.editor.EditorScreen;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Screen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no repository server running, each repository operation fails with its message; a failed cloud save leaves the
 * map unsaved; a map list from a server of the test's own is read or refused as a whole.
 */
public class RepositoryDownTest {

	@BeforeClass
	public static void start() {
		// Started without a repository, so every repository call fails.
		Driver.start();
	}

	@Before
	public void backToTitle() {
		net.puppygames.applet.screens.TitleScreen.getInstance().open();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	/** Runs frames until the repository's operation has ended, then returns its message */
	private static String failure() {
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		assertEquals(Repository.STATUS_FAILURE, Repository.getLastStatus());
		return Repository.getLastStatusMessage();
	}

	@Test
	public void serverDown() {
		Driver.click("rpg");
		Screen dialog = net.puppygames.applet.Res.getErrorDialog();
		// The map list's fetch fails, and its error dialog opens over the screens.
		await(() -> Screen.getTopScreen() == dialog);
		assertEquals("Problem communicating with server", dialog.getArea("text").getText());

		Repository.registerPlayer(null);
		assertEquals("Could not register player", failure());
		Repository.saveMap("Down", new GameMap(20, 20, Res.getWallTile().getIndex()), null);
		assertEquals("Network error", failure());
	}

	@Test
	public void aFailedCloudSaveLeavesTheMapModified() {
		DroidGameState.setGameMode(GameMode.RPG);
		Driver.click("editor");
		EditorScreen e = EditorScreen.getInstance();
		// Any repository call the editor started must end first; otherwise failure() would read
		// its status instead of the save's.
		await(() -> e.getMap() != null && Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		e.setModified(true);
		// A one-element array, so that the lambda can set it.
		boolean[] succeeded = {false};
		e.saveCloudMap("Down", () -> succeeded[0] = true);
		assertEquals("Network error", failure());
		Driver.frames(5);
		assertTrue(e.isModified());
		assertFalse(succeeded[0]);
	}

	/** Serves the published map list that holds one map with the given id and time, and fetches it */
	private static void fetchPublished(String id, String time) throws Exception {
		// The time 4102444800 is above the int limit of 2147483647, so the list parser must read
		// it as a long.
		String xml = "<maps><map><id>" + id + "</id><hash>h</hash><title>T</title><d/><date/><author>A</author><r>1</r><l>0</l><rv>1</rv><t>" + time + "</t></map></maps>";
		// Binds port 80 and serves the same list for every path.
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", ex -> {
			byte[] b = xml.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			java.util.ArrayList<CloudMap> old = Repository.getMaps();
			Repository.refreshPublishedMaps(null);
			await(() -> Repository.getMaps() != old && Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		} finally {
			// Stopped in finally, so the port is freed even when the wait fails.
			server.stop(0);
		}
	}

	@Test
	public void aMapListWithALongTimeIsReadAndACorruptOneRefused() throws Exception {
		fetchPublished("5", "4102444800");
		assertEquals(Repository.STATUS_OK, Repository.getLastStatus());
		// Two maps: the Original Campaign and the one served.
		assertEquals(2, Repository.getMaps().size());
		// An id that is not a number makes the whole list refused, not just that map.
		fetchPublished("x", "1");
		assertEquals("Corrupt published map list data", failure());
		// After a corrupt list, the next operation still runs and reports its own failure.
		Repository.registerPlayer(null);
		assertEquals("Could not register player", failure());
	}
}
