/*
 * Renders the game map centred on the living player or players, with fade, shake, shadow and
 * line-of-sight lighting. doUpdate chooses the primary and secondary player and positions the
 * renderer. doPreRender sets the projection, applies the fade depth and shake offset, then draws
 * the shadow sprites. When shader effects are on, doPreRender also opens the capture that
 * doPostRender closes. doPostRender then builds an occlusion mask per player and blends the
 * captures with one of two shader programs. doCreateScreen must run before any of these, since it
 * builds the engines, captures and los1 they use.
 */
package droid.screens;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.sprites.RenderCapture;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.Util;

import droid.DroidGameState;
import droid.GameMode;
import droid.Paradroid;
import droid.effects.WeatherEmitter;
import droid.entities.Player;

import net.puppygames.applet.MiniGame;
import net.puppygames.applet.effects.distortions.Distortions;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;

import riven.classpath.OpenGLCommons;
import riven.classpath.Streams;
import riven.classpath.math.Vec2;

/**
 * The screen that wraps the maps on-screen
 */
public class Playfield extends GameRenderer {

	private enum Fade {
		IN,
		OUT,
	}

	private static final Color TEMP = new Color();

	/**
	 * Fade length in ticks; doTick counts fadeTick from 0 up to this, then clears the fade.
	 */
	private static final int FADE_TIME = 15;

	/**
	 * Depth offsets added to the base -256 during a fade: fading in starts at -456, and fading out
	 * ends at +144.
	 */
	private static final float START_DEPTH = -200f;
	private static final float END_DEPTH = 400f;

	private static final long serialVersionUID = 1L;
	private transient int shakeTick;
	private transient int fadeTick;
	private transient Fade fade;
	private transient StaticSpriteEngine shadowEngine;
	private transient StaticSpriteEngine effectsEngine;
	/**
	 * Set by doUpdate each frame and read by doPostRender to decide whether a second line-of-sight
	 * mask and the merge shader are needed.
	 */
	private transient boolean bothPlayers = false;
	private transient int primary = 1;
	private transient int secondary = 2;
	
	/**
	 * @param layout
	 */
	public Playfield(String layout) {
		super(layout);
	}

	public void fadeIn() {
		this.fadeTick = 0;
		this.fade = Fade.IN;
	}
		
	public void fadeOut() {
		this.fadeTick = 0;
		this.fade = Fade.OUT;
	}

	/*
	 * (non-Javadoc)
	 * @see net.puppygames.applet.Screen#doTick()
	 */
	@Override
	protected void doTick() {
		super.doTick();
		
		// fadeTick reaches exactly FADE_TIME on one tick, so the last fade frame is drawn with
		// ratio 1 before fade becomes null on the next tick.
		if (fade != null) {
			if (fadeTick == FADE_TIME) {
				fade = null;
			} else {
				fadeTick++;
			}
		}
		shadowEngine.tick();
		effectsEngine.tick();
	}

	/**
	 * Centres the view on the primary player. In a two player game the primary player is whichever one is still alive.
	 */
	protected void doUpdate() {
		// Two player: check which player is still alive
		if (los2 != null && Paradroid.getGameState().isTwoPlayer()) {
			if (Paradroid.getGameState().getPlayer(1).isDead()) {
				bothPlayers = false;
				primary = 2;
				secondary = 1;
			} else
			if (Paradroid.getGameState().getPlayer(2).isDead()) {
				bothPlayers = false;
				primary = 1;
				secondary = 2;
			} else {
				bothPlayers = true;
				primary = 1;
				secondary = 2;
			}
		} else {
			bothPlayers = false;
			primary = 1;
			secondary = 2;
		}
		if (bothPlayers) {
			doUpdateBothPlayers();
			return;
		}
		
		Player player = Paradroid.getGameState().getPlayer(primary);
		if (player != null) {
			int mapx = - player.getXScreenOffset();
			int mapy = - player.getYScreenOffset();
			// The origin moves to minus half the screen, and the view is offset by the same half,
			// so the player's position lands in the centre.
			getRenderer().setOrigin(-getWidth()/2, -getHeight()/2);
			getRenderer().render(mapx - getWidth()/2, mapy - getHeight()/2);
		}
	}

