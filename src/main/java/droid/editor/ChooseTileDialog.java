package droid.editor;

import com.shavenpuppy.jglib.sprites.Sprite;

import droid.features.Tile;
import droid.features.TileSetFeature;

import java.util.ArrayList;
import java.util.List;

import net.puppygames.applet.Area;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.ReadableColor;

/**
 * A dialog over the editor showing every tile of the tile set in a grid ({@code tile0}, {@code tile1}...); clicking
 * one makes it the editor's brush. {@code cancel} (or Escape) closes it.
 */
public class ChooseTileDialog extends Screen {

	private static final long serialVersionUID = 1L;

	/** Grid cell size and margin, logical pixels */
	private static final int CELL = 64, MARGIN = 32;

	/**
	 * Set on register; show() before that throws NullPointerException.
	 */
	private static ChooseTileDialog instance;

	private transient List<Tile> tiles;
	private transient List<Sprite> sprites;

	/**
	 * @param name the resource name
	 */
	public ChooseTileDialog(String name) {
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

	/** Opens the dialog over the editor */
	public static void show() {
		instance.open();
	}

	@Override
	protected void onOpen() {
		// Only the first tile set is offered. Area tileN holds list entry N, which onClicked
		// relies on.
		tiles = TileSetFeature.getTileSets().get(0).getTiles();
		sprites = new ArrayList<>();
		// Columns fitting between the margins, at least 1: an 800 pixel width gives (800 - 64) /
		// 64 = 11.
		int cols = Math.max(1, (Game.getWidth() - MARGIN * 2) / CELL);
		for (int i = 0; i < tiles.size(); i++) {
			// Rows fill from the top down, since y counts up from the bottom. With 11 columns,
			// tile 12 sits at x 96, y height - 160.
			int x = MARGIN + i % cols * CELL, y = Game.getHeight() - MARGIN - (i / cols + 1) * CELL;
			Area a = getArea("tile" + i);
			a.setBounds(x, y, CELL, CELL);
			a.setText(tiles.get(i).getTooltip());
			a.setVisible(true);
			Sprite s = allocateSprite(this);
			tiles.get(i).toChooserSprite(s);
			s.setLocation(x + CELL / 2, y + CELL / 2);
			// The colour is looked up by the tile's colour name in the editor palette; with none,
			// the sprite keeps its own colours.
			ReadableColor c = tiles.get(i).getColored() == null ? null : EditorScreen.getColors().getColors().get(tiles.get(i).getColored());
			if (c != null) {
				s.setColors(c);
			}
			sprites.add(s);
		}
	}

	@Override
	protected void doTick() {
		if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			onClicked("cancel");
		}
	}

	@Override
	protected void onClicked(String id) {
		if (id.startsWith("tile")) {
			// "tile" is 4 characters, so the rest is the list index.
			EditorScreen.getInstance().setDrawObject(tiles.get(Integer.parseInt(id.substring(4))));
		} else if (!"cancel".equals(id)) {
			// Other ids leave the dialog open.
			return;
		}
		close();
		// The mouse goes back to the editor only after the button is released.
		EditorScreen.getInstance().waitForMouseUp();
	}

	@Override
	protected void doCleanup() {
		// Frees the sprites allocated in onOpen.
		for (Sprite s : sprites) {
			s.deallocate();
		}
		sprites.clear();
	}
}
