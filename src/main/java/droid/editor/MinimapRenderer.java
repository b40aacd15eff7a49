package droid.editor;

import com.shavenpuppy.jglib.opengl.GLBaseTexture;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.resources.MappedColor;
import com.shavenpuppy.jglib.util.Util;

import droid.GameMap;
import droid.features.Tile;

import java.nio.ByteBuffer;

import net.puppygames.applet.TickableObject;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.OpenGLException;
import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;
import org.lwjgl.util.ReadableRectangle;
import org.lwjgl.util.Rectangle;

/**
 * Draws the minimap
 */
class MinimapRenderer extends TickableObject {

	/** Temporary array */
	private final static Tile[] temp = new Tile[GameMap.LAYERS];

	/** Scale */
	public final static int SCALE = 2;

	/** Fade speed */
	private final static int FADE_SPEED = 32;
	
	/** The map to be rendered */
	private GameMap map;

	/** The bounds of the rendered area */
	private final Rectangle bounds = new Rectangle();

	/** The origin of the rendered area */
	private final Point origin = new Point();

	/** The aperture (i.e. visible area of the map) */
	private final Rectangle aperture = new Rectangle();
	
	/** The minimap texture */
	private MinimapTexture minimapTexture;

	/** The width */
	private int width;

	/** The height */
	private int height;

	/** The layer */
	private int layer;

	/** The target alpha */
	private int targetAlpha;

	/** The alpha */
	private int alpha;

	/** A color used to indicate blank areas of the map */
	private MappedColor blankColor;

	/*
	 * Minimap texture
	 */
	private class MinimapTexture extends GLBaseTexture {

		/** The ByteBuffer for uploading */
		private ByteBuffer imageData;

		/** The texture width and height */
		private int texWidth, texHeight;
		
		/**
		 * Constructor
		 */
		public MinimapTexture() {
			target = GL11.GL_TEXTURE_2D;
		}

		/*
		 * (non-Javadoc)
		 * @see com.shavenpuppy.jglib.opengl.GLBaseTexture#doCreateTexture()
		 */
		protected void doCreateTexture() {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			// Rows are 3 bytes per texel, so an odd texel width gives rows that are not a multiple
			// of 4; e.g. 5 texels make a 15-byte row, which the default alignment of 4 would
			// misread.
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			ContextCapabilities capabilities = GLContext.getCapabilities();
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
	
			// Enable NPOT for texture size in case we have capabilities
			if (capabilities.GL_ARB_texture_non_power_of_two) {
				// The texture holds one texel per map tile, covering half the renderer's width and
				// height.
				texWidth = width / 2;
				texHeight = height / 2;
			} else {
				// Without NPOT support each side is rounded up, e.g. width 300 gives 150 texels,
				// stored in a 256-wide texture.
				texWidth = Util.nextPowerOf2(width / 2);
				texHeight = Util.nextPowerOf2(height / 2);
			}			
			// Sized for the whole texture at 3 bytes per RGB texel, although update only fills the
			// width/2 by height/2 corner.
			imageData = ByteBuffer.allocateDirect(texWidth * texHeight * 3);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, texWidth, texHeight, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, imageData);
		}
		
		@Override
		protected void doDestroy() throws OpenGLException {
			super.doDestroy();
			imageData = null;
		}

		/**
		 * @return the texWidth
		 */
		public int getWidth() {
			return texWidth;
		}

		/**
		 * @return the texHeight
		 */
		public int getHeight() {
			return texHeight;
		}

