package droid;

/**
 * What killed a droid.
 */
public enum CauseOfDeath {
	/** Nothing (e.g. a demo expiring) */
	NONE,
	/** Bullets, mines and explosions */
	GENERAL,
	/** Crushed by a door */
	DOOR,
	/** Burnt */
	BURN,
	/** Disruptor */
	DISRUPTOR,
	/** Laser */
	LASER
}
