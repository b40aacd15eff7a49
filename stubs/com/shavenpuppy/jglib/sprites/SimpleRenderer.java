/* Stand-in for the engine's SimpleRenderer, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import com.shavenpuppy.jglib.opengl.GLRenderable;

/** Collects GL drawing: state changes, vertices and indexed primitives. */
public interface SimpleRenderer {
	/** Runs the GL state change in order with the drawing. */
	void glRender(GLRenderable renderable);

	/** Draws the given vertex indices as a primitive of the given GL type. */
	void glRender(int glPrimitive, short[] indices);

	/** Emits a vertex. @return its index; consecutive calls give consecutive indices */
	short glVertex2f(float x, float y);

	/** Sets the colour of the vertices that follow. */
	void glColor4f(float r, float g, float b, float a);
}