		/**
		 * Update texture
		 */
		private void update() {
			// One texel per tile, starting at the origin tile; e.g. origin (10, 4) with width 200
			// covers tiles 10 to 109 across.
			int yend = origin.getY() + height / 2;
			int xend = origin.getX() + width / 2;

			// Resets the position so writing starts at texel 0; the flip below then limits the
			// upload to what was written.
			imageData.clear();
			// With no map the whole region is drawn black.
			if (map == null) {
				for (int yy = origin.getY(); yy < yend; yy++) {
					for (int xx = origin.getX(); xx < xend; xx++) {
						imageData.put((byte) 0);
						imageData.put((byte) 0);
						imageData.put((byte) 0);
					}
				}
			} else {
				for (int yy = origin.getY(); yy < yend; yy++) {
					for (int xx = origin.getX(); xx < xend; xx++) {
						// The result fills the shared static temp array, so it must be read before
						// the next getTile call.
						Tile[] t = map.getTile(xx, yy, temp);
						ReadableColor c = null;
						// A tile with nothing in layer 0 counts as empty and is drawn black.
						if (t != null && t[0] != null) {
							// Scans from the highest layer down, so the topmost layer with a color
							// decides the texel.
							int i = t.length;
							while (--i >= 0) {
								if (t[i].getColor() != null) {
									c = t[i].getColor();
									break;
								}
							}
							// Tiles are present but none has a color, so the blank color marks the
							// spot.
							if (c == null) {
								c = blankColor;
							}
						} else {
							c = ReadableColor.BLACK;
						}
						imageData.put(c.getRedByte());
						imageData.put(c.getGreenByte());
						imageData.put(c.getBlueByte());
					}
				}
			}
			imageData.flip();
			bind();
			// Only the width/2 by height/2 region at the texture's corner is replaced; any padding
			// beyond it keeps its earlier contents.
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width/2, height/2, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, imageData);
		}
		
		private void plot(int x, int y, ReadableColor c) {
			if (x < 0) {
				x = 0;
			} else if (x >= width / 2) {
				x = width/2 - 1;
			}
			if (y < 0) {
				y = 0;
			} else if (y >= height / 2) {
				y = height/2 - 1;
			}
			int pos = (x + y * (width / 2)) * 3;
			imageData.put(pos++, c.getRedByte());
			imageData.put(pos++, c.getGreenByte());
			imageData.put(pos, c.getBlueByte());
		}
		
	}

	/**
	 * Width and height are halved to get the texture size in tiles, so both should be even.
	 */
	public MinimapRenderer(int width, int height, int layer, MappedColor minimapColor) {
		this.width = width;
		this.height = height;
		this.blankColor = minimapColor;
		setLayer(layer);
	}

	/**
	 * Sets the origin
	 * @param x The x origin
	 * @param y The y origin
	 */
	public void setOrigin(int x, int y) {
		origin.setLocation(x, y);
	}

	/**
	 * @return the origin
	 */
	public ReadablePoint getOrigin() {
		return origin;
	}

	/**
	 * Sets the bounds
	 * @param x The x origin
	 * @param y The y origin
	 * @param w The width
	 * @param h The height
	 */
	public void setBounds(int x, int y, int w, int h) {
		bounds.setBounds(x, y, w, h);
	}

	/**
	 * @return the bounds
	 */
	public ReadableRectangle getBounds() {
		return bounds;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(GameMap map) {
		this.map = map;
	}

	/**
	 * @return the map
	 */
	public GameMap getMap() {
		return map;
	}
	
	/*
	 * @see net.puppygames.applet.TickableObject#tick()
	 */
	public void tick() {
		// Fades by FADE_SPEED per tick and never overshoots; e.g. 0 to 255 takes 8 ticks, the last
		// one clamped from 256 to 255.
		if (alpha > targetAlpha) {
			alpha = Math.max(targetAlpha, alpha - FADE_SPEED);
		} else if (alpha < targetAlpha) {
			alpha = Math.min(targetAlpha, alpha + FADE_SPEED);
		}
	}
	
	/**
	 * Notification that the map has changed
	 */
	public void update() {
		// Only valid between doCreate and doDestroy, since the texture exists only in that span.
		minimapTexture.update();
	}

	/*
	 * (non-Javadoc)
	 * @see net.puppygames.applet.TickableObject#doRemove()
	 */
	@Override
	protected void doRemove() {
	}

	/*
	 * (non-Javadoc)
	 * @see net.puppygames.applet.Destroyable#doCreate()
	 */
	@Override
	protected void doCreate() {
		minimapTexture = new MinimapTexture();
		minimapTexture.create();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.puppygames.applet.Destroyable#doDestroy()
	 */
	@Override
	protected void doDestroy() {
		// Guards against destroy without a prior create, and against destroying twice.
		if (minimapTexture != null) {
			minimapTexture.destroy();
			minimapTexture = null;
		}
	}

	/* (non-Javadoc)
	 * @see net.puppygames.applet.TickableObject#render()
	 */
	@Override
	protected void render() {
		if (!isVisible()) {
			return;
		}

		glRender(new GLRenderable() {
			public void render() {
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, minimapTexture.getID());
		        GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			}
		});
		// Alpha runs 0 to 255 and is scaled to 0 to 1; with GL_MODULATE this fades the whole
		// texture.
		glColor4f(1.0f, 1.0f, 1.0f, alpha / 255.0f);

		/*
		 * Draw the minimap texture
		 */
		glTexCoord2f(0f, 0f);
		// glVertex2f returns the index of the vertex it added, and the next three follow at idx+1
		// to idx+3.
		short idx = glVertex2f(bounds.getX(),                    bounds.getY());
		glTexCoord2f(1f, 0f);
		glVertex2f(          bounds.getX() + bounds.getWidth(),  bounds.getY());
		glTexCoord2f(1f, 1f);
		glVertex2f(          bounds.getX() + bounds.getWidth(),  bounds.getY() + bounds.getHeight());
		glTexCoord2f(0f, 1f);
		glVertex2f(          bounds.getX(),                   bounds.getY() + bounds.getHeight());
		// A fan over the four corners, in order, draws the textured quad.
		glRender(GL11.GL_TRIANGLE_FAN, new short[] {(short) (idx+0), (short) (idx+1), (short) (idx+2), (short) (idx+3)});

		glRender(new GLRenderable() {
			public void render() {
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				GL11.glLineWidth(3);
			}
		});
		// The aperture outline fades with the minimap but is drawn at three quarters of its
		// opacity.
		glColor4f(0f, 0.94f, 1f, (alpha / 255.0f) * 0.75f);

		// The aperture is relative to the top-left of the bounds, in the same units.
		idx = glVertex2f(    bounds.getX() + aperture.getX(),                       bounds.getY() + aperture.getY());
		glVertex2f(          bounds.getX() + (aperture.getX() + aperture.getWidth()),  bounds.getY() + aperture.getY());
		glVertex2f(          bounds.getX() + (aperture.getX() + aperture.getWidth()),  bounds.getY() + (aperture.getY() + aperture.getHeight()));
		glVertex2f(          bounds.getX() + aperture.getX(),                       bounds.getY() + (aperture.getY() + aperture.getHeight()));
		glRender(GL11.GL_LINE_LOOP, new short[] {(short) (idx+0), (short) (idx+1), (short) (idx+2), (short) (idx+3)});

		// Restores the line width so later lines are not drawn 3 wide.
		glRender(new GLRenderable() {
			public void render() {
				GL11.glLineWidth(1);
			}
		});
	}

	/**
	 * Sets the target alpha to fade towards
	 * @param targetAlpha The targetAlpha to set
	 */
	public void setTargetAlpha(int targetAlpha) {
		this.targetAlpha = targetAlpha;
	}

	/**
	 * Check if minimap ready to view
	 * @return true if not fading
	 */
	public boolean isMinimapReady() {

		// True only once the fade has reached its target alpha.
		if (this.alpha ==  targetAlpha) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Sets the aperture
	 * @param x the x position
	 * @param y the y position
	 * @param w the width
	 * @param h the height
	 */
	public void setAperture(int x, int y, int w, int h) {
		aperture.setBounds(x, y, w, h);
	}

}
