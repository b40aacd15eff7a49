/* Stand-in for the engine's SoundEffect, written from the game's calls. */
package com.shavenpuppy.jglib.sound;

/** A silent voice from a small pool; it belongs to its owner until deactivated or reallocated. */
public class SoundEffect {

	/** Number of voices in the pool */
	private static final int VOICES = 16;

	/** The pool */
	private static final SoundEffect[] POOL = new SoundEffect[VOICES];

	/** Next voice to take when all are active */
	private static int next;

	/** Its owner */
	private Object owner;

	/** Playing? */
	private boolean active;

	/** @return a voice playing (silently) for owner: an inactive one if any, else the oldest one taken (whose owner loses it) */
	public static synchronized SoundEffect allocate(Object owner) {
		SoundEffect ret = null;
		for (int i = 0; i < VOICES && ret == null; i ++) {
			if (POOL[i] == null) {
				POOL[i] = new SoundEffect();
			}
			if (!POOL[i].active) {
				ret = POOL[i];
			}
		}
		if (ret == null) {
			ret = POOL[next];
			next = (next + 1) % VOICES;
		}
		ret.owner = owner;
		ret.active = true;
		return ret;
	}

	/** Stops the voice and frees it. */
	public void deactivate() {
		active = false;
		owner = null;
	}

	/** @return true while active and still held by owner */
	public boolean isOwnedBy(Object owner) {
		return active && this.owner == owner;
	}

	/** Sets the gain, if owner still holds the voice (silent: no effect). */
	public void setGain(float gain, Object owner) {
	}

	/** Sets the priority (silent: no effect). */
	public void setPriority(int priority) {
	}
}
