/* Stand-in for the engine's Sprite, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import java.io.Serializable;
import java.util.List;

import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.vector.Vector2f;

/** A drawable handed out by a SpriteEngine: position, look and a running animation. */
public class Sprite implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Most commands run for one sprite in one tick (stops loops with no waiting command) */
	private static final int MAX_STEPS = 1000;

	/** The owner given at allocation */
	private final Serializable owner;

	/** Still allocated? */
	private boolean allocated = true;

	/** Location, offset and y-sort offset */
	private float x, y, offsetX, offsetY, ySortOffset;

	/** Scales in 16.16 fixed point (65536 = 1) */
	private int scale = 65536, xScale = 65536, yScale = 65536;

	/** Alpha 0..255, layer, sub-layer, angle (65536 a turn) */
	private int alpha = 255, layer, subLayer, angle;

	/** The colour */
	private ReadableColor color = ReadableColor.WHITE;

	/** Visibility */
	private boolean visible = true;

	/** The image shown */
	private SpriteImage image;

	/** The running animation, its command index, and ticks spent in the current command */
	private Animation animation;
	private int sequence, tick;

	/** Makes an allocated sprite; only SpriteEngine makes them. */
	Sprite(Serializable owner) {
		this.owner = owner;
	}

	/** Runs the animation's commands until one waits. */
	void tick() {
		for (int steps = 0; allocated && animation != null && steps < MAX_STEPS; steps ++) {
			List<Command> commands = animation.getCommands();
			if (sequence >= commands.size() || !commands.get(sequence).execute(this)) {
				return;
			}
		}
	}

	/** Frees the sprite; its engine drops it. */
	public void deallocate() {
		allocated = false;
	}

	/** @return true until deallocate() */
	public boolean isAllocated() {
		return allocated;
	}

	/** @return the owner given at allocation */
	public Serializable getOwner() {
		return owner;
	}

	/** Sets the location. */
	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** @return the location in dest, or in a new vector if dest is null */
	public Vector2f getLocation(Vector2f dest) {
		if (dest == null) {
			dest = new Vector2f();
		}
		dest.set(x, y);
		return dest;
	}

	/** @return the x location */
	public float getX() {
		return x;
	}

	/** @return the y location */
	public float getY() {
		return y;
	}

	/** Sets the drawing offset from the location. */
	public void setOffset(float ox, float oy) {
		offsetX = ox;
		offsetY = oy;
	}

	/** @return the x offset */
	public float getOffsetX() {
		return offsetX;
	}

	/** @return the y offset */
	public float getOffsetY() {
		return offsetY;
	}

	/** Sets the amount subtracted from y when sorting. */
	public void setYSortOffset(float ySortOffset) {
		this.ySortOffset = ySortOffset;
	}

	/** @return the y-sort offset */
	public float getYSortOffset() {
		return ySortOffset;
	}

	/** Sets the overall scale (16.16 fixed point). */
	public void setScale(int fpScale) {
		scale = fpScale;
	}

	/** Sets the x and y scales (16.16 fixed point). */
	public void setScale(int fpXScale, int fpYScale) {
		xScale = fpXScale;
		yScale = fpYScale;
	}

	/** @return the overall scale */
	public int getScale() {
		return scale;
	}

	/** @return the x scale */
	public int getXScale() {
		return xScale;
	}

	/** @return the y scale */
	public int getYScale() {
		return yScale;
	}

	/** Sets the alpha, 0..255. */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** @return the alpha, 0..255 */
	public int getAlpha() {
		return alpha;
	}

	/** Sets the colour. */
	public void setColors(ReadableColor color) {
		this.color = color;
	}

	/** @return the colour */
	public ReadableColor getColors() {
		return color;
	}

	/** Sets the layer. */
	public void setLayer(int layer) {
		this.layer = layer;
	}

	/** @return the layer */
	public int getLayer() {
		return layer;
	}

	/** Sets the sub-layer, the order within a layer. */
	public void setSubLayer(int subLayer) {
		this.subLayer = subLayer;
	}

	/** @return the sub-layer */
	public int getSubLayer() {
		return subLayer;
	}

	/** Shows or hides the sprite. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** @return visibility */
	public boolean isVisible() {
		return visible;
	}

	/** Sets the angle (65536 a turn; any int). */
	public void setAngle(int angle) {
		this.angle = angle & 0xFFFF;
	}

	/** @return the angle, 0..65535 */
	public int getAngle() {
		return angle;
	}

	/** Applies an image or animation (null clears both). */
	public void setAppearance(Appearance appearance) {
		if (appearance == null) {
			setAnimation(null);
			setImage(null);
		} else {
			appearance.toSprite(this);
		}
	}

	/** Sets the image. */
	public void setImage(SpriteImage image) {
		this.image = image;
	}

	/** @return the image, or null */
	public SpriteImage getImage() {
		return image;
	}

	/** Starts the animation from its first command, unless it is already running. */
	public void setAnimation(Animation animation) {
		if (this.animation != animation) {
			this.animation = animation;
			sequence = 0;
			tick = 0;
		}
	}

	/** @return the animation, or null */
	public Animation getAnimation() {
		return animation;
	}

	/** @return the index of the current command */
	public int getSequence() {
		return sequence;
	}

	/** Moves to the given command. */
	public void setSequence(int sequence) {
		this.sequence = sequence;
		tick = 0;
	}

	/** @return the ticks spent in the current command */
	int getTick() {
		return tick;
	}

	/** Sets the ticks spent in the current command. */
	void setTick(int tick) {
		this.tick = tick;
	}

	/** @return the last event the animation set: 0, as no stand-in command sets one */
	public int getEvent() {
		return 0;
	}
}
