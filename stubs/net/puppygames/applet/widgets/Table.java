/* Stand-in for the engine's Table, written from the game's calls. */
package net.puppygames.applet.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.lwjgl.util.ReadableRectangle;

import com.shavenpuppy.jglib.resources.Feature;

/**
 * A table of string rows shown in the owning screen's area of the same {@code id}: rows are laid out top-down from the
 * area's top edge, {@code rowHeight} pixels each (less the scroll pane's offset). Clicking the area selects the row
 * under the mouse, then the screen's onClicked(id) runs.
 */
public class Table extends Feature {
	private static final long serialVersionUID = 1L;

	private String id;
	private int rowHeight = 20;
	private transient ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
	private transient ScrollPane pane;
	private transient int selected = -1;

	/** Makes a named table. */
	public Table(String name) {
		super(name);
	}

	/** @return the id of the screen area it occupies */
	public String getID() {
		return id;
	}

	/** Removes all rows and the selection. */
	public void clearModel() {
		rows.clear();
		selected = -1;
	}

	/** Sets the scroll pane whose offset shifts the rows. */
	public void setScrollPane(ScrollPane pane) {
		this.pane = pane;
	}

	/** Replaces the rows and clears the selection. */
	public void setData(String[][] data) {
		clearModel();
		for (String[] r : data) {
			rows.add(new ArrayList<String>(Arrays.asList(r)));
		}
	}

	/** @return the number of rows */
	public int getRowCount() {
		return rows.size();
	}

	/** Sorts the rows by a column (ignoring case) and clears the selection. */
	public void sortByColumn(final int column, boolean ascending) {
		Comparator<ArrayList<String>> c = new Comparator<ArrayList<String>>() {
			@Override
			public int compare(ArrayList<String> a, ArrayList<String> b) {
				String x = column < a.size() && a.get(column) != null ? a.get(column) : "";
				String y = column < b.size() && b.get(column) != null ? b.get(column) : "";
				return x.compareToIgnoreCase(y);
			}
		};
		rows.sort(ascending ? c : c.reversed());
		selected = -1;
	}

	/** Selects the row at the point (logical pixels, y up) within the table's area bounds. */
	public void select(int x, int y, ReadableRectangle bounds) {
		int fromTop = bounds.getY() + bounds.getHeight() - 1 - y + (pane == null ? 0 : pane.getOffsetY());
		int row = fromTop / rowHeight;
		selected = fromTop >= 0 && row < rows.size() ? row : -1;
	}

	/** @return the selected row, or null */
	public ArrayList<String> getSelectedRow() {
		return selected < 0 ? null : rows.get(selected);
	}
}
