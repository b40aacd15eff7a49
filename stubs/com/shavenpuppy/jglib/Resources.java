/* Stand-in for the engine's Resources, written from the game's calls. */
package com.shavenpuppy.jglib;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The registry of named resources, and the XML loader that fills it. */
public final class Resources {

	/** Registered resources by name, in registration order */
	private static final Map<String, Resource> REGISTRY = new LinkedHashMap<String, Resource>();

	/** The loader: builds the class named by an element's class attribute and registers it if it has a name */
	public static final Resource.Loader LOADER = new Resource.Loader() {
		@Override
		public Resource load(Element element) throws Exception {
			String className = element.getAttribute("class");
			String name = element.hasAttribute("name") ? element.getAttribute("name") : null;
			if (className.isEmpty()) {
				throw new Exception("<" + element.getTagName() + (name == null ? "" : " name=\"" + name + "\"") + ">: no class attribute");
			}
			Resource r;
			try {
				Class<?> c = Class.forName(className);
				Constructor<?> ctor;
				try {
					ctor = c.getConstructor(String.class);
					r = (Resource) ctor.newInstance(name);
				} catch (NoSuchMethodException e) {
					r = (Resource) c.getConstructor().newInstance();
					r.setName(name);
				}
			} catch (Exception e) {
				throw new Exception("<" + element.getTagName() + " class=\"" + className + "\">: cannot make an instance: " + e, e);
			}
			r.load(element, this);
			if (name != null) {
				put(r);
			}
			return r;
		}
	};

	/** @return the registered resource of that name, created first if needed; throws a RuntimeException if unknown */
	@SuppressWarnings("unchecked")
	public static <T> T get(String name) {
		Resource r = REGISTRY.get(name);
		if (r == null) {
			throw new RuntimeException("Resource not found: " + name);
		}
		if (!r.isCreated()) {
			r.create();
		}
		return (T) r;
	}

	/** Registers the resource under its name and runs its doRegister(). */
	public static void put(Resource resource) {
		if (resource.getName() == null) {
			throw new IllegalArgumentException("Resource has no name: " + resource);
		}
		REGISTRY.put(resource.getName(), resource);
		resource.doRegister();
	}

	/** Loads every child element of the XML document's root (registering the named ones in file order), then creates them all. */
	public static void load(InputStream xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		List<Resource> loaded = new ArrayList<Resource>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				loaded.add(LOADER.load((Element) n));
			}
		}
		for (Resource r : loaded) {
			try {
				r.create();
			} catch (RuntimeException e) {
				throw new Exception("Creating resource " + r.getName() + " (" + r.getClass().getName() + "): " + e.getMessage(), e);
			}
		}
	}

	/** @return the registered resources of the given type, in registration order */
	public static <T> List<T> getAll(Class<T> type) {
		List<T> ret = new ArrayList<T>();
		for (Resource r : REGISTRY.values()) {
			if (type.isInstance(r)) {
				ret.add(type.cast(r));
			}
		}
		return ret;
	}
}
