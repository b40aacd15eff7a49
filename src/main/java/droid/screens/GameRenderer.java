package droid.screens;

import droid.MapRenderer;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * A screen that shows the map through a {@link MapRenderer}. Its coordinates are centred on the screen, and its scale
 * is the logical width of the view: larger scales show more of the map.
 */
public abstract class GameRenderer extends Screen {

	private static final long serialVersionUID = 1L;

	/** Scale limits */
	private static final int MIN_SCALE = 384, MAX_SCALE = 2048;

	private transient MapRenderer renderer;
	private transient int scale, targetScale, width, height;

	/**
	 * @param layout the screen's resource name
	 */
	public GameRenderer(String layout) {
		super(layout);
	}

	/** Creates the map renderer at the window's size, before the screen itself */
	@Override
	protected void doCreate() {
		// The view starts at one logical pixel per game pixel, and no zoom is under way.
		scale = targetScale = Game.getWidth();
		width = scale;
		// Keeps the window's aspect: an 800x600 game at scale 1024 gives a height of 768.
		height = scale * Game.getHeight() / Game.getWidth();
		// The renderer is sized in tiles, six more each way than the view holds.
		renderer = new MapRenderer(this, width / MapRenderer.TILE_SIZE + 6, height / MapRenderer.TILE_SIZE + 6);
		super.doCreate();
	}

	/** @return the map renderer */
	public MapRenderer getRenderer() {
		return renderer;
	}

	/** Moves the scale towards the target scale */
	@Override
	protected void doTick() {
		if (scale != targetScale) {
			int d = targetScale - scale;
			// Covers an eighth of the gap each tick and snaps once under 8, so it always arrives.
			// 1024 towards 512 moves to 960, then 904, and so on.
			doSetScale(scale + (Math.abs(d) < 8 ? d : d / 8));
		}
	}

	/** Sets the scale now and resizes the view */
	protected void doSetScale(int newScale) {
		scale = newScale;
		width = scale;
		height = scale * Game.getHeight() / Game.getWidth();
		renderer.onResized(width, height);
	}

	/** Zooms smoothly to the scale (clamped to the limits) */
	public void setScale(int newScale) {
		// Only this path clamps; setScaleFast() takes any value.
		targetScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
	}

	/** Sets the scale at once */
	public void setScaleFast(int newScale) {
		// targetScale moves too, or doTick() would ease back to the old target.
		targetScale = newScale;
		doSetScale(newScale);
	}

	/** @return the current scale */
	public int getScale() {
		return scale;
	}

	/** @return the scale being zoomed to */
	public int getTargetScale() {
		return targetScale;
	}

	/** @return the smallest scale */
	public int getMinScale() {
		return MIN_SCALE;
	}

	/** @return the largest scale */
	public int getMaxScale() {
		return MAX_SCALE;
	}

	/** @return the view width in logical pixels at the current scale */
	@Override
	public int getWidth() {
		return width;
	}

	/** @return the view height in logical pixels at the current scale */
	@Override
	public int getHeight() {
		return height;
	}

	/** @return the mouse x relative to the screen centre, at the current scale */
	@Override
	public int getMouseX() {
		// Scales the offset from the centre by view width over game width. With game width 800 and
		// scale 1600, logical x 600 gives (600 - 400) * 2 = 400. Without a mouse it is 0.
		return Mouse.isCreated() ? (int) ((physicalXtoLogicalX(Mouse.getX()) - Game.getWidth() / 2f) * width / Game.getWidth()) : 0;
	}

	/** @return the mouse y relative to the screen centre, at the current scale */
	@Override
	public int getMouseY() {
		return Mouse.isCreated() ? (int) ((physicalYtoLogicalY(Mouse.getY()) - Game.getHeight() / 2f) * height / Game.getHeight()) : 0;
	}

	/** @return a centred x as a window pixel */
	public float logicalXtoPhysicalX(float x) {
		return (x + width / 2f) * Game.getPhysicalWidth() / width;
	}

	/** @return a centred y as a window pixel */
	public float logicalYtoPhysicalY(float y) {
		return (y + height / 2f) * Game.getPhysicalHeight() / height;
	}

	/** Re-applies the scale after a window change */
	@Override
	public void onResized() {
		// Recomputes the height from the new window aspect at the same scale.
		doSetScale(scale);
	}

	/** Releases the renderer's map and sprites */
	@Override
	public void doCleanup() {
		renderer.cleanup();
	}

	@Override
	protected void preRender() {
		doPreRender();
	}

	@Override
	protected void postRender() {
		doPostRender();
	}

	/** Sets up a projection centred on the screen at the current scale */
	protected void doPreRender() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// -width / 2 is integer division, so an odd width projects one pixel narrower than width.
		GL11.glOrtho(-width / 2, width / 2, -height / 2, height / 2, -1000, 1000);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
	}

	/** Hook: after the sprites are drawn */
	protected void doPostRender() {
	}
}
