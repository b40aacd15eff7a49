package droid;

/**
 * An editor change that can be undone.
 */
public interface UndoAction {

	/** Undo the change. */
	void doUndo();

}
