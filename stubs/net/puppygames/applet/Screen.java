/* Stand-in for the engine's Screen, written from the game's calls. */
package net.puppygames.applet;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteAllocator;
import com.shavenpuppy.jglib.sprites.SpriteEngine;

import net.puppygames.applet.widgets.Table;

/**
 * A screen: a resource whose entry holds its {@code <area>} layout (logical pixels, y up, origin bottom left). Open
 * screens form a stack: the top one gets the input, all are ticked and drawn bottom to top. A screen whose entry says
 * {@code dialog="true"} opens over the current one (which becomes blocked); any other screen closes the stack first.
 */
public abstract class Screen extends Feature implements SpriteAllocator {
	private static final long serialVersionUID = 1L;

	/** The open screens, bottom first */
	private static final List<Screen> STACK = new ArrayList<Screen>();

	/** The closed screens not yet cleaned up: a screen may close itself from its own tick */
	private static final List<Screen> CLOSED = new ArrayList<Screen>();

	/** Opens over the current screen instead of replacing it */
	protected boolean dialog;

	private transient List<Area> areaList = new ArrayList<Area>();
	private transient List<Tickable> tickableList = new ArrayList<Tickable>();
	private transient List<Table> tableList = new ArrayList<Table>();
	private transient SpriteEngine spriteEngine;
	private transient Area grabbedArea, hoveredArea, pressedArea;
	private transient float alpha = 1.0f;

	/** The font: the GL context its texture was made in, the texture, each glyph's width, and the glyph cell's size */
	private static Object fontContext;
	private static int fontTexture, cellW, cellH;
	private static final int[] GLYPH_WIDTH = new int[95];

	/** Makes a screen; the name is its registry and layout name. */
	public Screen(String name) {
		super(name);
	}

