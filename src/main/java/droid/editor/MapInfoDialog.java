package droid.editor;

import droid.GameMap;
import droid.Paradroid;

import net.puppygames.applet.Screen;

/**
 * A dialog over the editor showing the map's name, size, start, exits and spawn points; {@code ok} closes it.
 */
public class MapInfoDialog extends Screen {

	private static final long serialVersionUID = 1L;

	private static MapInfoDialog instance;

	/**
	 * @param name the resource name
	 */
	public MapInfoDialog(String name) {
		super(name);
		dialog = true;
	}

	@Override
	protected void doRegister() {
		instance = this;
	}

	@Override
	protected void doDeregister() {
		instance = null;
	}

	/** Opens the dialog for the editor's map */
	public static void show() {
		GameMap map = EditorScreen.getInstance().getMap();
		if (map == null) {
			return;
		}
		// The dialog must be registered before this is called, because instance is set only
		// between doRegister and doDeregister. It is opened before its areas are filled in.
		instance.open();
		instance.getArea("name").setText(Paradroid.getCurrentMap());
		instance.getArea("info").setText("SIZE " + map.getWidth() + " x " + map.getHeight() + "\nSTART " + map.getStartX() + ", " + map.getStartY() + "\nEXITS " + count(map.getExits())
				+ "\nSPAWN POINTS " + count(map.getSpawnPoints()) + "\nBOSS SPAWN POINTS " + count(map.getBossSpawnPoints()) + "\nPORTALS " + count(map.getPortals()));
	}

	private static int count(java.util.List<?> list) {
		// A null list counts as no entries.
		return list == null ? 0 : list.size();
	}

	@Override
	protected void onClicked(String id) {
		if ("ok".equals(id)) {
			close();
			// Has the editor wait for the mouse button to be let go after the ok click.
			EditorScreen.getInstance().waitForMouseUp();
		}
	}
}
