/* Stand-in for the engine's ColorUtil, written from the game's calls. */
package com.shavenpuppy.jglib.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.ReadableColor;

import com.shavenpuppy.jglib.sprites.SimpleRenderer;

/** GL colour helpers. */
public final class ColorUtil {

	private ColorUtil() {
	}

	/** Queues a GL colour change on the renderer, for the vertices that follow. */
	public static void setGLColor(ReadableColor color, SimpleRenderer renderer) {
		final byte r = color.getRedByte(), g = color.getGreenByte(), b = color.getBlueByte(), a = color.getAlphaByte();
		renderer.glRender(new GLRenderable() {
			@Override
			public void render() {
				GL11.glColor4ub(r, g, b, a);
			}
		});
	}
}
