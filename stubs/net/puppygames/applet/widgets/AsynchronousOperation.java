/* Stand-in for the engine's AsynchronousOperation, written from the game's calls. */
package net.puppygames.applet.widgets;

/** A slow job run by an AsynchronousPanel: run() on a worker thread, then onCompleted() on the game thread. */
public interface AsynchronousOperation {

	/** Does the work (off the game thread). */
	void run() throws Exception;

	/** Called on the game thread after run() ended, normally or not. */
	void onCompleted();

	/** Asks the job to stop. @return true if it will */
	boolean cancel();

	/** @return the expected length, in the unit of getProgress() */
	int getDuration();

	/** @return the progress so far */
	int getProgress();

	/** @return the error to show, or null */
	String getErrorMessage();

	/** @return the panel title */
	String getTitle();

	/** @return the panel message */
	String getMessage();
}
