package droid;

import java.io.Serializable;

/**
 * A droid's running AI.
 */
public interface Brain extends Serializable {

	/** Decides the droid's next move; called once a tick while the droid stands still. */
	void think();

	/** Ends the brain (stops any path search). */
	void remove();
}
