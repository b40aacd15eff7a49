/* Stand-in for the engine's SoundEffect, written from the game's calls. */
package com.shavenpuppy.jglib.sound;

/** A silent sound that belongs to its owner until deactivated. */
public class SoundEffect {

	/** Its owner, null once deactivated */
	private Object owner;

	/** @return a new sound playing (silently) for owner */
	public static SoundEffect allocate(Object owner) {
		SoundEffect ret = new SoundEffect();
		ret.owner = owner;
		return ret;
	}

	/** Stops the sound. */
	public void deactivate() {
		owner = null;
	}

	/** @return true until deactivated, if owner holds it */
	public boolean isOwnedBy(Object owner) {
		return owner != null && this.owner == owner;
	}

	/** Sets the gain (silent: no effect). */
	public void setGain(float gain, Object owner) {
	}

	/** Sets the priority (silent: no effect). */
	public void setPriority(int priority) {
	}
}
