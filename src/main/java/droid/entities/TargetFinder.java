package droid.entities;

import droid.Entity;
import droid.ITargetable;
import droid.Paradroid;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds the targetable entities around a point, nearest first.
 */
public class TargetFinder {

	/** Chooses which targets count */
	public static interface Filter {
		/** @return true if the target counts */
		boolean accepts(ITargetable target);
	}

	private final ArrayList<ITargetable> targets;
	private final ArrayList<float[]> order;

	/** Makes a finder with room for that many targets (it grows if needed). */
	public TargetFinder(int capacity) {
		targets = new ArrayList<ITargetable>(capacity);
		order = new ArrayList<float[]>(capacity);
	}

	/**
	 * @return the active, targetable entities in the area whose centres lie within range pixels of map pixels x, y
	 *         and which the filter accepts, nearest first. The list is reused by the next call.
	 */
	public ArrayList<ITargetable> getTargets(int x, int y, int area, int range, Filter filter) {
		// Copy the entity list, so the indices kept in order keep pointing at the same entities
		// when the targets are read back below.
		ArrayList<Entity> all = new ArrayList<Entity>(Paradroid.getGameState().getEntities());
		order.clear();
		for (int i = 0; i < all.size(); i ++) {
			Entity e = all.get(i);
			if (e instanceof ITargetable && e.isActive() && e.canBeTargeted() && e.getArea() == area) {
				float d = (float) Math.hypot(e.getMapX() + e.getCentreX() - x, e.getMapY() + e.getCentreY() - y);
				if (d <= range && filter.accepts((ITargetable) e)) {
					// Each pair holds the distance and the entity index; the index is held in a
					// float, which is exact for whole numbers only up to 2^24.
					order.add(new float[] {d, i});
				}
			}
		}
		// Collections.sort is stable, so targets at equal distance keep their entity-list order.
		Collections.sort(order, (a, b) -> Float.compare(a[0], b[0]));
		targets.clear();
		for (float[] o : order) {
			targets.add((ITargetable) all.get((int) o[1]));
		}
		// The same list object is returned on every call and is cleared by the next one.
		return targets;
	}
}
