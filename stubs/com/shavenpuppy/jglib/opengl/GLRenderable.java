/* Stand-in for the engine's GLRenderable, written from the game's calls. */
package com.shavenpuppy.jglib.opengl;

/** A piece of GL code run in order with the other drawing. */
public interface GLRenderable {
	/** Issues the GL calls. */
	void render();
}
