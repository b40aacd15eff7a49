/* Stand-in for the engine's Vec2, written from the game's calls. */
package riven.classpath.math;

/** A 2D point or vector with public coordinates. */
public class Vec2 {

	/** The coordinates */
	public float x, y;

	/** Makes (0, 0). */
	public Vec2() {
	}
}
