/* Stand-in for the engine's IntList, written from the game's calls. */
package com.shavenpuppy.jglib.util;

import java.io.Serializable;
import java.util.Arrays;

/** A growable list of ints. */
public class IntList implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The values */
	private int[] values;

	/** The number in use */
	private int size;

	/** Makes an empty list with the given capacity. */
	public IntList(int capacity) {
		values = new int[Math.max(1, capacity)];
	}

	/** Makes an empty list with the given capacity; the flag (the original's growth setting) is ignored: it always grows. */
	public IntList(boolean growable, int capacity) {
		this(capacity);
	}

	/** Appends a value. */
	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size ++] = value;
	}

	/** @return the number of values */
	public int size() {
		return size;
	}

	/** @return the value at index */
	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index + " of " + size);
		}
		return values[index];
	}

	/** Removes the value at index, moving the later ones down. @return the removed value */
	public int remove(int index) {
		int ret = get(index);
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size --;
		return ret;
	}

	/** Empties the list. */
	public void clear() {
		size = 0;
	}
}
