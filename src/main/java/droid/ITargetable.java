package droid;

/**
 * An entity that can be targeted.
 */
public interface ITargetable extends IEntity {

    /**
     * Whether this entity is a rabbit.
     *
     * @return true, if a rabbit
     */
    public abstract boolean isRabbit();

    /**
     * The cost to transfer this entity.
     *
     * @return the transfer cost.
     */
    public abstract int getTransferCost();

    /**
     * The time it takes to transfer this entity.
     *
     * @return the transfer time.
     */
    public abstract int getTransferTime();

    /**
     * Shows or hides the label of this entity.
     *
     * @param on
     *            whether to enable the label (if any) for this entity
     */
    public abstract void setShowLabel(boolean on);

    /**
     * Whether this entity can be transferred.
     *
     * @return true, if it can be transferred
     */
    public abstract boolean canTransfer();

    /**
     * Sets whether this entity is being transferred.
     *
     * @param transferred
     *            whether the entity is being transferred
     */
    public abstract void setBeingTransferred(boolean transferred);

    /**
     * Whether this entity is being transferred.
     *
     * @return true, if being transferred
     */
    public abstract boolean isBeingTransferred();

    /**
     * Returns the armour value.
     *
     * @return the armour
     */
    public abstract int getArmour();

    /**
     * Is this guy harmless to shoot?
     *
     * @return whether this entity is harmless
     */
    public abstract boolean isHarmless();

    /**
     * Determine whether this entity is immune to disruptor damage.
     *
     * @return whether this entity is immune to disruptor damage
     */
    public abstract boolean isDisruptorProof();

    /**
     * Determine whether this entity is immune to laser damage.
     *
     * @return whether this entity is immune to laser damage
     */
    public abstract boolean isLaserProof();

    /**
     * Determine whether this entity is immune to flame damage.
     *
     * @return whether this entity is immune to flame damage
     */
    public abstract boolean isFlameProof();

    /**
     * Determine whether this entity is a primary objective.
     *
     * @return true, if a primary target
     */
    public abstract boolean isPrimaryObjective();

    /**
     * Determine if this object can be targeted by a rabbit.
     *
     * @return true, if is targetable by a rabbit
     */
    public abstract boolean isTargetableByRabbit();

}
