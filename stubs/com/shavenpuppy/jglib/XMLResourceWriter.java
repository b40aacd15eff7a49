/* Stand-in for the engine's XMLResourceWriter, written from the game's calls. */
package com.shavenpuppy.jglib;

import java.io.IOException;

/** Writes resource attributes as XML text; the game never writes resources, so nothing is written. */
public class XMLResourceWriter {

	/** Writes ` name="value"` (a no-op here). */
	public void writeAttribute(String name, Object value) throws IOException {
	}
}
