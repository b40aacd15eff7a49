package droid;

/**
 * An explosion that damages the entities around it.
 */
public interface Explosion {

	/** @return the damage it does */
	int getDamage();

	/** @return what caused it, or null */
	IEntity getSource();
}
