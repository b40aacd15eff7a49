/* Stand-in for the engine's SpriteAllocator, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import java.io.Serializable;

/** Something that hands out sprites. */
public interface SpriteAllocator {
	/** @return a new visible sprite owned by owner */
	Sprite allocateSprite(Serializable owner);
}
