/* Stand-in for the engine's ScrollPane, written from the game's calls. */
package net.puppygames.applet.widgets;

import java.util.ArrayList;
import java.util.List;

import com.shavenpuppy.jglib.resources.Feature;

/** A scrolled view of a Table: holds an offset and tells its listeners when it changes. */
public class ScrollPane extends Feature {
	private static final long serialVersionUID = 1L;

	/** Told when the offset changes. */
	public interface ScrollPaneListener {
		/** The pane's offset is now (ox, oy). */
		void onChanged(ScrollPane pane, int ox, int oy);
	}

	private transient List<ScrollPaneListener> listeners = new ArrayList<ScrollPaneListener>();
	private int offsetX, offsetY;

	/** Makes a named pane. */
	public ScrollPane(String name) {
		super(name);
	}

	/** Adds a listener (once). */
	public void addScrollPaneListener(ScrollPaneListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/** Sets the viewed table (the stand-in keeps only the offset). */
	public void setView(Table view) {
	}

	/** Sets the vertical offset, telling the listeners. */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		for (ScrollPaneListener l : new ArrayList<ScrollPaneListener>(listeners)) {
			l.onChanged(this, offsetX, offsetY);
		}
	}

	/** @return the vertical offset in pixels */
	public int getOffsetY() {
		return offsetY;
	}
}
