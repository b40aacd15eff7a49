/* Stand-in for the engine's SoundEffect, written from the game's calls. */
package com.shavenpuppy.jglib.sound;

/** A silent voice from a small pool; it keeps its state and belongs to its owner until deactivated or reallocated. */
public class SoundEffect {

	/** Number of voices in the pool */
	private static final int VOICES = 16;

	/** The pool */
	private static final SoundEffect[] POOL = new SoundEffect[VOICES];

	/** Next voice to take when all are active */
	private static int next;

	/** The sound playing, its owner, gain, pitch and priority */
	private SoundBuffer buffer;
	private Object owner;
	private float gain, pitch;
	private int priority;

	/** Playing? */
	private boolean active;

	/**
	 * Hands out a voice for the buffer: an inactive one if any, else the oldest one taken (whose owner loses it).
	 * @return the voice, playing (silently) for owner
	 */
	public static synchronized SoundEffect allocate(SoundBuffer buffer, float gain, float pitch, Object owner) {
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
		ret.buffer = buffer;
		ret.gain = gain;
		ret.pitch = pitch;
		ret.priority = buffer == null ? 0 : buffer.getPriority();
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

	/** Sets the gain, if owner still holds the voice. */
	public void setGain(float gain, Object owner) {
		if (isOwnedBy(owner)) {
			this.gain = gain;
		}
	}

	/** Sets the priority. */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** @return true while playing */
	public boolean isActive() {
		return active;
	}

	/** @return the gain */
	public float getGain() {
		return gain;
	}

	/** @return the pitch */
	public float getPitch() {
		return pitch;
	}

	/** @return the priority */
	public int getPriority() {
		return priority;
	}

	/** @return the sound, or null */
	public SoundBuffer getBuffer() {
		return buffer;
	}
}
