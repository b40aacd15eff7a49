package droid;

import droid.editor.EditorScreen;
import droid.screens.RPGLevelScreen;

import net.puppygames.applet.Game;
import net.puppygames.applet.MiniGame;

/**
 * Droid Assault: the game class and its entry point.
 */
public class Paradroid extends MiniGame {

	/** Distance (map pixels) at which sounds fade out */
	private static final float HEARING_DISTANCE = 640, LOUD_HEARING_DISTANCE = 1280;

	/**
	 * Null until onInit; gain() reads it with no null check.
	 */
	private static DroidGameState gameState;

	/** The current map: a file name, or a cloud map's title */
	private static String currentMap = "untitled.map";

	/** Starts the game */
	public static void main(String[] args) {
		Game.play(new Paradroid());
	}

	@Override
	protected void onInit() {
		gameState = new DroidGameState();
	}

	/** Starts the arcade game, or a test of the editor's map */
	@Override
	protected void onBeginNewGame() {
		// A test keeps the game mode already set.
		if (!DroidGameState.isTest()) {
			DroidGameState.setGameMode(GameMode.ARCADE);
		}
		gameState.doInit(0);
	}

	/** Joins the title screen's buttons */
	@Override
	public void onTitleClicked(String id) {
		if ("rpg".equals(id)) {
			RPGLevelScreen.show();
		} else if ("editor".equals(id)) {
			EditorScreen.openEditor(null);
		} else {
			super.onTitleClicked(id);
		}
	}

	/** @return the game state; null before the game starts */
	public static DroidGameState getGameState() {
		return gameState;
	}

	/** @return the gain of a sound at the map position, falling off with distance from the nearest player */
	public static float calcGain(int mapX, int mapY) {
		return gain(mapX, mapY, HEARING_DISTANCE);
	}

	/** @return the gain of a loud sound at the map position */
	public static float calcLoudGain(int mapX, int mapY) {
		return gain(mapX, mapY, LOUD_HEARING_DISTANCE);
	}

	private static float gain(int mapX, int mapY, float range) {
		float d = Float.MAX_VALUE;
		// Players are numbered 1 and 2.
		for (int n = 1; n <= 2; n++) {
			droid.entities.Player p = gameState.getPlayer(n);
			if (p != null && !p.isDead()) {
				d = Math.min(d, p.getDistanceTo(mapX, mapY));
			}
		}
		// No living player gives silence. Otherwise the gain falls off linearly to the nearest
		// one: 320 pixels away at range 640 gives 0.5, and 640 or more gives 0.
		return d == Float.MAX_VALUE ? 0 : Math.max(0, 1 - d / range);
	}

	/** Sets the current map name */
	public static void setCurrentMap(String name) {
		// Null restores the default, so getCurrentMap never returns null.
		currentMap = name == null ? "untitled.map" : name;
	}

	/** @return the current map name, never null */
	public static String getCurrentMap() {
		return currentMap;
	}

	/** Turns auto-aim on or off (kept in the preferences) */
	public static void setEnableAutoAim(boolean enable) {
		Game.getRoamingPreferences().putBoolean("autoaim", enable);
	}

	/** @return true if auto-aim is on */
	public static boolean isAutoAimEnabled() {
		// Auto-aim is on until it is first turned off.
		return Game.getRoamingPreferences().getBoolean("autoaim", true);
	}
}
