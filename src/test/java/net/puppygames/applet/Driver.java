package net.puppygames.applet;

import java.util.prefs.Preferences;

import org.lwjgl.util.ReadableRectangle;

import droid.Paradroid;

import repository.RepositoryServer;

/**
 * Drives the game from the tests as its main does, and clicks areas through the screens' own mouse handling.
 */
public final class Driver {

	/** The map repository stand-in, when a test started it */
	private static RepositoryServer server;

	private Driver() {
	}

	/** Starts the map repository stand-in on http://localhost/, then the game */
	public static void startWithRepository() {
		server = new RepositoryServer(80);
		server.start();
		start();
	}

	/** Starts the game as main does (window, resources, title screen), with the tests' own preferences */
	public static void start() {
		// This gives a separate preference node, so tests never use the player's own settings. It
		// is set before the game starts.
		System.setProperty("prefs.node", "droidassault-test");
		Game.init(new Paradroid());
	}

	/** Runs n frames */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.frame();
		}
	}

	/** Runs frames until the condition holds, at most max; @return whether it holds */
	public static boolean framesUntil(java.util.function.BooleanSupplier condition, int max) {
		// The condition is checked before each frame, so nothing runs if it already holds. The
		// last check also counts a change made by the final frame.
		for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
			Game.frame();
		}
		return condition.getAsBoolean();
	}

	/** Presses and releases the left button over the middle of the top screen's area, then runs a frame */
	public static void click(String id) {
		Screen s = Screen.getTopScreen();
		ReadableRectangle b = s.getArea(id).getBounds();
		// Integer halves give the centre: bounds of 10, 20 wide give x 20.
		clickAt(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
	}

	/** Presses and releases the left button at a logical point of the top screen, then runs a frame */
	public static void clickAt(int x, int y) {
		Screen s = Screen.getTopScreen();
		// Button 0 is the left button. The press and the release reach the screen before a frame
		// runs.
		s.onMouse(x, y, 0, true);
		s.onMouse(x, y, 0, false);
		frames(1);
	}

	/** Types the text as keys would in one frame, then runs the frame */
	public static void type(String text) {
		// The text is set just before the one frame that should take it.
		Game.typedByTest = text;
		frames(1);
	}

	/** Presses the key as the keyboard would in one frame, then runs the frame */
	public static void press(int key) {
		Game.keyPressedByTest = key;
		frames(1);
	}

	/** Holds controller index's stick at x, y (-1 to 1, y down) from the next frame on */
	public static void stick(int index, float x, float y) {
		// The map entry stays until put is called again for that index.
		Game.sticksByTest.put(index, new float[] {x, y});
	}

	/** Closes the game (and the repository stand-in) and removes the tests' preferences */
	public static void stop() {
		Game.shutdown();
		// Only startWithRepository sets the server.
		if (server != null) {
			server.stop();
			server = null;
		}
		try {
			Preferences p = Game.getRoamingPreferences();
			// This removes the tests' node, then flushes. An exception means the node is already
			// gone.
			p.removeNode();
			p.flush();
		} catch (Exception e) {
			// Nothing left to remove
		}
	}
}
