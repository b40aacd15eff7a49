/* Stand-in for the engine's Tickable, written from the game's calls. */
package net.puppygames.applet;

/** Something a screen ticks and updates every frame while it is active. */
public interface Tickable {

	/** Advances one tick. */
	void tick();

	/** Updates after the tick (positions, visuals). */
	void update();

	/** Ends it. */
	void remove();

	/** @return false once it should be dropped */
	boolean isActive();

	/** Starts it on the screen. */
	void spawn(Screen screen);
}
