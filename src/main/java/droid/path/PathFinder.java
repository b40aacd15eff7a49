package droid.path;

import com.shavenpuppy.jglib.util.IntList;

import java.io.Serializable;

/**
 * An incremental path search.
 */
public interface PathFinder extends Serializable {

	/** nextStep(): the path is ready in the list given to findPath */
	int SUCCEEDED = 1;
	/** nextStep(): there is no path */
	int FAILED = 2;
	/** nextStep(): no search was started */
	int NOT_STARTED = 3;
	/** nextStep(): the search was cancelled and needs a restart */
	int CANCELLED = 5;
	/** nextStep(): still searching */
	int SEARCHING = 6;

	/** Runs a batch of the search. @return one of the codes above */
	int nextStep();

	/** Starts a new search from start to goal; on success dest holds the nodes from start to goal. */
	void findPath(int start, int goal, IntList dest);

	/** Stops the search. */
	void cancel();
}
