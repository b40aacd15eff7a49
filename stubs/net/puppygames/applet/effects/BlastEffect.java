/* Stand-in for the engine's BlastEffect, written from the game's calls. */
package net.puppygames.applet.effects;

import org.lwjgl.opengl.GL11;

import com.shavenpuppy.jglib.sprites.SpriteImage;

/**
 * A blast ring at a location that expands from radius 0 to maxRadius over expandDuration ticks, then fades over
 * fadeDuration ticks and removes itself. Drawn as a flat ring of the given width; the texture is not used.
 */
public class BlastEffect extends Effect {
	private static final long serialVersionUID = 1L;

	private final int expandDuration, fadeDuration;
	private final float maxRadius, width;
	private boolean fadeWhenExpanding;
	private int tick;

	/** Makes a blast at (x, y). */
	public BlastEffect(float x, float y, int expandDuration, int fadeDuration, float maxRadius, float width, SpriteImage texture) {
		setLocation(x, y);
		this.expandDuration = Math.max(1, expandDuration);
		this.fadeDuration = fadeDuration;
		this.maxRadius = maxRadius;
		this.width = width;
	}

	/** Fades already while it expands. */
	public void setFadeWhenExpanding(boolean fadeWhenExpanding) {
		this.fadeWhenExpanding = fadeWhenExpanding;
	}

	/** @return the expansion, 0..1 */
	public float getRatio() {
		return Math.min(1.0f, (float) tick / expandDuration);
	}

	/** @return the current radius */
	public float getRadius() {
		return maxRadius * getRatio();
	}

	@Override
	public void tick() {
		if (++ tick >= expandDuration + fadeDuration) {
			remove();
		}
	}

	@Override
	protected void render() {
		if (!isVisible()) {
			return;
		}
		float fade = tick <= expandDuration ? (fadeWhenExpanding ? 1.0f - 0.5f * getRatio() : 1.0f) : (float) (expandDuration + fadeDuration - tick) / Math.max(1, fadeDuration) * (fadeWhenExpanding ? 0.5f : 1.0f);
		float r0 = getRadius(), r1 = Math.max(0, r0 - width), cx = getScreenX(), cy = getScreenY();
		GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
		for (int i = 0; i <= 32; i ++) {
			double a = Math.PI * 2 * i / 32;
			float c = (float) Math.cos(a), s = (float) Math.sin(a);
			GL11.glColor4f(1, 1, 1, 0.5f * fade);
			GL11.glVertex2f(cx + c * r0, cy + s * r0);
			GL11.glColor4f(1, 1, 1, 0);
			GL11.glVertex2f(cx + c * r1, cy + s * r1);
		}
		GL11.glEnd();
	}
}
