/*
 * Lists published maps from the repository in a sortable table and starts the one the player picks
 * in RPG mode. onOpen attaches the table to the scroll pane, clears it and requests the map list.
 * An asynchronous callback then fills the table or shows an error. A pick stores the map's name
 * and hash in static fields, which stay readable through the static getters after the screen
 * closes, then closes the screen and inits the game state. show() works only while the screen is
 * registered.
 */
package droid.screens;

import droid.CloudMap;
import droid.DroidGameState;
import droid.GameMode;
import droid.Paradroid;
import droid.Repository;

import java.util.ArrayList;

import net.puppygames.applet.Area;
import net.puppygames.applet.Game;
import net.puppygames.applet.Res;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;
import net.puppygames.applet.widgets.ScrollPane;
import net.puppygames.applet.widgets.Table;

/**
 * The RPG Level selection screen
 */
public class RPGLevelScreen extends Screen {

	private static final long serialVersionUID = 1L;

	/**
	 * Set in doRegister and cleared in doDeregister. Calling show() while it is null throws a
	 * NullPointerException.
	 */
	private static RPGLevelScreen instance;

	private static final String ID_PLAY = "play";
	private static final String ID_CANCEL = "cancel";

	private static final String ID_TITLE_COLUMN  = "title_column";
	private static final String ID_AUTHOR_COLUMN = "author_column";
	private static final String ID_LIKES_COLUMN  = "likes_column";

	private static final String SCROLLPANE_CONTENTS = "scrollpane_area";
	
	/**
	 * The map selected from the list
	 */
	private static String mapName = null;
	/**
	 * Static and never cleared, so the last pick survives this screen closing and being reopened.
	 */
	private static String mapHash = null;

	private ScrollPane scrollPane;
	private transient ScrollPane.ScrollPaneListener scrollPaneListener;
	private Table table;
	private Area title;
	
	/**
	 * @param layoutName
	 */
	public RPGLevelScreen(String layoutName) {
		super(layoutName);
	}

	/* (non-Javadoc)
	 * @see net.puppygames.applet.Screen#doCreateScreen()
	 */
	@Override
	protected void doCreateScreen() {
		super.doCreateScreen();
		// Only prints the offsets on each scroll change; onOpen adds it to the scroll pane again
		// on every open.
		scrollPaneListener = new ScrollPane.ScrollPaneListener() {
			public void onChanged(ScrollPane scrollPane, int ox, int oy) {
				System.out.println("onChanged " + scrollPane + " " + ox + " " + oy);
			}
		};
	}
	
	protected void doRegister() {
		instance = this;
	}

	protected void doDeregister() {
		instance = null;
	}

	/**
	 * Static method for showing this
	 */
	public static void show() {
		instance.doShow();
	}

	private void doShow() {
		DroidGameState.setGameMode(GameMode.RPG);
		open();
	}
	
	/* (non-Javadoc)
	 * @see net.puppygames.applet.Screen#onOpen()
	 */
	@Override
	protected void onOpen() {
		super.onOpen();
		scrollPane.addScrollPaneListener(scrollPaneListener);
		scrollPane.setView(table);
		scrollPane.setOffsetY(0);
		
		table.clearModel();
		table.setScrollPane(scrollPane);
		
		listPublishedMaps();		
	}
	
	protected void onClose() {
		Game.setPauseEnabled(true);
	}

	@Override
	protected void onClicked(String id) {
		super.onClicked(id);
		if (id.equals(ID_TITLE_COLUMN)) {
			table.sortByColumn(0, true);
		} else if (id.equals(ID_AUTHOR_COLUMN)) {
			table.sortByColumn(1, true);
		} else if (id.equals(ID_LIKES_COLUMN)) {
			table.sortByColumn(2, true);
		} else if (id.equals(SCROLLPANE_CONTENTS) || id.equals(ID_PLAY)) {
			mapSelected();
		} else if (id.equals(ID_CANCEL)) {
			TitleScreen.getInstance().open();
		}
	}
	
	public static String getMapHash() {
		return mapHash;
	}
	
	public static String getMapName() {
		return mapName;
	}

	/**
	 * Starts the map in the selected row
	 */
	private void mapSelected() {
		ArrayList<String> row = table.getSelectedRow();
		if (row == null) { return; }
		// Columns follow mapsRefreshed's layout: 0 is the title and 3 is the hash.
		setMap(row.get(0), row.get(3));
		DroidGameState.setGameMode(GameMode.RPG);
		// The screen closes before doInit(0) so the game starts from a closed selection screen.
		// The stored name and hash are already set for anything reading them during init.
		close();
		Paradroid.getGameState().doInit(0);
	}
	
	/**
	 * @param name
	 * @param hash
	 */
	private void setMap(String name, String hash) {
		mapName = name;
		mapHash = hash;
	}
	
	/**
	 * Asks the repository for the published maps and fills the table when they arrive
	 */
	private void listPublishedMaps() {
		Repository.refreshPublishedMaps(new Runnable() {
			@Override
			public void run() {
				// Runs when the refresh completes. Only STATUS_OK fills the table; any other
				// status shows the repository's message in a modal dialog.
				if (Repository.getLastStatus() == Repository.STATUS_OK) {
					mapsRefreshed();
				} else {
					Res.getErrorDialog().doModal("PROBLEMS", Repository.getLastStatusMessage());
				}
			}
		});
	}
	
	/**
	 * Copies the repository's maps into the table
	 */
	private void mapsRefreshed() {
		ArrayList<CloudMap> maps = Repository.getMaps();
		if (maps == null) { return; }

		// One row per map, in four columns: title, author, likes and hash.
		String[][] data = new String[maps.size()][4];
		// The pre-increment starts i at 0 and stops after data.length - 1, so each map is visited
		// once.
		for (int i = -1; ++i < data.length; ) {
			data[i][0] = maps.get(i).getTitle();
			data[i][1] = maps.get(i).getAuthorName();
			// A negative like count is shown as "-"; otherwise the number is shown as text.
			data[i][2] = "" + (maps.get(i).getLikes() < 0 ? "-" : maps.get(i).getLikes());
			data[i][3] = maps.get(i).getHash();
		}
		table.setData(data);
	}
	
}
