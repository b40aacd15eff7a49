/* Stand-in for the engine's Effect, written from the game's calls. */
package net.puppygames.applet.effects;

import org.lwjgl.util.ReadablePoint;

import net.puppygames.applet.TickableObject;

/** A TickableObject at a location, drawn displaced by an offset point that is kept by reference (default none). */
public abstract class Effect extends TickableObject {
	private static final long serialVersionUID = 1L;

	private float x, y;
	private transient ReadablePoint offset;

	/** Sets the location (map coordinates for emitters). */
	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** @return the x location */
	public float getX() {
		return x;
	}

	/** @return the y location */
	public float getY() {
		return y;
	}

	/** Sets the offset point (kept by reference; null for none). */
	public void setOffset(ReadablePoint offset) {
		this.offset = offset;
	}

	/** @return the offset point, or null */
	public ReadablePoint getOffset() {
		return offset;
	}

	/** @return the x location plus the current offset */
	public float getScreenX() {
		return offset == null ? x : x + offset.getX();
	}

	/** @return the y location plus the current offset */
	public float getScreenY() {
		return offset == null ? y : y + offset.getY();
	}
}
