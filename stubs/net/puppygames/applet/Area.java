/* Stand-in for the engine's Area, written from the game's calls. */
package net.puppygames.applet;

import org.lwjgl.util.ReadableRectangle;
import org.lwjgl.util.Rectangle;

import com.shavenpuppy.jglib.resources.Feature;

/** A rectangular, clickable region of a screen, loaded from an {@code <area>} element (bounds in logical pixels, y up). */
public class Area extends Feature {
	private static final long serialVersionUID = 1L;

	private String id, group, text;
	private int x, y, w, h, layer;
	private boolean visible = true, enabled = true;

	/** Makes an area for the loader. */
	public Area() {
	}

	/** Makes an empty, invisible area with the given id. */
	Area(String id) {
		this.id = id;
		visible = false;
	}

	/** @return the id */
	public String getID() {
		return id;
	}

	/** @return the group, or null */
	public String getGroup() {
		return group;
	}

	/** @return the text */
	public String getText() {
		return text;
	}

	/** Re-initialises the area before its owner refreshes it (the stand-in keeps no other state). */
	public void init() {
	}

	/** Sets the text. */
	public void setText(String text) {
		this.text = text;
	}

	/** Enables or disables clicks. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** @return true if clicks are accepted */
	public boolean isEnabled() {
		return enabled;
	}

	/** @return true if visible */
	public boolean isVisible() {
		return visible;
	}

	/** Shows or hides the area. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** @return a copy of the bounds */
	public ReadableRectangle getBounds() {
		return new Rectangle(x, y, w, h);
	}

	/** Sets the bounds. */
	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** @return true if the point lies inside the bounds */
	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** @return the layer */
	public int getLayer() {
		return layer;
	}
}
