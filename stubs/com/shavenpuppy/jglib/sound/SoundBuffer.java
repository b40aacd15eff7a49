/* Stand-in for the engine's SoundBuffer, written from the game's calls. */
package com.shavenpuppy.jglib.sound;

import com.shavenpuppy.jglib.resources.Feature;

/** A sound (silent in the stand-in) with its default gain and priority. */
public class SoundBuffer extends Feature {
	private static final long serialVersionUID = 1L;

	/** Default gain */
	private float gain = 1.0f;

	/** Default priority */
	private int priority;

	/** Makes a named sound. */
	public SoundBuffer(String name) {
		super(name);
	}

	/** @return the gain */
	public float getGain() {
		return gain;
	}

	/** @return the priority */
	public int getPriority() {
		return priority;
	}
}
