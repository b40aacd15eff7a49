/* Stand-in for the engine's RenderCapture, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;

/** Renders into an offscreen framebuffer with a colour texture, and blits textures back with a full-screen quad. */
public class RenderCapture {

	/** The framebuffer bound before startCapture(), rebound by finishCapture() */
	public int fbo_id_restore;

	/** The colour texture rendered into */
	public int fbo_tex_id;

	/** The framebuffer object (0 before setup) */
	private int fboId;

	/** Its size */
	private int width, height;

	/** Makes a capture; setup() gives it its framebuffer. */
	public RenderCapture() {
	}

	/** (Re)creates the framebuffer and its RGBA colour texture at the given size; nothing happens if the size is unchanged. */
	public void setup(int width, int height) {
		if (fboId != 0 && width == this.width && height == this.height) {
			return;
		}
		if (fboId != 0) {
			ARBFramebufferObject.glDeleteFramebuffers(fboId);
			GL11.glDeleteTextures(fbo_tex_id);
		}
		this.width = width;
		this.height = height;
		int oldTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		fbo_tex_id = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, fbo_tex_id);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTex);
		int oldFbo = GL11.glGetInteger(ARBFramebufferObject.GL_FRAMEBUFFER_BINDING);
		fboId = ARBFramebufferObject.glGenFramebuffers();
		ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, fboId);
		ARBFramebufferObject.glFramebufferTexture2D(ARBFramebufferObject.GL_FRAMEBUFFER, ARBFramebufferObject.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, fbo_tex_id, 0);
		int status = ARBFramebufferObject.glCheckFramebufferStatus(ARBFramebufferObject.GL_FRAMEBUFFER);
		ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, oldFbo);
		if (status != ARBFramebufferObject.GL_FRAMEBUFFER_COMPLETE) {
			throw new RuntimeException("Framebuffer " + width + "x" + height + " incomplete: status 0x" + Integer.toHexString(status));
		}
	}

	/** Redirects rendering into the capture (viewport = its size) and clears it with the current clear colour. */
	public void startCapture() {
		fbo_id_restore = GL11.glGetInteger(ARBFramebufferObject.GL_FRAMEBUFFER_BINDING);
		ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, fboId);
		GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT);
		GL11.glViewport(0, 0, width, height);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
	}

	/** Rebinds the framebuffer that was bound before startCapture(). */
	public void finishCapture() {
		GL11.glPopAttrib();
		ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, fbo_id_restore);
	}

	/** Sets identity matrices (normalised device coordinates) and disables depth test and blending for blits. */
	public void startBlit() {
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
	}

	/** Draws a full-screen quad with texture coordinates 0..1, using whatever textures and shader are bound. */
	public void renderBlitQuad() {
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.0f, 0.0f);
		GL11.glVertex2f(-1.0f, -1.0f);
		GL11.glTexCoord2f(1.0f, 0.0f);
		GL11.glVertex2f(1.0f, -1.0f);
		GL11.glTexCoord2f(1.0f, 1.0f);
		GL11.glVertex2f(1.0f, 1.0f);
		GL11.glTexCoord2f(0.0f, 1.0f);
		GL11.glVertex2f(-1.0f, 1.0f);
		GL11.glEnd();
	}

	/** Restores the matrices and state saved by startBlit(). */
	public void finishBlit() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glPopAttrib();
	}
}
