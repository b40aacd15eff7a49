package droid;

import java.io.Serializable;

/**
 * Something a map cell does when activated (stored with the map in its ExtendedInfo).
 */
public interface Action extends Serializable {

	/** @return true if the action has nothing to act on yet */
	boolean isEmpty();

	/**
	 * Perform the action.
	 * @param listener receives the result
	 */
	void doAction(ActionListener listener);

}
