/*
 * Stand-in for the engine's Game, written from the game's calls. Game controllers are LWJGL's Controllers; the
 * controllers setting names more where a machine has fewer, and those report a centred stick and no buttons.
 */
package net.puppygames.applet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sound.SoundBuffer;
import com.shavenpuppy.jglib.sound.SoundEffect;

import net.puppygames.applet.screens.TitleScreen;

/**
 * The game: a static loop over the open screens with a real LWJGL window, 60 ticks a second. Logical size = window
 * size (system properties game.width/game.height, default 800x600), y up. The subclass supplies the hooks.
 */
public abstract class Game {

	private static Game game;
	private static final int WIDTH = Integer.getInteger("game.width", 800), HEIGHT = Integer.getInteger("game.height", 600);
	private static boolean finished;
	private static final boolean[] KEYS_PRESSED = new boolean[Keyboard.KEYBOARD_SIZE];
	private static final List<Runnable> LATER = new ArrayList<Runnable>();
	private static final StringBuilder TYPED = new StringBuilder();
	/** The number of controllers LWJGL found */
	private static int devices;

	/** Characters the tests type in the next frame */
	static String typedByTest = "";

	/** A key the tests press in the next frame, or 0 */
	static int keyPressedByTest;

	/** Stick x and y that the tests give controllers, by index, in place of the controller's own */
	static final Map<Integer, float[]> sticksByTest = new HashMap<Integer, float[]>();

	/** Hook: the window is open and the resources are loaded. */
	protected void onInit() {
	}

	/** Hook for the title screen's play, rpg, editor and options areas; the base opens "options.screen" for options. */
	public void onTitleClicked(String id) {
		if ("options".equals(id)) {
			((Screen) Resources.get("options.screen")).open();
		}
	}

	/** @return the game */
	public static Game getGame() {
		return game;
	}

