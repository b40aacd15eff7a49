/* Stand-in for the engine's Appearance, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

/** Something a sprite can look like: an image or an animation. */
public interface Appearance {
	/** Applies this appearance to the sprite. @return true if it was applied */
	boolean toSprite(Sprite target);
}
