/* Stand-in for the engine's LabelEffect, written from the game's calls. */
package net.puppygames.applet.effects;

import org.lwjgl.util.ReadableColor;

import com.shavenpuppy.jglib.sprites.SpriteAllocator;

import net.puppygames.applet.Res;
import net.puppygames.applet.Screen;

/**
 * A text label that lives duration ticks (0: until finish()), then fades over fadeDuration ticks and removes itself,
 * moving by its velocity and acceleration. The stand-in has no fonts, so it keeps its state but draws nothing.
 */
public class LabelEffect extends Effect {
	private static final long serialVersionUID = 1L;

	private final int duration, fadeDuration;
	private float vx, vy, ax, ay;
	private int tick, fadeTick;
	private boolean finished;

	/** Makes a label. */
	public LabelEffect(Res.Font font, String text, ReadableColor startColor, ReadableColor endColor, int duration, int fadeDuration) {
		this.duration = duration;
		this.fadeDuration = fadeDuration;
	}

	/** Spawns it on the screen; the stand-in draws no glyph sprites, so the allocator is unused. */
	public void spawn(Screen screen, SpriteAllocator allocator) {
		spawn(screen);
	}

	/** Sets the text (nothing is drawn). */
	public void setText(String text) {
	}

	/** Sets the velocity in pixels a tick. */
	public void setVelocity(float vx, float vy) {
		this.vx = vx;
		this.vy = vy;
	}

	/** Sets the acceleration in pixels a tick squared. */
	public void setAcceleration(float ax, float ay) {
		this.ax = ax;
		this.ay = ay;
	}

	/** Sets the alpha, 0..255 (nothing is drawn). */
	public void setAlpha(int alpha) {
	}

	/** Starts the fade out. */
	public void finish() {
		finished = true;
	}

	/** @return true once finish() was called or the duration has passed */
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void tick() {
		setLocation(getX() + vx, getY() + vy);
		vx += ax;
		vy += ay;
		if (!finished && duration > 0 && ++ tick >= duration) {
			finished = true;
		}
		if (finished && ++ fadeTick >= fadeDuration) {
			remove();
		}
	}

	@Override
	protected void render() {
	}
}
