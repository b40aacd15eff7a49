/* Stand-in for the engine's SFX, written from the game's calls. */
package net.puppygames.applet.effects;

/** The engine's jingles; the stand-in is silent. */
public final class SFX {

	/** Plays the new-game jingle (silent). */
	public static void newGame() {
	}

	/** Plays the game-over jingle (silent). */
	public static void gameOver() {
	}
}
