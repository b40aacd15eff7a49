package droid.entities;

/**
 * Something that can burn.
 */
public interface IFlammable {

	/** @return true if flames do not burn it */
	boolean isFlameProof();
}
