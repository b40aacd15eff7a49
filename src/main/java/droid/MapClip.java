package droid;

import java.io.Serializable;

/**
 * A piece of map held on the editor's cut/copy/paste clipboard.
 */
public class MapClip implements Serializable {

	/**
	 * Kept fixed so clips serialized earlier still read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

}
