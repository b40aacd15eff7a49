/* Stand-in for the engine's Command, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import com.shavenpuppy.jglib.resources.Feature;

/** One step of an Animation. */
public abstract class Command extends Feature {
	private static final long serialVersionUID = 1L;

	/** Makes a command. */
	public Command() {
	}

	/**
	 * Runs the step on the sprite.
	 * @return true when done (having advanced the sprite's sequence itself), false to wait and run again next tick
	 */
	public abstract boolean execute(Sprite target);
}
