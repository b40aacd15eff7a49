package droid;

/**
 * This interface defines methods that may process the game map.
 */
public interface MapProcessor {

    /**
     * This method is called when the game's entities are being spawned.
     *
     * @param feature
     *            the feature
     * @param x
     *            the x
     * @param y
     *            the y
     * @param z
     *            the z
     * @param ghost
     *            the ghost flag
     * @return the spawned entity
     */
    public abstract Entity spawnEntity(final EntitySpawningFeature feature, final int x, final int y, final int z,
            final boolean ghost);

}
