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

	private final Res.Font font;
	private final ReadableColor startColor, endColor;
	private final int duration, fadeDuration;
	private String text;
	private float vx, vy, ax, ay;
	private int alpha = 255, tick, fadeTick;
	private boolean finished;

	/** Makes a label. */
	public LabelEffect(Res.Font font, String text, ReadableColor startColor, ReadableColor endColor, int duration, int fadeDuration) {
		this.font = font;
		this.text = text;
		this.startColor = startColor;
		this.endColor = endColor;
		this.duration = duration;
		this.fadeDuration = fadeDuration;
	}

	/** Spawns it on the screen; the stand-in draws no glyph sprites, so the allocator is unused. */
	public void spawn(Screen screen, SpriteAllocator allocator) {
		spawn(screen);
	}

	/** @return the font */
	public Res.Font getFont() {
		return font;
	}

	/** @return the text */
	public String getText() {
		return text;
	}

	/** Sets the text. */
	public void setText(String text) {
		this.text = text;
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

	/** Sets the alpha, 0..255. */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** @return the current alpha, 0..255, with the fade applied */
	public int getAlpha() {
		return finished && fadeDuration > 0 ? alpha * Math.max(0, fadeDuration - fadeTick) / fadeDuration : alpha;
	}

	/** @return the colour now: the start colour, or the end colour once the label is finishing */
	public ReadableColor getColor() {
		return finished ? endColor : startColor;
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