	/**
	 * Averages the negated screen offsets of living players. Example: offsets 100 and 300 give
	 * mapx -400 / 2 = -200. Integer division truncates toward zero, and with one survivor its
	 * offset is used as is. With none, nothing is rendered.
	 */
	private void doUpdateBothPlayers() {
		int mapx;
		int mapy;
		int used;
		
		// Centre on the midpoint of the living players
		mapx = 0;
		mapy = 0;
		used = 0;
		Player player = Paradroid.getGameState().getPlayer(1);
		if (player != null && !player.isDead()) {
			mapx += - player.getXScreenOffset();
			mapy += - player.getYScreenOffset();
			used++;
		}
		player = Paradroid.getGameState().getPlayer(2);
		if (player != null && !player.isDead()) {
			mapx += - player.getXScreenOffset();
			mapy += - player.getYScreenOffset();
			used++;
		}
		if (used == 2) {
			mapx /= 2;
			mapy /= 2;
		}
		if (used != 0) {
			getRenderer().setOrigin(-getWidth()/2, -getHeight()/2);
			getRenderer().render(mapx - getWidth()/2, mapy - getHeight()/2);
		}
	}
	
	/**
	 * Shader programs
	 */
	private int mixProgramID = -1;
	private int mergeProgramID = -1;
	private final int penumbraTextureID = -1;
	
	/**
	 * Shadows and line of sight (primary player)
	 */
	private transient LineOfSightMap los1;
	
	/**
	 * Shadows and line of sight (secondary player)
	 */
	private transient LineOfSightMap los2;

	private transient RenderCapture regularCapture;
	private transient RenderCapture inshadowCapture;
	private transient RenderCapture ratioCapture1;
	private transient RenderCapture ratioCapture2;
	
	/**
	 * With near plane 8, a half-width of width/64 at the near plane widens to width/2 at depth
	 * 256. The default depth -256 therefore maps one unit to one pixel.
	 */
	private static final double _64th = 1.0 / 64.0;
	
	@Override
	public void onResized() {
		if (Distortions.isFancyPantsEffectsEnabled() && Distortions.isCurrentlySupported()) {
			if (mixProgramID != -1) {
				GL20.glDeleteProgram(mixProgramID);
				mixProgramID = -1;
			}
			if (mergeProgramID != -1) {
				GL20.glDeleteProgram(mergeProgramID);
				mergeProgramID = -1;
			}
			// Binds the sampler uniforms to texture units 0, 1 and 2. doPostRender binds the
			// regular, in-shadow and ratio captures to those same units.
			if (mixProgramID == -1) {
				String vert = Streams.loadResourceAsString("v2t2-mix.vert");
				String frag = Streams.loadResourceAsString("v2t2-mix.frag");
				mixProgramID = OpenGLCommons.createProgram(vert, frag, null);
				GL20.glUseProgram(mixProgramID);
				GL20.glUniform1i(GL20.glGetUniformLocation(mixProgramID , "the_Texture0"), 0);
				GL20.glUniform1i(GL20.glGetUniformLocation(mixProgramID , "the_Texture1"), 1);
				GL20.glUniform1i(GL20.glGetUniformLocation(mixProgramID , "the_Texture2"), 2);
				GL20.glUseProgram(0);
			}
			if (mergeProgramID == -1) {
				String vert = Streams.loadResourceAsString("v2t2-shadowmerge.vert");
				String frag = Streams.loadResourceAsString("v2t2-shadowmerge.frag");
				mergeProgramID = OpenGLCommons.createProgram(vert, frag, null);
				GL20.glUseProgram(mergeProgramID);
				// The merge shader takes a fourth sampler on unit 3, for the second player's ratio
				// capture.
				GL20.glUniform1i(GL20.glGetUniformLocation(mergeProgramID , "the_Texture0"), 0);
				GL20.glUniform1i(GL20.glGetUniformLocation(mergeProgramID , "the_Texture1"), 1);
				GL20.glUniform1i(GL20.glGetUniformLocation(mergeProgramID , "the_Texture2"), 2);
				GL20.glUniform1i(GL20.glGetUniformLocation(mergeProgramID , "the_Texture3"), 3);
				GL20.glUseProgram(0);
			}
			int physicalWidth = MiniGame.getPhysicalWidth();
			int physicalHeight = MiniGame.getPhysicalHeight();
			// Capture buffers are sized to the physical window, not the logical screen, so they
			// must be set up again on every resize.
			regularCapture.setup(physicalWidth, physicalHeight);
			inshadowCapture.setup(physicalWidth, physicalHeight);
			ratioCapture1.setup(physicalWidth, physicalHeight);
			ratioCapture2.setup(physicalWidth, physicalHeight);
		}
		doSetScale(getScale());
	}

