package droid.features;

import com.shavenpuppy.jglib.resources.Feature;

/**
 * The label text of a kind of droid.
 */
public class BlurbFeature extends Feature {

	private static final long serialVersionUID = 1L;

	/** The droid's number, as shown on its label */
	private String number;

	public BlurbFeature() {
	}

	public BlurbFeature(String name) {
		super(name);
	}

	/** @return the droid's number */
	public String getNumber() {
		// Set only by resource loading; nothing in this class writes it.
		return number;
	}
}
