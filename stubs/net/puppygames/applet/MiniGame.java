/* Stand-in for the engine's MiniGame, written from the game's calls. */
package net.puppygames.applet;

/** A game with a "new game" entry point; the title screen's play area starts one. */
public abstract class MiniGame extends Game {

	/** Hook: start a new game. */
	protected void onBeginNewGame() {
	}

	/** Starts a new game through the game's onBeginNewGame(). */
	public static void beginNewGame() {
		((MiniGame) getGame()).onBeginNewGame();
	}

	/** Play starts a new game; the rest goes to Game. */
	@Override
	public void onTitleClicked(String id) {
		if ("play".equals(id)) {
			beginNewGame();
		} else {
			super.onTitleClicked(id);
		}
	}
}
