/* Stand-in for the engine's XMLResourceWriter, written from the game's calls. */
package com.shavenpuppy.jglib;

import java.io.IOException;
import java.io.Writer;

/** Writes resource attributes as XML text. */
public class XMLResourceWriter {
	/** The output */
	private final Writer out;

	/** Makes a writer onto the given output. */
	public XMLResourceWriter(Writer out) {
		this.out = out;
	}

	/** Writes ` name="value"`, escaping the value. */
	public void writeAttribute(String name, Object value) throws IOException {
		String v = String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		out.write(" " + name + "=\"" + v + "\"");
	}
}
