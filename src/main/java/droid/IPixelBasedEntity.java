package droid;

import org.lwjgl.util.Rectangle;

/**
 * The Interface IPixelBasedEntity, an entity with pixel-accurate bounds and movement.
 */
public interface IPixelBasedEntity extends IEntity {

    /**
     * Get this entity's bounds in pixel-accurate form into the dest rectangle (which can be null).
     *
     * @param dest
     *            the destination rectangle (can be null)
     * @return a rectangle defining the entity's bounds
     */
    public abstract Rectangle getBounds(Rectangle dest);

    /**
     * Calculates a move of this entity.
     *
     * @param moveX
     *            the amount in the X-axis in pixels
     * @param moveY
     *            the amount in the Y-axis in pixels
     * @param testOnly
     *            whether only to test the move, without making it
     * @return the result of the move calculation
     */
    public abstract boolean calcMove(int moveX, int moveY, boolean testOnly);

}
