/* Stand-in for the engine's OptionsScreen, written from the game's calls. */
package net.puppygames.applet.screens;

import net.puppygames.applet.Screen;

/** The base options screen: its {@code close} area goes back to the title screen; the game adds its own options. */
public class OptionsScreen extends Screen {
	private static final long serialVersionUID = 1L;

	/** Makes the screen. */
	public OptionsScreen(String name) {
		super(name);
	}

	@Override
	protected void onClicked(String id) {
		if ("close".equals(id)) {
			TitleScreen.getInstance().open();
		}
	}

	/** Refreshes the areas to match the settings (base: nothing). */
	protected void enableButtons() {
	}
}
