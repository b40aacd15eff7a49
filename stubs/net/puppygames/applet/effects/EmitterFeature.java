/* Stand-in for the engine's EmitterFeature, written from the game's calls. */
package net.puppygames.applet.effects;

import com.shavenpuppy.jglib.resources.Feature;

import net.puppygames.applet.Screen;

/** An emitter definition; attribute {@code duration} (ticks, 0 = until removed). */
public class EmitterFeature extends Feature {
	private static final long serialVersionUID = 1L;

	private int duration;

	/** Makes a named feature. */
	public EmitterFeature(String name) {
		super(name);
	}

	/** @return the lifetime in ticks, 0 for until removed */
	public int getDuration() {
		return duration;
	}

	/** @return a new emitter running on the screen */
	public Emitter spawn(Screen screen) {
		Emitter e = new Emitter(this);
		e.spawn(screen);
		return e;
	}
}
