package droid;

/**
 * Something recoloured from the level colours each tick.
 */
public interface Colored {

	/** @return true if the thing is a rabbit (a player's host) and keeps its own colours */
	boolean isRabbit();

}
