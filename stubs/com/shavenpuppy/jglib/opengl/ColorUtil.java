/* Stand-in for the engine's ColorUtil, written from the game's calls. */
package com.shavenpuppy.jglib.opengl;

import org.lwjgl.util.ReadableColor;

import com.shavenpuppy.jglib.sprites.SimpleRenderer;

/** GL colour helpers. */
public final class ColorUtil {

	/** Sets the colour of the renderer's vertices that follow. */
	public static void setGLColor(ReadableColor color, SimpleRenderer renderer) {
		renderer.glColor4f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, color.getAlpha() / 255f);
	}
}
