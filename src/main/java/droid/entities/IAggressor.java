package droid.entities;

/**
 * Something that shoots.
 */
public interface IAggressor {

	/** @return the armour piercing of its weapon */
	int getArmourPiercing();

	/** @return the damage of its weapon */
	int getDamage();

	/** @return true if it cannot harm anything */
	boolean isHarmless();
}
