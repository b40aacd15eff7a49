package droid.screens;

import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import droid.DroidGameState;
import droid.Paradroid;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.MiniGame;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options screen's controls with two controllers configured.
 */
public class OptionsScreenControllersTest {

	@BeforeClass
	public static void start() {
		// This is set before start so the game begins with two controllers.
		System.setProperty("controllers", "2");
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
		// This is cleared only after the game stops, so later classes see no controllers.
		System.clearProperty("controllers");
	}

	/** Clicks the area, then checks both buttons' texts and the kept settings */
	private static void click(String id, String p1, String p2, int p1Control, int p2Control) {
		Driver.click(id);
		Screen s = Screen.getTopScreen();
		assertEquals(p1, s.getArea("p1_controls_button").getText());
		assertEquals(p2, s.getArea("p2_controls_button").getText());
		Preferences prefs = Game.getRoamingPreferences();
		// A result of -1 means no setting was kept.
		assertEquals(p1Control, prefs.getInt("p1control", -1));
		assertEquals(p2Control, prefs.getInt("p2control", -1));
	}

	/** Opens the options screen from the title screen, with no controls kept yet */
	private static Screen openOptions() {
		// With both keys gone, the screen shows its defaults.
		Game.getRoamingPreferences().remove("p1control");
		Game.getRoamingPreferences().remove("p2control");
		TitleScreen.getInstance().open();
		Driver.click("options");
		return Screen.getTopScreen();
	}

	/** @return true if a game of the editor's map, started as its test button starts it, has two players */
	private static boolean nextGameIsTwoPlayer() {
		TitleScreen.getInstance().open();
		Driver.click("editor");
		Driver.frames(5);
		// The test-map flag covers only this game and is cleared after, so later games are normal
		// ones.
		DroidGameState.setTestMap(true);
		MiniGame.beginNewGame();
		Driver.frames(2);
		DroidGameState.setTestMap(false);
		return Paradroid.getGameState().isTwoPlayer();
	}

	@Test
	public void controlsCycleWithoutSharingAController() {
		Screen s = openOptions();
		assertEquals("MOUSE+KEYS", s.getArea("p1_controls_button").getText());
		assertEquals("CONTROLLER 1", s.getArea("p2_controls_button").getText());
		// Player 1 taking controller 1 moves player 2 to controller 2. Taking controller 2 next
		// leaves player 2 not active, kept as 0.
		click("p1_controls_button", "CONTROLLER 1", "CONTROLLER 2", 1, 2);
		click("p1_controls_button", "CONTROLLER 2", "NOT ACTIVE", 2, 0);
		click("p2_controls_button", "CONTROLLER 2", "CONTROLLER 1", 2, 1);
		// Player 2 taking controller 2 moves player 1 back to mouse and keys, which is kept as 0.
		click("p2_controls_button", "MOUSE+KEYS", "CONTROLLER 2", 0, 2);
		click("p1_controls_button", "CONTROLLER 1", "CONTROLLER 2", 1, 2);

		// Kept: the screen opens again as it was left
		Driver.click("close");
		// The options screen is reopened from the title screen, to show what was kept.
		Driver.click("options");
		s = Screen.getTopScreen();
		assertEquals("CONTROLLER 1", s.getArea("p1_controls_button").getText());
		assertEquals("CONTROLLER 2", s.getArea("p2_controls_button").getText());
	}

	@Test
	public void nextGameHasPlayer2AsTheOptionsShowIt() {
		// Untouched options: player 2 on controller 1
		assertEquals("CONTROLLER 1", openOptions().getArea("p2_controls_button").getText());
		assertTrue(nextGameIsTwoPlayer());

		openOptions();
		// Player 1 stays at -1 because only player 2's button was pressed.
		click("p2_controls_button", "MOUSE+KEYS", "CONTROLLER 2", -1, 2);
		click("p2_controls_button", "MOUSE+KEYS", "NOT ACTIVE", -1, 0);
		assertFalse(nextGameIsTwoPlayer());

		// Player 2 kept on a controller no longer there: not active
		Game.getRoamingPreferences().putInt("p2control", 2);
		// Now only one controller exists, so the kept controller 2 is gone.
		System.setProperty("controllers", "1");
		TitleScreen.getInstance().open();
		Driver.click("options");
		assertEquals("NOT ACTIVE", Screen.getTopScreen().getArea("p2_controls_button").getText());
		assertFalse(nextGameIsTwoPlayer());
		// Two controllers are restored for the rest of the class.
		System.setProperty("controllers", "2");
	}
}
