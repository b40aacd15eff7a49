/* Stand-in for the engine's Feature, written from the game's calls. */
package com.shavenpuppy.jglib.resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;

/**
 * A resource whose fields are filled from its XML element by reflection: attributes fill int, float, boolean, String, int[] and
 * colour fields of the same name; child elements with a class attribute fill (or are appended to the List in) the field
 * named by their tag. create() also resolves each transient field whose name starts with the name of a non-null
 * String field to the resource that String names.
 */
public class Feature extends Resource {
	private static final long serialVersionUID = 1L;

	/** Loadable fields per class, most derived first */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/** Resources loaded from child elements, created with this one */
	private transient List<Resource> children;

	/** True while create() runs, so that reference cycles end */
	private transient boolean creating;

	/** Makes an unnamed feature. */
	public Feature() {
	}

	/** Makes a named feature. */
	public Feature(String name) {
		super(name);
	}

	/** @return the non-static fields of the class and its superclasses below Feature, by name, most derived first */
	private static Map<String, Field> fields(Class<?> c) {
		Map<String, Field> ret = FIELDS.get(c);
		if (ret == null) {
			ret = new LinkedHashMap<String, Field>();
			for (Class<?> k = c; k != Feature.class && k != null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic() && !ret.containsKey(f.getName())) {
						f.setAccessible(true);
						ret.put(f.getName(), f);
					}
				}
			}
			FIELDS.put(c, ret);
		}
		return ret;
	}

	/** @return a description of the element for error messages */
	private static String describe(Element e) {
		return "<" + e.getTagName() + (e.hasAttribute("name") ? " name=\"" + e.getAttribute("name") + "\"" : "") + ">";
	}

	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		Map<String, Field> fields = fields(getClass());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i ++) {
			Attr a = (Attr) attrs.item(i);
			String an = a.getName();
			Field f = fields.get(an);
			if (f == null || an.equals("class") || an.equals("name") || an.equals("ref")) {
				continue;
			}
			try {
				f.set(this, parse(f.getType(), a.getValue()));
			} catch (NumberFormatException e) {
				throw new Exception(describe(element) + " attribute " + an + "=\"" + a.getValue() + "\": not a number", e);
			} catch (Exception e) {
				throw new Exception(describe(element) + " attribute " + an + "=\"" + a.getValue() + "\": " + e.getMessage(), e);
			}
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			if (!child.hasAttribute("class")) {
				continue;
			}
			Field f = fields.get(child.getTagName());
			if (f == null) {
				throw new Exception(describe(element) + ": no field " + child.getTagName() + " in " + getClass().getName() + " for child " + describe(child));
			}
			boolean isList = List.class.isAssignableFrom(f.getType());
			@SuppressWarnings("unchecked")
			List<Object> list = isList ? (List<Object>) f.get(this) : null;
			if (isList && list == null) {
				list = new ArrayList<Object>();
				f.set(this, list);
			}
			Resource r = loader.load(child);
			if (isList) {
				list.add(r);
			} else if (f.getType().isInstance(r)) {
				f.set(this, r);
			} else {
				throw new Exception(describe(element) + ": child " + describe(child) + " is a " + r.getClass().getName() + ", field " + f.getName() + " wants " + f.getType().getName());
			}
			if (children == null) {
				children = new ArrayList<Resource>();
			}
			children.add(r);
		}
	}

	/** @return the attribute value converted to the field type */
	private static Object parse(Class<?> type, String v) throws Exception {
		String s = v.trim();
		if (type == String.class) {
			return v;
		} else if (type == int.class) {
			return Integer.valueOf(s);
		} else if (type == float.class) {
			return Float.valueOf(s);
		} else if (type == boolean.class) {
			if (!s.equals("true") && !s.equals("false")) {
				throw new Exception("not true or false");
			}
			return Boolean.valueOf(s);
		} else if (type == int[].class) {
			if (s.isEmpty()) {
				return new int[0];
			}
			String[] parts = s.split(",");
			int[] ret = new int[parts.length];
			for (int i = 0; i < parts.length; i ++) {
				ret[i] = Integer.parseInt(parts[i].trim());
			}
			return ret;
		} else if (type == MappedColor.class) {
			return new MappedColor(parseColor(s));
		} else if (type == ReadableColor.class) {
			return parseColor(s);
		}
		throw new Exception("field type " + type.getName() + " cannot be read from an attribute");
	}

	/** @return the colour written as #RRGGBB */
	private static Color parseColor(String s) throws Exception {
		if (!s.startsWith("#") || s.length() != 7) {
			throw new Exception("not a colour (#RRGGBB)");
		}
		long v = Long.parseLong(s.substring(1), 16);
		return new Color((int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
	}

	/** Resolves transient partner fields, creates the loaded children, then runs doCreate() (once). */
	@Override
	public void create() {
		if (isCreated() || creating) {
			return;
		}
		creating = true;
		try {
			resolve();
			super.create();
		} finally {
			creating = false;
		}
	}

	/** Fills the transient partners of String fields, and creates the loaded children. */
	private void resolve() {
		Map<String, Field> fields = fields(getClass());
		Field f = null;
		String value = null;
		try {
			for (Field t : fields.values()) {
				Class<?> type = t.getType();
				if (!Modifier.isTransient(t.getModifiers()) || !(Resource.class.isAssignableFrom(type) || type.isInterface() && !type.getName().startsWith("java."))) {
					continue;
				}
				Field partner = null;
				for (Field s : fields.values()) {
					if (s.getType() == String.class && t.getName().startsWith(s.getName()) && !t.getName().equals(s.getName())
							&& (partner == null || s.getName().length() > partner.getName().length())) {
						partner = s;
					}
				}
				if (partner == null) {
					continue;
				}
				f = t;
				value = (String) partner.get(this);
				if (value != null && !value.isEmpty()) {
					t.set(this, Resources.get(value));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Creating " + getClass().getName() + " " + getName() + ": field " + (f == null ? "?" : f.getName()) + " <- \"" + value + "\": " + e.getMessage(), e);
		}
		if (children != null) {
			for (Resource r : children) {
				r.create();
			}
		}
	}
}
