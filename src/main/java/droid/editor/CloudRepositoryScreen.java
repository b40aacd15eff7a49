package droid.editor;

import droid.CloudMap;
import droid.Repository;

import java.util.ArrayList;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.lwjgl.input.Keyboard;

/**
 * A dialog over the editor listing the player's cloud maps (each revision when loading): the areas {@code row0..row9} show a page of them
 * ({@code prev}/{@code next} turn pages); {@code ok} takes the selected row, {@code create} the name typed into
 * {@code name}; {@code cancel} (or Escape) neither.
 */
public class CloudRepositoryScreen extends Screen {

	private static final long serialVersionUID = 1L;

	private static final int ROWS = 10;

	private static CloudRepositoryScreen instance;

	/** The chosen map; a null hash means not yet in the cloud */
	private static String mapName, mapHash;
	/** The chosen revision; 0 is the latest */
	private static int mapRevision;
	private static boolean okClicked, createClicked;

	private transient ArrayList<CloudMap> maps;
	private transient int page, selected;
	private transient boolean saving;
	private transient String typed;

	/**
	 * @param name the resource name
	 */
	public CloudRepositoryScreen(String name) {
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

	/** Opens the list to pick a map to load */
	public static void showLoad() {
		instance.doShow(false, "LOAD MAP...");
	}

	/** Opens the list to pick or name the map to save */
	public static void showSave() {
		instance.doShow(true, "SAVE MAP...");
	}

	private void doShow(boolean save, String title) {
		saving = save;
		// Results are cleared on every open so a previous choice is not read again.
		okClicked = createClicked = false;
		maps = null;
		page = 0;
		selected = -1;
		typed = "";
		open();
		getArea("title").setText(title);
		// Rows stay empty until the refresh callback fills the list.
		showRows();
		// Revisions are listed only when loading. On failure the title shows the status message
		// and the list stays empty.
		Repository.refreshMyMaps(!save, new Runnable() {
			@Override
			public void run() {
				if (Repository.getLastStatus() == Repository.STATUS_OK) {
					maps = Repository.getMaps();
				} else {
					getArea("title").setText(Repository.getLastStatusMessage());
				}
				showRows();
			}
		});
	}

	/** Forgets the chosen map */
	public static void reset() {
		mapName = mapHash = null;
		mapRevision = 0;
		okClicked = createClicked = false;
	}

	/** @return the chosen map's hash, or null if it is not in the cloud yet */
	public static String getMapHash() {
		return mapHash;
	}

	/** @return the chosen revision to load, or 0: the latest */
	public static int getMapRevision() {
		return mapRevision;
	}

	/** @return the chosen map's title */
	public static String getMapName() {
		return mapName;
	}

	/** @return true if the dialog closed with a map row chosen */
	public static boolean isOKClicked() {
		return okClicked;
	}

	/** @return true if the dialog closed with a new map name */
	public static boolean isCreateClicked() {
		return createClicked;
	}

	private void showRows() {
		for (int i = 0; i < ROWS; i++) {
			// The index into the whole list: page 2, row 3 is map 23.
			int m = page * ROWS + i;
			boolean shown = maps != null && m < maps.size();
			setVisible("row" + i, shown);
			getArea("row" + i).setText(shown ? (m == selected ? "> " : "") + maps.get(m).getTitle() + (saving ? "" : " REVISION " + maps.get(m).getRevision()) : "");
		}
		getArea("name").setText(typed);
	}

	@Override
	protected void doTick() {
		// Uses the same typing rules as the file name dialog; rows are redrawn only when the text
		// changed.
		String t = EnterFilenameScreen.edit(typed);
		if (!t.equals(typed)) {
			typed = t;
			showRows();
		}
		if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			onClicked("cancel");
		}
	}

	@Override
	protected void onClicked(String id) {
		if (id.startsWith("row")) {
			// An index into the whole list; it may point past the end, so ok checks it.
			selected = page * ROWS + Integer.parseInt(id.substring(3));
			showRows();
		} else if ("prev".equals(id) || "next".equals(id)) {
			// At least one page: 25 maps give 3 pages.
			int pages = maps == null ? 1 : Math.max(1, (maps.size() + ROWS - 1) / ROWS);
			// Adding pages - 1 steps back with wrap-around: with 3 pages, prev from page 0 goes to
			// page 2.
			page = (page + ("next".equals(id) ? 1 : pages - 1)) % pages;
			showRows();
		} else if ("ok".equals(id)) {
			if (maps != null && selected >= 0 && selected < maps.size()) {
				CloudMap m = maps.get(selected);
				mapName = m.getTitle();
				// Saving looks the hash up by title; loading takes the row's own hash and
				// revision.
				mapHash = saving ? Repository.getEntryHash(mapName) : m.getHash();
				mapRevision = saving ? 0 : m.getRevision();
				okClicked = true;
				close();
			}
		} else if ("create".equals(id)) {
			// A blank name is ignored and the dialog stays open.
			if (!typed.trim().isEmpty()) {
				mapName = typed.trim();
				// A new name to load has no hash; a save looks the title up in case it already
				// exists.
				mapHash = saving ? Repository.getEntryHash(mapName) : null;
				mapRevision = 0;
				createClicked = true;
				close();
			}
		} else if ("cancel".equals(id)) {
			// Cancel leaves both result flags false.
			close();
		}
	}
}
