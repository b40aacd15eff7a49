/* Stand-in for the engine's XMLUtil, written from the game's calls. */
package com.shavenpuppy.jglib.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Helpers for reading DOM elements. */
public final class XMLUtil {

	/** @return the int value of the attribute; throws if it is missing or not a number */
	public static int getInt(Element element, String attr) throws Exception {
		String s = getString(element, attr);
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Exception("<" + element.getTagName() + "> attribute " + attr + "=\"" + s + "\" is not an int");
		}
	}

	/** @return the int value of the attribute, or defaultValue if it is missing */
	public static int getInt(Element element, String attr, int defaultValue) throws Exception {
		return element.hasAttribute(attr) ? getInt(element, attr) : defaultValue;
	}

	/** @return the attribute's value; throws if it is missing */
	public static String getString(Element element, String attr) throws Exception {
		if (!element.hasAttribute(attr)) {
			throw new Exception("<" + element.getTagName() + "> has no attribute " + attr);
		}
		return element.getAttribute(attr);
	}

	/** @return the first child element with that tag name, or null */
	public static Element getChild(Element element, String name) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** @return the child elements with that tag name, in document order */
	public static List<Element> getChildren(Element element, String name) {
		List<Element> ret = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				ret.add((Element) n);
			}
		}
		return ret;
	}
}
