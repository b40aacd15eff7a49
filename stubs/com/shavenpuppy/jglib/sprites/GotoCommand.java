/* Stand-in for the engine's GotoCommand, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

/** Jumps to command {@code seq} (e.g. 0 to loop). */
public class GotoCommand extends Command {
	private static final long serialVersionUID = 1L;

	/** The sequence number to go to */
	private int seq;

	@Override
	public boolean execute(Sprite target) {
		target.setSequence(seq);
		return true;
	}
}
