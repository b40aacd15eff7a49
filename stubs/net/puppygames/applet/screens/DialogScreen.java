/* Stand-in for the engine's dialog screens, written from the game's calls. */
package net.puppygames.applet.screens;

import net.puppygames.applet.Screen;

/**
 * A modal dialog opened over the current screen: areas {@code title} and {@code text} show the message; clicking
 * {@code yes}, {@code no}, {@code cancel} or {@code ok} closes it with getOption() 2, 3, 1 or 2, then runs the callback.
 */
public class DialogScreen extends Screen {
	private static final long serialVersionUID = 1L;

	/** Option values */
	public static final int CANCEL = 1, YES = 2, NO = 3;

	private transient Runnable callback;
	private transient int option;

	/** Makes the dialog. */
	public DialogScreen(String name) {
		super(name);
		dialog = true;
	}

	/** Shows the message; callback (may be null) runs after the dialog closes. */
	public void doModal(String title, String message, Runnable callback) {
		this.callback = callback;
		option = CANCEL;
		getArea("title").setText(title);
		getArea("text").setText(message);
		open();
	}

	/** Shows the message. */
	public void doModal(String title, String message) {
		doModal(title, message, null);
	}

	/** @return the option chosen: 1 cancel, 2 yes (or ok), 3 no */
	public int getOption() {
		return option;
	}

	@Override
	protected void onClicked(String id) {
		int o = "yes".equals(id) || "ok".equals(id) ? YES : "no".equals(id) ? NO : "cancel".equals(id) ? CANCEL : 0;
		if (o == 0) {
			return;
		}
		option = o;
		Runnable r = callback;
		callback = null;
		close();
		if (r != null) {
			r.run();
		}
	}
}
