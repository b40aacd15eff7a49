package droid;

/**
 * The Interface MapListener is notified whenever a location of the map changes.
 */
public interface MapListener {

    /**
     * Indicates that a change has just taken place in some layer on the specified square.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     */
    void onChanged(int x, int y);
}
