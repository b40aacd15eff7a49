package droid;

import static droid.PlayerMapsTest.await;
import static org.junit.Assert.*;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Screen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no repository server running, each repository operation fails with its message.
 */
public class RepositoryDownTest {

	@BeforeClass
	public static void start() {
		Driver.start();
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
		await(() -> Screen.getTopScreen() == dialog);
		assertEquals("Problem communicating with server", dialog.getArea("text").getText());

		Repository.registerPlayer(null);
		assertEquals("Could not register player", failure());
		Repository.saveMap("Down", new GameMap(20, 20, Res.getWallTile().getIndex()), null);
		assertEquals("Network error", failure());
	}
}
