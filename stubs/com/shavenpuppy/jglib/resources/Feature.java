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
 * A resource whose fields are filled from its XML element by reflection: attributes fill primitive, String, int[] and
 * colour fields of the same name; child elements with a class attribute fill (or are appended to the List in) the field
 * named by their tag; children with a ref attribute get the named resource at create time. create() also resolves each
 * transient field whose name starts with the name of a non-null String field to the resource that String names.
 */
public class Feature extends Resource {
	private static final long serialVersionUID = 1L;

	/** Loadable fields per class, most derived first */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/** Resources loaded from child elements, created with this one */
	private transient List<Resource> children;

	/** Child refs to resolve at create time: {Field, list index or null, resource name} */
	private transient List<Object[]> refs;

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
			boolean isRef = child.hasAttribute("ref") && !child.hasAttribute("class");
			if (!isRef && !child.hasAttribute("class")) {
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
			if (isRef) {
				if (refs == null) {
					refs = new ArrayList<Object[]>();
				}
				refs.add(new Object[] {f, isList ? Integer.valueOf(list.size()) : null, child.getAttribute("ref")});
				if (isList) {
					list.add(null);
				}
				continue;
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
		} else if (type == long.class) {
			return Long.valueOf(s);
		} else if (type == double.class) {
			return Double.valueOf(s);
		} else if (type == short.class) {
			return Short.valueOf(s);
		} else if (type == byte.class) {
			return Byte.valueOf(s);
		} else if (type == char.class) {
			if (v.length() != 1) {
				throw new Exception("not a single character");
			}
			return Character.valueOf(v.charAt(0));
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
		} else if (type == ReadableColor.class || type == Color.class) {
			return parseColor(s);
		}
		throw new Exception("field type " + type.getName() + " cannot be read from an attribute");
	}

	/** @return the colour written as #RRGGBB, #RRGGBBAA or r,g,b[,a] (0..255) */
	private static Color parseColor(String s) throws Exception {
		if (s.startsWith("#") && (s.length() == 7 || s.length() == 9)) {
			long v = Long.parseLong(s.substring(1), 16);
			if (s.length() == 7) {
				return new Color((int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
			}
			return new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
		}
		String[] p = s.split(",");
		if (p.length != 3 && p.length != 4) {
			throw new Exception("not a colour (#RRGGBB, #RRGGBBAA or r,g,b[,a])");
		}
		int[] c = new int[] {0, 0, 0, 255};
		for (int i = 0; i < p.length; i ++) {
			c[i] = Integer.parseInt(p[i].trim());
			if (c[i] < 0 || c[i] > 255) {
				throw new Exception("colour component out of 0..255");
			}
		}
		return new Color(c[0], c[1], c[2], c[3]);
	}

	/** Resolves child refs and transient partner fields, creates the loaded children, then runs doCreate() (once). */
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

	/** Fills the ref children and the transient partners of String fields, and creates the loaded children. */
	@SuppressWarnings("unchecked")
	private void resolve() {
		Map<String, Field> fields = fields(getClass());
		Field f = null;
		String value = null;
		try {
			if (refs != null) {
				for (Object[] ref : refs) {
					f = (Field) ref[0];
					value = (String) ref[2];
					Object r = Resources.get(value);
					if (ref[1] != null) {
						((List<Object>) f.get(this)).set((Integer) ref[1], r);
					} else {
						f.set(this, r);
					}
				}
			}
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