	/** Loads the fields (Feature rules), then the {@code <area>} children. */
	@Override
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("area")) {
				Area a = new Area();
				a.load((Element) n, loader);
				areaList.add(a);
			}
		}
	}

	/** Builds the screen (areas are loaded already), then runs doCreateScreen(). */
	@Override
	protected void doCreate() {
		for (Class<?> c = getClass(); c != Screen.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && Table.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						Table t = (Table) f.get(this);
						if (t != null) {
							tableList.add(t);
						}
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		doCreateScreen();
	}

	/** Hook: the screen is being created; its areas exist. */
	protected void doCreateScreen() {
	}

	/** Hook: the screen opened. */
	protected void onOpen() {
	}

	/** Hook: the screen closed. */
	protected void onClose() {
	}

	/** Hook: the screen above this one closed. */
	protected void onReopen() {
	}

	/** Hook: the area was clicked. */
	protected void onClicked(String id) {
	}

	/** Hook: the mouse entered (on) or left an area. */
	protected void onHover(String id, boolean on) {
	}

	/** Hook: each tick. */
	protected void doTick() {
	}

	/** Hook: each frame after the tick. */
	protected void doUpdate() {
	}

	/** Hook: the screen closed; release what it holds. */
	protected void doCleanup() {
	}

	/** Hook: before the sprites are drawn. */
	protected void preRender() {
	}

	/** Hook: after the sprites and tickables are drawn. */
	protected void postRender() {
	}

	/** Hook: the window size changed. */
	protected void onResized() {
	}

	/** @return the top open screen, or null */
	public static Screen getTopScreen() {
		return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
	}

	/** @return a copy of the open screens, bottom first */
	static List<Screen> getOpenScreens() {
		return new ArrayList<Screen>(STACK);
	}

	/** Puts the screen on top (creating it first if needed), closing the others unless it is a dialog; then onOpen(). */
	public void open() {
		if (!isCreated()) {
			create();
		}
		if (!dialog) {
			for (int i = STACK.size(); -- i >= 0; ) {
				if (i < STACK.size()) {
					STACK.get(i).closeScreen(false);
				}
			}
		} else if (STACK.contains(this)) {
			closeScreen(false);
		}
		if (CLOSED.remove(this)) {
			cleanup();
		}
		STACK.add(this);
		onOpen();
	}

	/** Closes the screen (onClose; doCleanup after this frame's ticks); the screen beneath gets onReopen(). */
	public void close() {
		closeScreen(true);
	}

	private void closeScreen(boolean reopen) {
		int i = STACK.indexOf(this);
		if (i < 0) {
			return;
		}
		STACK.remove(i);
		grabbedArea = hoveredArea = pressedArea = null;
		onClose();
		CLOSED.add(this);
		if (reopen && i == STACK.size() && i > 0) {
			STACK.get(i - 1).onReopen();
		}
	}

	/** Cleans up the screens closed since the last call (the game calls it after each frame's ticks). */
	static void cleanupClosed() {
		while (!CLOSED.isEmpty()) {
			CLOSED.remove(0).cleanup();
		}
	}

	private void cleanup() {
		doCleanup();
		for (Tickable t : new ArrayList<Tickable>(tickableList)) {
			t.remove();
		}
		tickableList.clear();
	}

	/** Makes the screen live off the stack (created, onOpen run); its owner calls tick, update and render. */
	public void forceOpen() {
		if (!isCreated()) {
			create();
		}
		onOpen();
	}

	/** @return true while another screen is open above this one */
	public boolean isBlocked() {
		int i = STACK.indexOf(this);
		return i >= 0 && i < STACK.size() - 1;
	}

	/** Ticks the sprites, the tickables, then doTick(). */
	public void tick() {
		engine().tick();
		for (Tickable t : new ArrayList<Tickable>(tickableList)) {
			if (t.isActive()) {
				t.tick();
			}
		}
		doTick();
	}

	/** Updates the tickables (dropping inactive ones), then doUpdate(). */
	public void update() {
		for (Tickable t : new ArrayList<Tickable>(tickableList)) {
			if (t.isActive()) {
				t.update();
			}
			if (!t.isActive()) {
				tickableList.remove(t);
			}
		}
		doUpdate();
	}

	/**
	 * Draws the screen: preRender, renderSprites, postRender, then the visible areas as outlines with their text, then the
	 * tables; a screen under another one shows no text or rows, so that the text above can be read.
	 */
	public void render() {
		preRender();
		renderSprites(engine(), alpha);
		postRender();
		Game.defaultScreenInitRender(this);
		boolean text = !isBlocked();
		for (Area a : areaList) {
			if (a.isVisible()) {
				org.lwjgl.util.ReadableRectangle b = a.getBounds();
				float c = a == hoveredArea ? 1.0f : a.isEnabled() ? 0.7f : 0.35f;
				GL11.glColor4f(c, c, c, alpha);
				drawOutline(b.getX(), b.getY(), b.getWidth(), b.getHeight());
				if (text && a.getText() != null) {
					GL11.glColor4f(1, 1, 1, alpha);
					drawText(a.getText(), b.getX(), b.getY(), b.getWidth(), b.getHeight());
				}
			}
		}
		for (Table t : tableList) {
			Area a = getArea(t.getID());
			if (text && a.isVisible()) {
				GL11.glColor4f(1, 1, 1, alpha);
				t.render(a.getBounds());
			}
		}
		GL11.glColor4f(1, 1, 1, 1);
	}

	/** Outlines the box (x, y, w, h) in the current colour. */
	public static void drawOutline(int x, int y, int w, int h) {
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex2f(x + 0.5f, y + 0.5f);
		GL11.glVertex2f(x + w - 0.5f, y + 0.5f);
		GL11.glVertex2f(x + w - 0.5f, y + h - 0.5f);
		GL11.glVertex2f(x + 0.5f, y + h - 0.5f);
		GL11.glEnd();
	}

	/**
	 * Draws the text in the current colour, centred in the box (x, y, w, h): {@code {color:...}} markup dropped, lines
	 * broken at \n and wrapped to w; lines that fall below the box are left out.
	 */
	public static void drawText(String text, int x, int y, int w, int h) {
		if (fontContext != GLContext.getCapabilities()) {
			makeFont();
		}
		List<String> lines = new ArrayList<String>();
		for (String s : text.replaceAll("\\{color:[^}]*\\}", "").split("\n", -1)) {
			while (textWidth(s) > w) {
				int n = s.length();
				while (n > 1 && textWidth(s.substring(0, n)) > w) {
					n --;
				}
				int space = s.lastIndexOf(' ', n);
				lines.add(s.substring(0, space > 0 ? space : n));
				s = s.substring(space > 0 ? space + 1 : n);
			}
			lines.add(s);
		}
		int top = y + h - Math.max(0, (h - lines.size() * cellH) / 2);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, fontTexture);
		GL11.glBegin(GL11.GL_QUADS);
		for (int i = 0; i < lines.size() && top - (i + 1) * cellH >= y; i ++) {
			String s = lines.get(i);
			float cx = x + (w - textWidth(s)) / 2, cy = top - (i + 1) * cellH;
			for (int j = 0; j < s.length(); j ++) {
				int g = glyph(s.charAt(j));
				float u = (g % 16) / 16.0f, v = (g / 16) / 6.0f, du = GLYPH_WIDTH[g] / (16.0f * cellW), dv = 1 / 6.0f;
				GL11.glTexCoord2f(u, v + dv);
				GL11.glVertex2f(cx, cy);
				GL11.glTexCoord2f(u + du, v + dv);
				GL11.glVertex2f(cx + GLYPH_WIDTH[g], cy);
				GL11.glTexCoord2f(u + du, v);
				GL11.glVertex2f(cx + GLYPH_WIDTH[g], cy + cellH);
				GL11.glTexCoord2f(u, v);
				GL11.glVertex2f(cx, cy + cellH);
				cx += GLYPH_WIDTH[g];
			}
		}
		GL11.glEnd();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	/** @return the glyph index of a character: printable ASCII from 0, anything else as '?' */
	private static int glyph(char c) {
		return (c < ' ' || c > '~' ? '?' : c) - ' ';
	}

	/** @return the width of the text in pixels */
	private static int textWidth(String s) {
		int ret = 0;
		for (int i = 0; i < s.length(); i ++) {
			ret += GLYPH_WIDTH[glyph(s.charAt(i))];
		}
		return ret;
	}

	/** Makes the font texture in the current GL context: java.awt's bold sans serif, printable ASCII, 16 glyphs a row. */
	private static void makeFont() {
		java.awt.Font f = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 11);
		java.awt.FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(f);
		for (int g = 0; g < GLYPH_WIDTH.length; g ++) {
			GLYPH_WIDTH[g] = fm.charWidth(' ' + g);
			cellW = Math.max(cellW, GLYPH_WIDTH[g]);
		}
		cellH = fm.getHeight();
		BufferedImage img = new BufferedImage(16 * cellW, 6 * cellH, BufferedImage.TYPE_BYTE_GRAY);
		java.awt.Graphics2D gr = img.createGraphics();
		gr.setFont(f);
		gr.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int g = 0; g < GLYPH_WIDTH.length; g ++) {
			gr.drawString(String.valueOf((char) (' ' + g)), (g % 16) * cellW, (g / 16) * cellH + fm.getAscent());
		}
		byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		fontTexture = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, fontTexture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA, img.getWidth(), img.getHeight(), 0, GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, BufferUtils.createByteBuffer(px.length).put(px).flip());
		fontContext = GLContext.getCapabilities();
	}

	/** Draws the sprite engine, then the spawned TickableObjects by layer. */
	protected void renderSprites(SpriteEngine engine, float alpha) {
		engine.render();
		List<TickableObject> objs = new ArrayList<TickableObject>();
		for (Tickable t : tickableList) {
			if (t instanceof TickableObject && t.isActive()) {
				objs.add((TickableObject) t);
			}
		}
		objs.sort((a, b) -> Integer.compare(a.getLayer(), b.getLayer()));
		for (TickableObject o : objs) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			o.doRender();
		}
	}

	/** Handles a mouse event on this (top) screen: hover, grab on press, click on release over the pressed area. */
	void onMouse(int x, int y, int button, boolean down) {
		Area over = null;
		for (Area a : areaList) {
			if (a.isVisible() && a.isEnabled() && a.contains(x, y) && (over == null || a.getLayer() >= over.getLayer())) {
				over = a;
			}
		}
		if (over != hoveredArea) {
			Area old = hoveredArea;
			hoveredArea = over;
			if (old != null) {
				onHover(old.getID(), false);
			}
			if (over != null) {
				onHover(over.getID(), true);
			}
		}
		if (button != 0) {
			return;
		}
		if (down) {
			pressedArea = grabbedArea = over;
		} else {
			Area pressed = pressedArea;
			pressedArea = grabbedArea = null;
			if (pressed != null && pressed == over) {
				for (Table t : tableList) {
					if (pressed.getID().equals(t.getID())) {
						t.select(x, y, pressed.getBounds());
					}
				}
				onClicked(pressed.getID());
			}
		}
	}

	/** @return the area with the id; an unknown id gets a new invisible area */
	public Area getArea(String id) {
		for (Area a : areaList) {
			if (id.equals(a.getID())) {
				return a;
			}
		}
		Area a = new Area(id);
		areaList.add(a);
		return a;
	}

	/** @return the areas (the live list) */
	public List<Area> getAreas() {
		return areaList;
	}

	/** @return the areas whose bounds hold the point, visible or not */
	public List<Area> getAreasUnder(int x, int y) {
		List<Area> ret = new ArrayList<Area>();
		for (Area a : areaList) {
			if (a.contains(x, y)) {
				ret.add(a);
			}
		}
		return ret;
	}

	/** Shows or hides an area. */
	public void setVisible(String id, boolean visible) {
		getArea(id).setVisible(visible);
	}

	/** Enables or disables an area. */
	public void setEnabled(String id, boolean enabled) {
		getArea(id).setEnabled(enabled);
	}

	/** Enables or disables every area of the group. */
	public void setGroupEnabled(String group, boolean enabled) {
		for (Area a : areaList) {
			if (group.equals(a.getGroup())) {
				a.setEnabled(enabled);
			}
		}
	}

	/** Shows or hides every area of the group. */
	public void setGroupVisible(String group, boolean visible) {
		for (Area a : areaList) {
			if (group.equals(a.getGroup())) {
				a.setVisible(visible);
			}
		}
	}

	/** Sets (or with null clears) the grabbed area. */
	public void setGrabbed(Area a) {
		grabbedArea = a;
	}

	/** @return the area grabbed by the mouse, or null */
	public Area getGrabbed() {
		return grabbedArea;
	}

	/** @return the logical mouse x, 0..width-1 */
	public int getMouseX() {
		return Mouse.isCreated() ? Math.max(0, Math.min(getWidth() - 1, (int) physicalXtoLogicalX(Mouse.getX()))) : 0;
	}

	/** @return the logical mouse y (up), 0..height-1 */
	public int getMouseY() {
		return Mouse.isCreated() ? Math.max(0, Math.min(getHeight() - 1, (int) physicalYtoLogicalY(Mouse.getY()))) : 0;
	}

	/** @return the logical width */
	public int getWidth() {
		return Game.getWidth();
	}

	/** @return the logical height */
	public int getHeight() {
		return Game.getHeight();
	}

	/** @return a new sprite from this screen's sprite engine */
	@Override
	public Sprite allocateSprite(Serializable owner) {
		return engine().allocateSprite(owner);
	}

	private SpriteEngine engine() {
		if (spriteEngine == null) {
			spriteEngine = new SpriteEngine();
		}
		return spriteEngine;
	}

	/** Ticks and updates t every frame until it is no longer active. */
	public void addTickable(Tickable t) {
		if (!tickableList.contains(t)) {
			tickableList.add(t);
		}
	}

	/** Sets the alpha passed to renderSprites. */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/** @return physical x as logical x */
	public float physicalXtoLogicalX(float x) {
		return x / Game.getScale();
	}

	/** @return physical y as logical y */
	public float physicalYtoLogicalY(float y) {
		return y / Game.getScale();
	}
}
