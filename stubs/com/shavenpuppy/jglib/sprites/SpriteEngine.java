/* Stand-in for the engine's SpriteEngine, written from the game's calls. */
package com.shavenpuppy.jglib.sprites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.ReadableColor;

import com.shavenpuppy.jglib.Resource;

/** Owns sprites: runs their animations and draws them as flat coloured quads. */
public class SpriteEngine extends Resource implements SpriteAllocator {
	private static final long serialVersionUID = 1L;

	/** Draw order: layer, sub-layer, then higher (y - y-sort offset) first */
	private static final Comparator<Sprite> ORDER = new Comparator<Sprite>() {
		@Override
		public int compare(Sprite a, Sprite b) {
			if (a.getLayer() != b.getLayer()) {
				return Integer.compare(a.getLayer(), b.getLayer());
			}
			if (a.getSubLayer() != b.getSubLayer()) {
				return Integer.compare(a.getSubLayer(), b.getSubLayer());
			}
			return Float.compare(b.getY() - b.getYSortOffset(), a.getY() - a.getYSortOffset());
		}
	};

	/** The live sprites, in allocation order */
	private final List<Sprite> sprites = new ArrayList<Sprite>();

	/** Makes an empty engine. */
	public SpriteEngine() {
	}

	@Override
	public Sprite allocateSprite(Serializable owner) {
		Sprite s = new Sprite(owner);
		sprites.add(s);
		return s;
	}

	/** Drops deallocated sprites and runs each live sprite's animation. */
	public void tick() {
		dropDead();
		for (Sprite s : new ArrayList<Sprite>(sprites)) {
			s.tick();
		}
		dropDead();
	}

	/** Removes deallocated sprites. */
	private void dropDead() {
		sprites.removeIf(s -> !s.isAllocated());
	}

	/** Draws the visible sprites, sorted, with the current GL matrices. */
	public void render() {
		List<Sprite> todo = new ArrayList<Sprite>(sprites.size());
		for (Sprite s : sprites) {
			if (s.isAllocated() && s.isVisible() && s.getAlpha() > 0) {
				todo.add(s);
			}
		}
		if (todo.isEmpty()) {
			return;
		}
		todo.sort(ORDER);
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_COLOR_BUFFER_BIT);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		for (Sprite s : todo) {
			SpriteImage img = s.getImage();
			float w = img == null ? 16 : img.getWidth(), h = img == null ? 16 : img.getHeight();
			float hx = img == null ? 0 : img.getHotspotX(), hy = img == null ? 0 : img.getHotspotY();
			ReadableColor c = s.getColors() == null ? ReadableColor.WHITE : s.getColors();
			GL11.glPushMatrix();
			GL11.glTranslatef(s.getX() + s.getOffsetX(), s.getY() + s.getOffsetY(), 0.0f);
			if (s.getAngle() != 0) {
				GL11.glRotatef(s.getAngle() * 360.0f / 65536.0f, 0.0f, 0.0f, 1.0f);
			}
			float scale = s.getScale() / 65536.0f;
			GL11.glScalef(scale * s.getXScale() / 65536.0f, scale * s.getYScale() / 65536.0f, 1.0f);
			GL11.glColor4ub(c.getRedByte(), c.getGreenByte(), c.getBlueByte(), (byte) (c.getAlpha() * Math.min(255, s.getAlpha()) / 255));
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex2f(-hx, -hy);
			GL11.glVertex2f(w - hx, -hy);
			GL11.glVertex2f(w - hx, h - hy);
			GL11.glVertex2f(-hx, h - hy);
			GL11.glEnd();
			GL11.glPopMatrix();
		}
		GL11.glPopAttrib();
	}
}
