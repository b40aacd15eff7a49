/* Stand-in for the engine's AsynchronousPanel, written from the game's calls. */
package net.puppygames.applet.widgets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.ReadableDimension;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.TickableObject;

/**
 * A box shown while an AsynchronousOperation runs: spawn() starts op.run() on a worker thread; when it ends
 * (normally or by an exception) the panel removes itself and op.onCompleted() runs on the game thread.
 */
public class AsynchronousPanel extends TickableObject {
	private static final long serialVersionUID = 1L;

	private final ReadableDimension size;
	private final transient AsynchronousOperation op;

	/** Makes a panel of the given size for the operation. */
	public AsynchronousPanel(ReadableDimension size, boolean modal, AsynchronousOperation op) {
		this.size = size;
		this.op = op;
		setLayer(1000);
	}

	@Override
	protected void doSpawn() {
		Thread t = new Thread("AsynchronousPanel " + op.getTitle()) {
			@Override
			public void run() {
				try {
					op.run();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					Game.invokeLater(new Runnable() {
						@Override
						public void run() {
							remove();
							op.onCompleted();
						}
					});
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Draws a translucent box of its size in the middle of the screen. */
	@Override
	protected void render() {
		Screen s = getScreen();
		float w = size.getWidth(), h = size.getHeight(), x = (s.getWidth() - w) / 2, y = (s.getHeight() - h) / 2;
		GL11.glColor4f(0, 0, 0, 0.75f);
		GL11.glRectf(x, y, x + w, y + h);
		GL11.glColor4f(1, 1, 1, 1);
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex2f(x, y);
		GL11.glVertex2f(x + w, y);
		GL11.glVertex2f(x + w, y + h);
		GL11.glVertex2f(x, y + h);
		GL11.glEnd();
	}
}
