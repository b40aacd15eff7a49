/* Stand-in for the engine's StaticSpriteEngine, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

/** A SpriteEngine made with the engine's tuning arguments, which the stand-in ignores. */
public class StaticSpriteEngine extends SpriteEngine {
	private static final long serialVersionUID = 1L;

	/** Makes an engine; the arguments (e.g. true, 10, true, 1) only tune the original's batching. */
	public StaticSpriteEngine(boolean sort, int layers, boolean dynamic, int sizeHint) {
	}
}
