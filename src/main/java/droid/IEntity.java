package droid;

/**
 * The Interface IEntity. This interface represents an entity in 'mapspace'. There are no 'setter' methods so it is not possible to
 * modify the entity via this interface
 */
public interface IEntity {

    /**
     * Get this entity's tile X.
     *
     * @return the tile x
     */
    public abstract int getTileX();

    /**
     * Get this entity's tile Y.
     *
     * @return the tile y
     */
    public abstract int getTileY();

    /**
     * Get this entity's X screen position.
     *
     * @return the screen x
     */
    public abstract int getScreenX();

    /**
     * Get the entity's Y screen position.
     *
     * @return the screen y
     */
    public abstract int getScreenY();

    /**
     * Get this entity's actual map X.
     *
     * @return the map x
     */
    public abstract int getMapX();

    /**
     * Get this entity's actual map Y.
     *
     * @return the map y
     */
    public abstract int getMapY();

    /**
     * Get the width of the entity.
     *
     * @return the width
     */
    public abstract int getWidth();

    /**
     * Get the height of the entity.
     *
     * @return the height
     */
    public abstract int getHeight();

    /**
     * Get the centre of the entity in the X-axis.
     *
     * @return the centre x
     */
    public abstract int getCentreX();

    /**
     * Get the centre of the entity in the Y-axis.
     *
     * @return the centre y
     */
    public abstract int getCentreY();

    /**
     * Check whether an entity is 'solid'.
     *
     * @return whether this entity is solid
     */
    public abstract boolean isSolid();

    /**
     * Determine whether this entity can see another entity.
     *
     * @param entity
     *            the other entity
     * @return whether this entity can see the other one
     */
    public abstract boolean canSee(IEntity entity);

    /**
     * Determine whether the entity is capable of seeing map X, map Y.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @return whether 'map X, map Y' is in the entity's lineofsight
     */
    public abstract boolean canSee(int x, int y);

    /**
     * Determine whether or not this entity is considered 'ACTIVE'.
     *
     * @return whether the entity is 'active'
     */
    public abstract boolean isActive();

    /**
     * Checks whether the object is visible.
     *
     * @return true, if the object will render
     */
    public abstract boolean isVisible();

    /**
     * Is this object flashing?
     *
     * @return whether the object is flashing
     */
    public abstract boolean isFlashing();

    /**
     * Get the heading.
     *
     * @return the heading
     */
    public abstract int getHeading();

    /**
     * Get the area I'm in.
     *
     * @return the area
     */
    public abstract int getArea();

    /**
     * Gets this object's VX.
     *
     * @return the vx
     */
    public abstract int getVX();

    /**
     * Gets this object's VY.
     *
     * @return the vy
     */
    public abstract int getVY();

}
