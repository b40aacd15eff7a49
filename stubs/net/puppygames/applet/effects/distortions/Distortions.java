/* Stand-in for the engine's Distortions, written from the game's calls. */
package net.puppygames.applet.effects.distortions;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GLContext;

/** Screen distortion effects: on by the system property {@code distortions} (default true); they draw nothing here. */
public final class Distortions {

	/** @return true unless the system property distortions is "false" */
	public static boolean isFancyPantsEffectsEnabled() {
		return !"false".equals(System.getProperty("distortions"));
	}

	/** @return true if the current GL context has GL 2.0 and framebuffer objects */
	public static boolean isSupported() {
		if (!Display.isCreated()) {
			return false;
		}
		ContextCapabilities caps = GLContext.getCapabilities();
		return caps.OpenGL20 && (caps.GL_ARB_framebuffer_object || caps.OpenGL30);
	}

	/** @return isSupported() (the context does not change while the game runs) */
	public static boolean isCurrentlySupported() {
		return isSupported();
	}

	/** Adds a distortion at (x, y) of size w by h (the stand-in draws none). */
	public static void addDistortion(float x, float y, float w, float h, float strength) {
	}
}
