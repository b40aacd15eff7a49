/* Stand-in for the engine's GLBaseTexture, written from the game's calls. */
package com.shavenpuppy.jglib.opengl;

import org.lwjgl.opengl.GL11;

import com.shavenpuppy.jglib.Resource;

/** A GL texture object: create() makes the texture name, then doCreateTexture() fills it. */
public abstract class GLBaseTexture extends Resource {
	private static final long serialVersionUID = 1L;

	/** The texture target, e.g. GL_TEXTURE_2D */
	protected int target = GL11.GL_TEXTURE_2D;

	/** The GL texture name (0 when not created) */
	protected int texture;

	/** Makes a texture resource. */
	public GLBaseTexture() {
	}

	@Override
	protected void doCreate() {
		texture = GL11.glGenTextures();
		doCreateTexture();
	}

	/** Hook: sets up the texture's contents; the texture name is ready in {@code texture}. */
	protected void doCreateTexture() {
	}

	@Override
	protected void doDestroy() {
		if (texture != 0) {
			GL11.glDeleteTextures(texture);
			texture = 0;
		}
	}

	/** Binds the texture to its target. */
	public void bind() {
		GL11.glBindTexture(target, texture);
	}

	/** @return the GL texture name */
	public int getID() {
		return texture;
	}
}
