package droid.editor;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.lwjgl.input.Keyboard;

/**
 * A dialog over the editor where a file name is typed: {@code filename} shows it, {@code ok} (or Enter) accepts it,
 * {@code cancel} (or Escape) does not.
 */
public class EnterFilenameScreen extends Screen {

	private static final long serialVersionUID = 1L;

	private static EnterFilenameScreen instance;

	private transient String filename;
	private transient boolean okClicked;

	/**
	 * @param name the resource name
	 */
	public EnterFilenameScreen(String name) {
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

	/** Opens the dialog over the current screen */
	public static void show() {
		// Cleared so an earlier OK is not read as this one.
		instance.okClicked = false;
		instance.open();
		// Shows the last name again; the first time null becomes an empty name.
		setFilename(instance.filename);
	}

	/** Sets the name shown */
	public static void setFilename(String name) {
		instance.filename = name == null ? "" : name;
		instance.getArea("filename").setText(instance.filename);
	}

	/** Sets the dialog's title */
	public static void setTitle(String title) {
		instance.getArea("title").setText(title);
	}

	/** @return true if the dialog was closed with OK */
	public static boolean isOKClicked() {
		return instance.okClicked;
	}

	/** @return the name typed, or null if empty */
	public static String getFilename() {
		// Surrounding spaces are trimmed, and a blank name counts as none.
		return instance.filename == null || instance.filename.trim().isEmpty() ? null : instance.filename.trim();
	}

	/** @return text after this frame's typing: printable characters are added, backspace deletes */
	static String edit(String text) {
		// This frame's characters are added first, so one backspace removes only the last
		// character, even one typed this frame.
		String ret = text + Game.getTypedChars();
		if (Game.wasKeyPressed(Keyboard.KEY_BACK) && !ret.isEmpty()) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	@Override
	protected void doTick() {
		// Typing is applied before Enter, so characters typed in the same frame are kept.
		setFilename(edit(filename));
		if (Game.wasKeyPressed(Keyboard.KEY_RETURN)) {
			onClicked("ok");
		} else if (Game.wasKeyPressed(Keyboard.KEY_ESCAPE)) {
			onClicked("cancel");
		}
	}

	@Override
	protected void onClicked(String id) {
		if ("ok".equals(id) || "cancel".equals(id)) {
			// Other ids are ignored.
			okClicked = "ok".equals(id);
			close();
		}
	}
}
