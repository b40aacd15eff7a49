/* Stand-in for the engine's TickableObject, written from the game's calls. */
package net.puppygames.applet;

import java.io.Serializable;

import org.lwjgl.opengl.GL11;

import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.SimpleRenderer;

/**
 * An object spawned on a screen, which ticks, updates and renders it (by layer) every frame until remove(). In
 * render() it draws with immediate-mode vertices: glVertex2f returns consecutive indices that glRender(mode, indices)
 * draws with the colour and texture coordinate current when each vertex was given.
 */
public abstract class TickableObject implements Tickable, SimpleRenderer, Serializable {
	private static final long serialVersionUID = 1L;

	/* Field names are prefixed so that they never hide the names anonymous subclasses take from their outer class. */
	private transient Screen tickScreen;
	private int tickLayer;
	private boolean tickVisible = true, tickActive, tickCreated;

	/** Vertex data of the current render: x, y, r, g, b, a, s, t per vertex */
	private transient float[] tickVerts;
	private transient int tickCount;
	private transient float tickR = 1, tickG = 1, tickB = 1, tickA = 1, tickS, tickT;

	/** Makes an unspawned object. */
	public TickableObject() {
	}

	/** Creates it (once), running doCreate(). */
	public void create() {
		if (!tickCreated) {
			tickCreated = true;
			doCreate();
		}
	}

	/** Hook for create(). */
	protected void doCreate() {
	}

	/** Hook for the end of the object, run by remove() after doRemove(). */
	protected void doDestroy() {
	}

	/** Registers it on the screen (if any), which then ticks, updates and renders it. */
	public void spawn(Screen screen) {
		create();
		tickScreen = screen;
		tickActive = true;
		if (screen != null) {
			screen.addTickable(this);
		}
		doSpawn();
	}

	/** Hook for spawn(). */
	protected void doSpawn() {
	}

	/** Ends it: it leaves its screen, then doRemove() and doDestroy() run. */
	@Override
	public void remove() {
		if (!tickActive) {
			return;
		}
		tickActive = false;
		doRemove();
		if (tickCreated) {
			tickCreated = false;
			doDestroy();
		}
	}

	/** Hook for remove(). */
	protected void doRemove() {
	}

	/** @return the screen it was spawned on, or null */
	public Screen getScreen() {
		return tickScreen;
	}

	@Override
	public boolean isActive() {
		return tickActive;
	}

	@Override
	public void tick() {
	}

	@Override
	public void update() {
	}

	/** Sets the render layer (higher draws later). */
	public void setLayer(int layer) {
		tickLayer = layer;
	}

	/** @return the render layer */
	public int getLayer() {
		return tickLayer;
	}

	/** @return true if visible */
	public boolean isVisible() {
		return tickVisible;
	}

	/** Shows or hides it. */
	public void setVisible(boolean visible) {
		tickVisible = visible;
	}

	/** Draws it, in screen coordinates. */
	protected abstract void render();

	/** Called by the screen: resets the vertex list, then runs render(). */
	final void doRender() {
		tickCount = 0;
		tickR = tickG = tickB = tickA = 1;
		render();
	}

	/** Runs the GL state callback now. */
	@Override
	public void glRender(GLRenderable renderable) {
		renderable.render();
	}

	/** Draws the given vertices as a primitive. */
	@Override
	public void glRender(int glPrimitive, short[] indices) {
		GL11.glBegin(glPrimitive);
		for (short i : indices) {
			int o = i * 8;
			GL11.glColor4f(tickVerts[o + 2], tickVerts[o + 3], tickVerts[o + 4], tickVerts[o + 5]);
			GL11.glTexCoord2f(tickVerts[o + 6], tickVerts[o + 7]);
			GL11.glVertex2f(tickVerts[o], tickVerts[o + 1]);
		}
		GL11.glEnd();
	}

	/** Adds a vertex with the current colour and texture coordinate; @return its index */
	@Override
	public short glVertex2f(float x, float y) {
		if (tickVerts == null) {
			tickVerts = new float[256];
		} else if (tickCount * 8 + 8 > tickVerts.length) {
			tickVerts = java.util.Arrays.copyOf(tickVerts, tickVerts.length * 2);
		}
		int o = tickCount * 8;
		tickVerts[o] = x;
		tickVerts[o + 1] = y;
		tickVerts[o + 2] = tickR;
		tickVerts[o + 3] = tickG;
		tickVerts[o + 4] = tickB;
		tickVerts[o + 5] = tickA;
		tickVerts[o + 6] = tickS;
		tickVerts[o + 7] = tickT;
		return (short) tickCount ++;
	}

	/** Sets the colour of the following vertices. */
	@Override
	public void glColor4f(float r, float g, float b, float a) {
		tickR = r;
		tickG = g;
		tickB = b;
		tickA = a;
	}

	/** Sets the texture coordinate of the following vertices. */
	public void glTexCoord2f(float s, float t) {
		tickS = s;
		tickT = t;
	}
}
