/* Stand-in for the engine's EventCommand, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

/** Sets the sprite's event to {@code id}, then advances. */
public class EventCommand extends Command {
	private static final long serialVersionUID = 1L;

	/** The event */
	private int id;

	@Override
	public boolean execute(Sprite target) {
		target.setEvent(id);
		target.setSequence(target.getSequence() + 1);
		return true;
	}
}