	@Override
	protected void doPreRender() {
		// Before the game state is inited, nothing is projected or pushed. doPostRender returns
		// early on the same test, so the push and pop stay matched.
		if (!Paradroid.getGameState().isInited()) {
			return;
		}
		
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glFrustum(
				getWidth() * -_64th,
				getWidth() * _64th,
				getHeight() * -_64th,
				getHeight() * _64th,
				8.0,
				65536.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		// Popped in doPostRender after the occlusion masks are drawn, so the fade and shake
		// translation covers everything rendered in between.
		GL11.glPushMatrix();
		
		float depth = -256f;
		float yOffset = 0;
		
		if (fade == Fade.IN) {
			// Example: at fadeTick 7 of 15, fading in gives alpha about 0.47 and depth -256 - 200
			// * (1 - 0.47), about -363.
			float alpha = LinearInterpolator.instance.interpolate(0, 1, fadeTick / (float)FADE_TIME);
			depth += LinearInterpolator.instance.interpolate(START_DEPTH, 0, fadeTick / (float)FADE_TIME);
			setAlpha(alpha);
		} else if (fade == Fade.OUT) {
			float alpha = LinearInterpolator.instance.interpolate(1, 0, fadeTick / (float)FADE_TIME);
			depth += LinearInterpolator.instance.interpolate(0, END_DEPTH, fadeTick / (float)FADE_TIME);
			setAlpha(alpha);
		}
		if (shakeTick > 0) {
			// Decrements before picking the offset, so the jitter range shrinks each frame.
			// shake(5) gives ranges 4, 3, 2, 1, 0.
			shakeTick--;
			yOffset += Util.random(-shakeTick, shakeTick);
		}
		GL11.glTranslatef(0, yOffset, depth);
		
		boolean renderOcclusions = Distortions.isFancyPantsEffectsEnabled() && Distortions.isCurrentlySupported();
		
		// Render the shadow engine into the "in shadow" capture, then start capturing the regular scene
		if (renderOcclusions) {
			inshadowCapture.startCapture();	// enable "fully in shadow" render mode
		}
		shadowEngine.render();
		if (renderOcclusions) {
			inshadowCapture.finishCapture();
			// regularCapture stays open after doPreRender returns, so everything drawn before
			// doPostRender lands in it.
			regularCapture.startCapture();
		}
	}
	
	@Override
	protected void doPostRender() {
		if (!Paradroid.getGameState().isInited()) {
			return;
		}

		boolean renderOcclusions = Distortions.isFancyPantsEffectsEnabled() && Distortions.isCurrentlySupported();	
		if (renderOcclusions) {
			regularCapture.finishCapture();
			ratioCapture1.startCapture();
			// The ratio capture is cleared to white before the occlusion geometry is drawn into
			// it. glClearColor goes back to black afterwards so later clears are not white.
			GL11.glClearColor(1, 1, 1, 1);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			los1.init(getRenderer());
		
			Player player = Paradroid.getGameState().getPlayer(primary);
			
			float viewRadius = 8.0f;
			
			Vec2 viewPoint = new Vec2();
			viewPoint.x = player.getScreenX() + player.getWidth() / 2;
			// The view point is horizontally centred and a quarter of the sprite's height above
			// its screen Y.
			viewPoint.y = player.getScreenY() + player.getHeight() / 4;	// legs

			los1.createBooleanGrid();
			los1.createOccluders();
			los1.createMergedOccluders();
			los1.createTriangles(viewPoint, viewRadius);
			los1.renderOcclusionsUsingVertexArrays();
			GL11.glColor3f(1, 1, 1);			// reset colour state after rendering the occlusions
			GL11.glClearColor(0, 0, 0, 1);
			ratioCapture1.finishCapture();

			if (bothPlayers) {
				ratioCapture2.startCapture();
				GL11.glClearColor(1, 1, 1, 1);
				GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
				los2.init(getRenderer());

				Player player2 = Paradroid.getGameState().getPlayer(secondary);
				
				float viewRadius2 = 8.0f;
				
				Vec2 viewPoint2 = new Vec2();
				viewPoint2.x = player2.getScreenX() + player2.getWidth() / 2;
				viewPoint2.y = player2.getScreenY() + player2.getHeight() / 4;	// legs

				los2.createBooleanGrid();
				los2.createOccluders();
				los2.createMergedOccluders();
				los2.createTriangles(viewPoint2, viewRadius2);
				los2.renderOcclusionsUsingVertexArrays();
				GL11.glColor3f(1, 1, 1);			// reset colour state after rendering the occlusions
				GL11.glClearColor(0, 0, 0, 1);
				ratioCapture2.finishCapture();
			}
		}
		GL11.glPopMatrix();
		
		if (renderOcclusions) {
			// Rebinds the framebuffer stored in regularCapture.fbo_id_restore, so the blit draws
			// outside the captures.
			ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_FRAMEBUFFER, regularCapture.fbo_id_restore);
			regularCapture.startBlit();
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, regularCapture.fbo_tex_id);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, inshadowCapture.fbo_tex_id);
			GL13.glActiveTexture(GL13.GL_TEXTURE2);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, ratioCapture1.fbo_tex_id);
			if (!bothPlayers) {
				GL20.glUseProgram(mixProgramID);
				regularCapture.renderBlitQuad();
				GL20.glUseProgram(0);
			} else {
				/*
				 * Merge both players' line of sight maps
				 */
				GL13.glActiveTexture(GL13.GL_TEXTURE3);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, ratioCapture2.fbo_tex_id);
				GL20.glUseProgram(mergeProgramID);
				regularCapture.renderBlitQuad();
				GL20.glUseProgram(0);
				GL13.glActiveTexture(GL13.GL_TEXTURE3);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			}
			// Units are unbound from 2 down to 0, which leaves texture unit 0 active for later
			// drawing.
			GL13.glActiveTexture(GL13.GL_TEXTURE2);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			regularCapture.finishBlit();
		}			
		
		// The projection is rebuilt without fade or shake, so effects sprites always draw at the
		// fixed -256 depth.
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glFrustum(
				getWidth() * -_64th,
				getWidth() * _64th,
				getHeight() * -_64th,
				getHeight() * _64th,
				8.0,
				65536.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glPushMatrix();
		GL11.glTranslatef(0, 0, -256f);
		effectsEngine.render();
		GL11.glPopMatrix();
	}
	
	void setFade(float ratio, ReadableColor endColor) {
		getRenderer().setFade(ratio, endColor);
	}
	
	void shake(int amount) {
		this.shakeTick = amount;
	}

	/*
	 * (non-Javadoc)
	 * @see net.puppygames.applet.Screen#doCreateScreen()
	 */
	@Override
	protected void doCreateScreen() {
		// Each engine is registered with Resources before create() is called. Only the shadow
		// engine is handed to the renderer; doPreRender draws it into the in-shadow capture.
		shadowEngine = new StaticSpriteEngine(true, 10, true, 1);
		shadowEngine.setName("shadowengine");
		Resources.put(shadowEngine);
		shadowEngine.create();
		getRenderer().setShadowEngine(shadowEngine);

		effectsEngine = new StaticSpriteEngine(true, 10, true, 1);
		effectsEngine.setName("effectsengine");
		Resources.put(effectsEngine);
		effectsEngine.create();

		los1 = new LineOfSightMap();
		regularCapture = new RenderCapture();
		inshadowCapture = new RenderCapture();
		ratioCapture1 = new RenderCapture();
		ratioCapture2 = new RenderCapture();
	}
	
	/**
	 * Must be called before two-player rendering is wanted, since doUpdate treats a null los2 as
	 * single-player.
	 */
	public void setTwoPlayer() {
		los2 = new LineOfSightMap();
	}
	
	@Override
	public void doCleanup() {
		super.doCleanup();
		// Removes the weather that onMapChanged spawns in the same game mode.
		if (DroidGameState.getGameMode() == GameMode.XMAS) {
			WeatherEmitter.getInstance().remove();
		}
	}
	
	/**
	 * Called when a new map loads, so that various stuff can fire up
	 */
	public void onMapChanged() {
		
		DroidGameState gameState = Paradroid.getGameState();
		
		// Set the current map
		getRenderer().setMap(gameState.getMap());
		// Set up the level colours
		gameState.getLevelColors().init(getRenderer());

		if (gameState.isTwoPlayerCurrently()) {
			gameState.setTwoPlayerRadius();
		} else {
			// In single-player the scale is twice host 1's maximum feature range. In two-player
			// the game state sets the radius instead.
			setScale(gameState.getHost(1).getFeature().getMaxRange() * 2);
		}

		if (DroidGameState.getGameMode() == GameMode.XMAS) {
			WeatherEmitter.getInstance().spawn(this);
		}

		centreMouse();
	}

	/**
	 * Centre the mouse on the screen
	 */
	public final void centreMouse() {
		// Always centre the mouse
		DisplayMode dm = Display.getDisplayMode();
		// Uses the display mode's size, so the cursor lands in the middle of the whole display.
		Mouse.setCursorPosition(dm.getWidth() / 2, dm.getHeight() / 2);
	}

	/**
	 * @return the effectsEngine
	 */
	public StaticSpriteEngine getEffectsEngine() {
		return effectsEngine;
	}

	/**
	 * @return the shadowEngine
	 */
	public StaticSpriteEngine getShadowEngine() {
		return shadowEngine;
	}

}
