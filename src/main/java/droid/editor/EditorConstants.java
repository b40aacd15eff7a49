package droid.editor;

/**
 * Marker for the editor's classes; the constants they use are declared where they are used.
 */
interface EditorConstants {
}
