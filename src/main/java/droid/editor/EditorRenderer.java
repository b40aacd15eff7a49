package droid.editor;

import droid.MapRenderer;
import droid.screens.GameRenderer;

/**
 * The editor's view of the map, driven by hand by the {@link EditorScreen}.
 */
public class EditorRenderer extends GameRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the resource name
	 */
	public EditorRenderer(String name) {
		super(name);
	}

	@Override
	protected void doCreateScreen() {
		// The renderer is in edit mode from the moment it is created.
		getRenderer().setMode(MapRenderer.MODE_EDIT);
	}

	/** Shows the editor's current map in the editor's colours */
	public void onMapChanged() {
		// The editor's colours go to the renderer before the map is set.
		EditorScreen.getColors().init(getRenderer());
		getRenderer().setMap(EditorScreen.getInstance().getMap());
	}
}
