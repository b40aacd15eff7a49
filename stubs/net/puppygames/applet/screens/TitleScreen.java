/* Stand-in for the engine's TitleScreen, written from the game's calls. */
package net.puppygames.applet.screens;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

/** The title screen ("title.screen"): areas play, rpg, editor and options go to the game's onTitleClicked; exit ends the game. */
public class TitleScreen extends Screen {
	private static final long serialVersionUID = 1L;

	private static TitleScreen instance;

	/** Makes the title screen. */
	public TitleScreen(String name) {
		super(name);
	}

	/** @return the registered title screen */
	public static TitleScreen getInstance() {
		return instance;
	}

	@Override
	protected void doRegister() {
		instance = this;
	}

	@Override
	protected void doDeregister() {
		instance = null;
	}

	@Override
	protected void onClicked(String id) {
		if ("exit".equals(id)) {
			Game.exit();
		} else if ("play".equals(id) || "rpg".equals(id) || "editor".equals(id) || "options".equals(id)) {
			Game.getGame().onTitleClicked(id);
		}
	}
}
