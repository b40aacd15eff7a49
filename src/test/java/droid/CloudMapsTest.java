package droid;

import static droid.PlayerMapsTest.*;
import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;

import droid.editor.CloudRepositoryScreen;
import droid.editor.EditorScreen;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor in RPG mode saves maps to the repository stand-in and loads them back, older revisions included; an
 * unknown map fails to load.
 */
public class CloudMapsTest {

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
		// Each test starts from the title screen.
		TitleScreen.getInstance().open();
	}

	/** Clicks the area and runs frames until the repository has answered the save */
	private static String save(String id) {
		Driver.click(id);
		// Runs frames until the save is no longer in progress, then reports its message.
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		return Repository.getLastStatusMessage();
	}

	/** Picks the row of the load list and runs frames until the editor has the map */
	private static int load(String row) {
		// Resets the start, so the start read after loading shows which revision came in.
		EditorScreen.getInstance().getMap().setStart(0, 0);
		clickAndList("id_load");
		Driver.click(row);
		Driver.click("ok");
		await(() -> EditorScreen.getInstance().getMap() != null);
		return EditorScreen.getInstance().getMap().getStartX();
	}

	@Test
	public void saveLoadAndRevisions() {
		EditorScreen e = EditorScreen.getInstance();
		Driver.click("editor");
		await(() -> e.getMap() != null);
		if (Screen.getTopScreen() != e) {
			Driver.click("ok"); // no untitled.map to open first
		}
		e.getMap().setStart(7, 7);
		clickAndList("id_saveas");
		Driver.type("Cloud Test");
		assertEquals("MAP CREATED", save("create"));
		// A different start and the modified flag make the second save a new revision.
		e.getMap().setStart(9, 9);
		e.setModified(true);
		Driver.frames(1);
		assertEquals("MAP SAVED", save("id_save"));

		// row1 is revision 2 with start 9; row0 is the first save with start 7.
		assertEquals(9, load("row1"));
		assertEquals("> Cloud Test REVISION 2", ((Screen) Resources.get("cloudrepository.screen")).getArea("row1").getText());
		assertEquals(7, load("row0"));
	}

	@Test
	public void unknownMapFailsToLoad() {
		// RPG mode with a reset repository screen makes the editor request a map the repository
		// does not know, which opens the error dialog.
		CloudRepositoryScreen.reset();
		DroidGameState.setGameMode(GameMode.RPG);
		Driver.click("editor");
		Screen dialog = net.puppygames.applet.Res.getErrorDialog();
		await(() -> Screen.getTopScreen() == dialog);
		assertTrue(dialog.getArea("text").getText().matches("Load Failed: .*_loadmap.php.*h=null"));
	}
}
