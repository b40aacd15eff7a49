/* Stand-in for the engine's Table, written from the game's calls. */
package net.puppygames.applet.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.lwjgl.util.ReadableRectangle;

import com.shavenpuppy.jglib.resources.Feature;

import net.puppygames.applet.Screen;

/**
 * A table of string rows shown in the owning screen's area of the same {@code id}: rows are laid out top-down from the
 * area's top edge, {@code rowHeight} pixels each (less the scroll pane's offset), in {@code columns} (widths, left to
 * right). Clicking the area selects the row under the mouse, then the screen's onClicked(id) runs.
 */
public class Table extends Feature {
	private static final long serialVersionUID = 1L;

	private String id;
	private int rowHeight = 20;

	/** The widths of the columns drawn, left to right; columns past them are not drawn */
	private int[] columns;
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

	/**
	 * Draws the rows that lie wholly in the table's area bounds, in the current colour: top down, shifted by the scroll
	 * pane's offset, each row's columns left to right in their widths, the selected row outlined.
	 */
	public void render(ReadableRectangle bounds) {
		int top = bounds.getY() + bounds.getHeight() + (pane == null ? 0 : pane.getOffsetY());
		for (int i = 0; i < rows.size(); i ++) {
			int y = top - (i + 1) * rowHeight;
			if (y < bounds.getY() || y + rowHeight > bounds.getY() + bounds.getHeight()) {
				continue;
			}
			if (i == selected) {
				Screen.drawOutline(bounds.getX(), y, bounds.getWidth(), rowHeight);
			}
			ArrayList<String> row = rows.get(i);
			for (int j = 0, x = bounds.getX(); j < columns.length && j < row.size(); x += columns[j ++]) {
				if (row.get(j) != null) {
					Screen.drawText(row.get(j), x, y, columns[j], rowHeight);
				}
			}
		}
	}

	/** @return the selected row, or null */
	public ArrayList<String> getSelectedRow() {
		return selected < 0 ? null : rows.get(selected);
	}
}
