/* Stand-in for the engine's Resource, written from the game's calls. */
package com.shavenpuppy.jglib;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Element;

/** A named, loadable object with a create/destroy life cycle. */
public abstract class Resource implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Builds resources from XML elements. */
	public interface Loader {
		/** Loads the resource the element describes. */
		Resource load(Element element) throws Exception;
	}

	/** The registry name, or null */
	private String name;

	/** Whether create() has run */
	private transient boolean created;

	/** Makes an unnamed resource. */
	public Resource() {
	}

	/** Makes a named resource. */
	public Resource(String name) {
		this.name = name;
	}

	/** @return the registry name, or null */
	public String getName() {
		return name;
	}

	/** Sets the registry name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Loads this resource's settings from the element (base: nothing). */
	public void load(Element element, Resource.Loader loader) throws Exception {
	}

	/** Creates the resource once: marks it created, then runs doCreate(). */
	public void create() {
		if (created) {
			return;
		}
		created = true;
		doCreate();
	}

	/** Destroys the resource: runs doDestroy() and clears the created flag. */
	public void destroy() {
		doDestroy();
		created = false;
	}

	/** @return true once create() has run (and destroy() has not since) */
	public boolean isCreated() {
		return created;
	}

	/** Hook for create(). */
	protected void doCreate() {
	}

	/** Hook for destroy(). */
	protected void doDestroy() {
	}

	/** Hook run when the resource enters the registry. */
	protected void doRegister() {
	}

	/** Hook run when the resource leaves the registry. */
	protected void doDeregister() {
	}

	/** Writes this resource's own attributes as XML. */
	protected void doToXML(XMLResourceWriter writer) throws IOException {
	}
}
