/* Stand-in for the engine's SpriteImage, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import com.shavenpuppy.jglib.resources.Feature;

/** A blank placeholder image: a size and a hotspot, no pixels. */
public class SpriteImage extends Feature implements Appearance {
	private static final long serialVersionUID = 1L;

	/** Size in pixels */
	private int width = 16, height = 16;

	/** The hotspot, drawn at the sprite's location */
	private int hotspotX, hotspotY;

	/** Makes a named image. */
	public SpriteImage(String name) {
		super(name);
	}

	/** @return the width */
	public int getWidth() {
		return width;
	}

	/** @return the height */
	public int getHeight() {
		return height;
	}

	/** @return the hotspot x */
	public int getHotspotX() {
		return hotspotX;
	}

	/** @return the hotspot y */
	public int getHotspotY() {
		return hotspotY;
	}

	/** Stops the sprite's animation and shows this image. */
	@Override
	public boolean toSprite(Sprite target) {
		target.setAnimation(null);
		target.setImage(this);
		return true;
	}
}
