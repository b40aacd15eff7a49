package droid.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Appearance;

import org.lwjgl.util.Point;
import org.lwjgl.util.ReadablePoint;

/**
 * A decoration drawn with a tile or entity, offset from it.
 */
public class DecalFeature extends Feature {

	private static final long serialVersionUID = 1L;

	/** Name of the appearance */
	private String appearance;

	/** Where it shows */
	private boolean showInGame = true, showInEditor = true, showInPreview = true, showInChooser = true;

	/** Sprite layer and sub-layer */
	private int layer, subLayer;

	/** Y sort offset */
	private int ySortOffset;

	/** Level colour key, or null */
	private String colored;

	/** Offset in pixels */
	private int x, y;

	/** Not drawn at half scale */
	private boolean dontScale;

	/** Public constructor */
	public DecalFeature() {
	}

	/** @param name the resource name */
	public DecalFeature(String name) {
		super(name);
	}

	/** @return the appearance, or null */
	public Appearance getAppearance() {
		// The appearance is looked up by name on every call; a decal with no appearance name gives
		// null.
		return appearance == null ? null : (Appearance) Resources.get(appearance);
	}

	/** @return true if shown in the game */
	public boolean showInGame() {
		return showInGame;
	}

	/** @return true if shown in the editor map */
	public boolean showInEditor() {
		return showInEditor;
	}

	/** @return true if shown in the large preview */
	public boolean showInPreview() {
		return showInPreview;
	}

	/** @return true if shown in the tile chooser */
	public boolean showInChooser() {
		return showInChooser;
	}

	/** @return the sprite layer */
	public int getLayer() {
		return layer;
	}

	/** @return the sprite sub-layer */
	public int getSubLayer() {
		return subLayer;
	}

	/** @return the y sort offset */
	public int getYSortOffset() {
		return ySortOffset;
	}

	/** @return the level colour key, or null */
	public String getColored() {
		return colored;
	}

	/** @return the offset in pixels */
	public ReadablePoint getOffset() {
		// A new Point is made on each call, so callers can't change the stored offset.
		return new Point(x, y);
	}

	/** @return true if not drawn at half scale */
	public boolean dontScale() {
		return dontScale;
	}

}
