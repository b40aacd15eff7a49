/*
 * Drives the running game through Driver to check where each title-screen button leads. The
 * class-level hooks start the game once before all tests and stop it after them. Before each test
 * the title screen is reopened and two frames run, so every test clicks from the title whatever
 * screen the previous test left on top. Each test clicks a named area, runs frames as needed, then
 * checks the top screen or the game state.
 */
package droid;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;

import droid.editor.EditorScreen;
import droid.screens.GameScreen;
import droid.screens.OptionsScreen;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.input.Keyboard;

/**
 * Each of the title screen's buttons opens its screen.
 */
public class TitleScreenTest {

	@BeforeClass
	public static void start() {
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	@Before
	public void backToTitle() {
		TitleScreen.getInstance().open();
		Driver.frames(2);
	}

	@Test
	public void playStartsTheArcadeGame() {
		Driver.click("play");
		Driver.frames(5);
		assertSame(GameScreen.getInstance(), Screen.getTopScreen());
		assertEquals(GameMode.ARCADE, DroidGameState.getGameMode());
		assertTrue(Paradroid.getGameState().isInited());
	}

	@Test
	public void playerMapsOpensTheMapList() {
		Driver.click("rpg");
		Screen list = Resources.get("rpglevel.screen");
		// Waits at most 300 frames for another screen to cover the list.
		Driver.framesUntil(() -> Screen.getTopScreen() != list, 300); // the list's fetch ends (no server: an error)
		// Passes either way: the list is still on top, or it reports itself blocked by what now
		// covers it.
		assertTrue(Screen.getTopScreen() == list || list.isBlocked());
		assertEquals(GameMode.RPG, DroidGameState.getGameMode());
	}

	@Test
	public void editorOpensTheEditor() {
		Driver.click("editor");
		assertTrue(Driver.framesUntil(() -> EditorScreen.getInstance().getMap() != null, 300));
	}

	@Test
	public void escapeClosesTheEditorFromItsOwnTick() {
		Driver.click("editor");
		assertTrue(Driver.framesUntil(() -> EditorScreen.getInstance().getMap() != null, 300));
		// Other screens are closed one at a time until the editor is on top, so the escape press
		// below is made with the editor as the top screen.
		while (Screen.getTopScreen() != EditorScreen.getInstance()) {
			Screen.getTopScreen().close(); // the load error of a new map
		}
		Driver.press(Keyboard.KEY_ESCAPE);
		Driver.frames(2);
		assertSame(TitleScreen.getInstance(), Screen.getTopScreen());
	}

	@Test
	public void optionsOpensTheOptions() {
		Driver.click("options");
		Driver.frames(2);
		assertTrue(Screen.getTopScreen() instanceof OptionsScreen);
	}

	@Test
	public void exitEndsTheGame() {
		Driver.click("exit");
		// No frames run after the click; the click alone must mark the game finished.
		assertTrue(Game.isFinished());
	}
}