	/** Opens the window, loads /resources.xml, runs onInit(), then opens the title screen. */
	public static void init(Game g) {
		game = g;
		finished = false;
		try {
			if (!Display.isCreated()) {
				Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
				Display.setTitle(g.getClass().getSimpleName());
				Display.create();
			}
			defaultScreenInitRender(null);
			try {
				Controllers.create();
				devices = Controllers.getControllerCount();
			} catch (Exception e) {
				System.err.println("No controllers: " + e);
			}
			try (InputStream in = Game.class.getResourceAsStream("/resources.xml")) {
				if (in == null) {
					throw new RuntimeException("No /resources.xml on the classpath");
				}
				Resources.load(in);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Game init failed: " + e, e);
		}
		g.onInit();
		TitleScreen.getInstance().open();
	}

	/** Runs one frame: input, tick and update of the open screens, render, Display.update(), sync to 60 a second. */
	public static void frame() {
		if (Display.isCloseRequested()) {
			finished = true;
		}
		java.util.Arrays.fill(KEYS_PRESSED, false);
		KEYS_PRESSED[keyPressedByTest] = keyPressedByTest != 0;
		keyPressedByTest = 0;
		TYPED.setLength(0);
		TYPED.append(typedByTest);
		typedByTest = "";
		while (Keyboard.next()) {
			int k = Keyboard.getEventKey();
			char ch = Keyboard.getEventCharacter();
			if (Keyboard.getEventKeyState() && ch >= ' ' && ch < 127) {
				TYPED.append(ch);
			}
			if (Keyboard.getEventKeyState() && !Keyboard.isRepeatEvent() && k >= 0 && k < KEYS_PRESSED.length) {
				KEYS_PRESSED[k] = true;
			}
		}
		if (devices > 0) {
			Controllers.poll();
			Controllers.clearEvents();
		}
		while (Mouse.next()) {
			Screen top = Screen.getTopScreen();
			if (top != null) {
				top.onMouse((int) top.physicalXtoLogicalX(Mouse.getEventX()), (int) top.physicalYtoLogicalY(Mouse.getEventY()), Mouse.getEventButton(), Mouse.getEventButtonState());
			}
		}
		List<Runnable> todo;
		synchronized (LATER) {
			todo = new ArrayList<Runnable>(LATER);
			LATER.clear();
		}
		for (Runnable r : todo) {
			r.run();
		}
		for (Screen s : Screen.getOpenScreens()) {
			s.tick();
		}
		Screen.cleanupClosed();
		for (Screen s : Screen.getOpenScreens()) {
			s.update();
		}
		GL11.glClearColor(0, 0, 0, 1);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		for (Screen s : Screen.getOpenScreens()) {
			defaultScreenInitRender(s);
			s.render();
		}
		Display.update();
		Display.sync(60);
	}

	/** @return the printable characters typed this frame */
	public static String getTypedChars() {
		return TYPED.toString();
	}

	/** Runs r on the game thread at the start of the next frame's tick. */
	public static void invokeLater(Runnable r) {
		synchronized (LATER) {
			LATER.add(r);
		}
	}

	/** Asks the loop to end. */
	public static void exit() {
		finished = true;
	}

	/** @return true once exit() was called or the window was closed */
	public static boolean isFinished() {
		return finished;
	}

	/** Closes the open screens and the window and flushes the preferences. */
	public static void shutdown() {
		for (Screen s : Screen.getOpenScreens()) {
			s.close();
		}
		Screen.cleanupClosed();
		try {
			getRoamingPreferences().flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		if (Display.isCreated()) {
			Display.destroy();
		}
	}

	/** init, frames until exit or the window closes, shutdown. */
	public static void play(Game g) {
		init(g);
		try {
			while (!finished) {
				frame();
			}
		} finally {
			shutdown();
		}
	}

	/** Sets up GL for 2D drawing in logical pixels (origin bottom left, y up), blending on, no texture. */
	public static void defaultScreenInitRender(Screen screen) {
		GL11.glViewport(0, 0, getPhysicalWidth(), getPhysicalHeight());
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, WIDTH, 0, HEIGHT, -1000, 1000);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glColor4f(1, 1, 1, 1);
	}

	/** @return the logical width */
	public static int getWidth() {
		return WIDTH;
	}

	/** @return the logical height */
	public static int getHeight() {
		return HEIGHT;
	}

	/** @return the window width in pixels */
	public static int getPhysicalWidth() {
		return Display.isCreated() ? Display.getWidth() : WIDTH;
	}

	/** @return the window height in pixels */
	public static int getPhysicalHeight() {
		return Display.isCreated() ? Display.getHeight() : HEIGHT;
	}

	/** @return physical pixels per logical pixel: 1 */
	public static float getScale() {
		return 1.0f;
	}

	/** @return true if the key went down this frame */
	public static boolean wasKeyPressed(int key) {
		return key >= 0 && key < KEYS_PRESSED.length && KEYS_PRESSED[key];
	}

	/** @return the user's preferences node (system property prefs.node, default "droidassault") */
	public static Preferences getRoamingPreferences() {
		return Preferences.userRoot().node(System.getProperty("prefs.node", "droidassault"));
	}

	/** @return false: Steam is never used */
	public static boolean isUsingSteam() {
		return false;
	}

	/** @return the number of controllers: those LWJGL found, or the system property controllers (0) where larger */
	public static int getControllerCount() {
		return Math.max(devices, Integer.getInteger("controllers", 0));
	}

	/** @return controller index's stick x, -1 (left) to 1 (right); 0 for one that LWJGL did not find */
	public static float getControllerX(int index) {
		float[] s = sticksByTest.get(index);
		return s != null ? s[0] : index < devices ? Controllers.getController(index).getXAxisValue() : 0;
	}

	/** @return controller index's stick y, -1 (up) to 1 (down); 0 for one that LWJGL did not find */
	public static float getControllerY(int index) {
		float[] s = sticksByTest.get(index);
		return s != null ? s[1] : index < devices ? Controllers.getController(index).getYAxisValue() : 0;
	}

	/** @return true if controller index's first button is down; false for one that LWJGL did not find */
	public static boolean isControllerButtonDown(int index) {
		Controller c = index < devices ? Controllers.getController(index) : null;
		return c != null && c.getButtonCount() > 0 && c.isButtonPressed(0);
	}

	/** @return true if controller index exists */
	public static boolean isControllerConfigured(int index) {
		return index < getControllerCount();
	}

	/** Allows or forbids pausing (the stand-in never pauses). */
	public static void setPauseEnabled(boolean enabled) {
	}

	/** @return a silent voice playing buf */
	public static SoundEffect allocateSound(SoundBuffer buf, float gain, float pitch) {
		return allocateSound(buf, gain, pitch, game);
	}

	/** @return a silent voice playing buf for owner */
	public static SoundEffect allocateSound(SoundBuffer buf, float gain, float pitch, Object owner) {
		return SoundEffect.allocate(owner);
	}

	/** @return the effects volume: 1 */
	public static float getSFXVolume() {
		return 1.0f;
	}
}
