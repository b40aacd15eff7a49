package droid;

import droid.features.Tile;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.lwjgl.util.ReadablePoint;

/**
 * Extra per-tile data: an action and the teleports that lead to this tile.
 * Instances are immutable; modifying methods return a new object.
 */
public final class ExtendedInfo implements Serializable {

    /*
     * ========================================================================
     * Constants
     * ========================================================================
     */
    private static final long serialVersionUID = 1L;

    /**
     * the action associated with this tile (e.g. launch, teleport)
     */
    private final Action action;

    /**
     * list of points that teleport to this tile
     */
    private final java.util.List<ReadablePoint> teleports;

    /**
     * Creates an empty ExtendedInfo.
     */
    public ExtendedInfo() {
        // Both fields null makes isEmpty true; the modifying methods build new objects from this
        // one instead of changing it.
        action = null;
        teleports = null;
    }

    /**
     * Creates an ExtendedInfo with the given action and teleports.
     *
     * @param action
     *            the action
     * @param teleports
     *            the teleports; an empty list is stored as null
     */
    public ExtendedInfo(Action action, List<ReadablePoint> teleports) {
        this.action = action;
        // An empty list is stored as null, so "no teleports" has a single form and isEmpty only
        // needs to test for null.
        if (teleports == null || teleports.size() == 0) {
            this.teleports = null;
        } else {
            // 'Unmodifiable' is important! This list is only to be set by
            // other Actions, Actions should not change this list directly
            this.teleports = Collections.unmodifiableList(teleports);
        }
    }

    /**
     * Returns the currently visible tiles. Always returns null.
     *
     * @param dest
     *            ignored
     * @return null
     */
    public Tile[] getVisibleTiles(Tile[] dest) {
        return null;
    }

    /**
     * Returns whether the object has no data.
     *
     * @return true, if is empty
     */
    public boolean isEmpty() {
        // This is correct only because the constructor never stores an empty teleport list.
        if (action == null && teleports == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new object, translated by the specified dx, dy pixels.
     *
     * @param dx
     *            the dx
     * @param dy
     *            the dy
     * @return the extended info
     */
    public ExtendedInfo translate(int dx, int dy) {
        // the teleports are not copied; the action is kept
        return new ExtendedInfo(action, null);
    }

    /**
     * Called when the extended info is pasted into the specified map.
     *
     * @param map
     *            the map
     * @param x
     *            the x
     * @param y
     *            the y
     */
    public void onPaste(GameMap map, int x, int y) {
    }

    /**
     * Set a new action on this tile, and return a new ExtendedInfo.
     *
     * @param newAction
     *            the new action
     * @return the extended info
     */
    public ExtendedInfo setAction(Action newAction) {
        // The new object shares this teleport list; the list is unmodifiable, so neither object
        // can change it for the other.
        return new ExtendedInfo(newAction, teleports);
    }

    /**
     * Add a new teleport location for this action.
     *
     * @param p
     *            The teleport source.
     * @return the extended info
     */
    public ExtendedInfo addTeleport(ReadablePoint p) {
        // The fresh list goes straight to the constructor, which wraps it without copying; no
        // other reference to it is kept.
        if (teleports == null) {
            LinkedList<ReadablePoint> t = new LinkedList<>();
            t.add(p);
            return new ExtendedInfo(action, t);
        }

        if (teleports.contains(p)) {
            // A duplicate returns the same instance, so GameMap.setExtendedInfo sees no change and
            // records no undo step.
            return this;
        }

        LinkedList<ReadablePoint> t = new LinkedList<>(teleports);
        t.add(p);
        return new ExtendedInfo(action, t);
    }

    /**
     * Removes teleport.
     *
     * @param p
     *            the teleport source
     * @return the extended info
     */
    public ExtendedInfo removeTeleport(ReadablePoint p) {
        if (teleports == null) {
            return this;
        }

        // The stored list is unmodifiable, so changes go to a copy. Removing a point that is not
        // present still gives a new, equal object.
        LinkedList<ReadablePoint> t = new LinkedList<>(teleports);
        t.remove(p);
        if (t.size() == 0) {
            // The constructor would also turn an empty list into null.
            t = null;
        }

        return new ExtendedInfo(action, t);
    }


    /**
     * Gets the teleports.
     *
     * @return the teleports
     */
    public List<ReadablePoint> getTeleports() {
        return teleports;
    }

    /**
     * Get the action for this tile.
     *
     * @return out action
     */
    public Action getAction() {
        return action;
    }



}
