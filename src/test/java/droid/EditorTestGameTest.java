/*
 * Saves a new map to the repository and starts the editor's test game on a selection, then checks
 * the player's tile. It then moves the player and ends the game. Finally it checks that the editor
 * is back on top, out of test mode and scrolled to the player.
 */
package droid;

import static droid.PlayerMapsTest.*;
import static org.junit.Assert.*;

import droid.editor.EditorScreen;
import droid.entities.Player;
import droid.screens.GameScreen;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.util.Rectangle;

/**
 * The editor's test game starts at the editor's selection and, when it ends, reopens the editor (its map reloaded
 * from the repository) at the player's position.
 */
public class EditorTestGameTest {

	@BeforeClass
	public static void start() {
		Driver.startWithRepository();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	@Test
	public void testGameStartsAtTheSelectionAndReturnsToTheEditor() {
		EditorScreen e = EditorScreen.getInstance();
		Driver.click("editor");
		await(() -> e.getMap() != null);
		if (Screen.getTopScreen() != e) {
			Driver.click("ok"); // no untitled.map to open first
		}
		clickAndList("id_saveas");
		Driver.type("Test Game");
		Driver.click("create");
		// Waits for the create to finish before the test game starts.
		await(() -> Repository.getLastStatus() != Repository.STATUS_IN_PROGRESS);
		e.setSelectionArea(new Rectangle(20, 30, 2, 2));
		Driver.click("id_testmap");
		Driver.frames(2);
		assertSame(GameScreen.getInstance(), Screen.getTopScreen());
		assertTrue(DroidGameState.isTest());
		DroidGameState gs = Paradroid.getGameState();
		Player p = gs.getPlayer(1);
		// A 2 by 2 selection at 20, 30 puts the player at tile 21, 31.
		assertEquals(21, p.getTileX());
		assertEquals(31, p.getTileY());
		p.setLocation(1000, 1200);
		gs.endGame();
		await(() -> e.getMap() != null && Screen.getTopScreen() == e);
		assertFalse(DroidGameState.isTest());
		// The editor view is placed so that the player's pixel position, 1000, 1200, sits at the
		// window centre.
		assertEquals(1000 - Game.getWidth() / 2, e.getPosX());
		assertEquals(1200 - Game.getHeight() / 2, e.getPosY());
	}
}
