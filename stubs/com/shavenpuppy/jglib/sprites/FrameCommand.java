/* Stand-in for the engine's FrameCommand, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

/** Shows the image named by {@code image} for {@code duration} ticks, then advances. */
public class FrameCommand extends Command {
	private static final long serialVersionUID = 1L;

	/** The image's resource name */
	private String image;

	/** Ticks to show it */
	private int duration;

	/** The image */
	private transient SpriteImage imageResource;

	@Override
	public boolean execute(Sprite target) {
		int t = target.getTick();
		if (t == 0) {
			target.setImage(imageResource);
		}
		if (t < duration) {
			target.setTick(t + 1);
			return false;
		}
		target.setSequence(target.getSequence() + 1);
		return true;
	}
}
