/*
 * Checks what the player can see by building one small map and reading pixels back from the GL
 * window. The map is 40 by 30 tiles, all wall, with a floor room from (5, 5) to (34, 24). Two
 * tests start a game of this map the way the editor's test button does, then compare how bright
 * the droid is with a patch of floor. The third test builds a LineOfSightMap itself and draws only
 * its shadows on a white screen. Later tests change the "controllers" and "distortions"
 * properties, and stop() clears both.
 */
package droid.screens;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import com.shavenpuppy.jglib.Resources;

import droid.DroidGameState;
import droid.Entity;
import droid.GameMap;
import droid.Paradroid;
import droid.editor.EditorScreen;
import droid.entities.Player;
import droid.features.Tile;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.MiniGame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import riven.classpath.math.Vec2;

/**
 * Line of sight as Playfield runs it: a room with a wall column between the player's start (15, 15) and a droid
 * (21, 15), and a 2x2 block at (9..10, 14..15).
 */
public class LineOfSightTest {

	/**
	 * Built once in start() and given to the editor by each test.
	 */
	private static GameMap map;

	@BeforeClass
	public static void start() {
		Driver.start();
		Tile wall = Resources.get("tile.wall"), floor = Resources.get("tile.floor");
		map = new GameMap(40, 30, (short) wall.getIndex());
		for (int y = 5; y < 25; y++) {
			for (int x = 5; x < 35; x++) {
				// The column is x = 18 for y = 12 to 17, so it stands between the player at x = 15
				// and the droid at x = 21. Because && binds tighter than ||, the two ranges stay
				// separate cases.
				map.forceSetTile(x, y, 0, x == 18 && y >= 12 && y < 18 || x >= 9 && x <= 10 && y >= 14 && y <= 15 ? wall : floor);
			}
		}
		map.forceSetTile(21, 15, 1, Resources.<Tile> get("tile.gidrah.sentry"));
		map.setStart(15, 15);
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("distortions");
		System.clearProperty("controllers");
		Driver.stop();
	}

	/** Tests the map from the editor, with two players if player 2 has a controller */
	private static void play(boolean twoPlayers) {
		// Set before the editor opens: "2" gives player 2 a controller, and "0" leaves one player.
		System.setProperty("controllers", twoPlayers ? "2" : "0");
		Game.getRoamingPreferences().putInt("p2control", 1);
		EditorScreen.openEditor(null);
		// Waits up to 300 frames for the editor to load its own map, then replaces it.
		Driver.framesUntil(() -> EditorScreen.getInstance().getMap() != null, 300);
		EditorScreen.getInstance().setMap(map);
		DroidGameState.setTestMap(true);
		MiniGame.beginNewGame();
		Driver.frames(30);
	}

	/** @return r + g + b of the window pixel at playfield coordinates (centred, y up) */
	private static int brightness(int x, int y) {
		Playfield p = GameScreen.getPlayfield();
		ByteBuffer b = BufferUtils.createByteBuffer(4);
		// Turns centred playfield coordinates into window pixels. For example, with a 640-wide
		// playfield in a 1280-wide window, x = 48 gives (48 + 320) * 1280 / 640 = 736.
		GL11.glReadPixels((x + p.getWidth() / 2) * MiniGame.getPhysicalWidth() / p.getWidth(), (y + p.getHeight() / 2) * MiniGame.getPhysicalHeight() / p.getHeight(), 1, 1,
				GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
		// The & 255 reads each signed byte as 0 to 255, so the sum runs from 0 to 765. Alpha is
		// left out.
		return (b.get(0) & 255) + (b.get(1) & 255) + (b.get(2) & 255);
	}

	/** @return the brightness at the middle of the entity */
	private static int brightness(Entity e) {
		// 16 is half of a 32-pixel tile.
		return brightness(e.getScreenX() + 16, e.getScreenY() + 16);
	}

	private static Entity droid() {
		for (Entity e : Paradroid.getGameState().getEntities()) {
			// The first entity that is neither a player nor either player's host is taken as the
			// sentry.
			if (!(e instanceof Player) && e != Paradroid.getGameState().getHost(1) && e != Paradroid.getGameState().getHost(2)) {
				return e;
			}
		}
		throw new AssertionError("no droid");
	}

	@Test
	public void wallShadesTheDroidBehindItUnlessEffectsAreOff() {
		play(false);
		int floor = brightness(48, 0); // between the player and the wall
		assertTrue(brightness(droid()) < floor / 2);
		// Setting this to "false" turns the effects off, and the next frame draws the droid
		// unshaded.
		System.setProperty("distortions", "false");
		Driver.frames(1);
		assertTrue(brightness(droid()) > floor);
		System.clearProperty("distortions");
	}

	@Test
	public void twoPlayersMergeTheirSightAndTheViewFollowsTheLivingOne() {
		play(true);
		DroidGameState gs = Paradroid.getGameState();
		assertTrue(gs.isTwoPlayerCurrently());
		Player p1 = gs.getPlayer(1), p2 = gs.getPlayer(2);
		p2.setLocation(21 * 32, 17 * 32); // beside the droid, behind the wall
		Driver.frames(2);
		// 64 pixels is two tiles to player 1's right, on the near side of the wall.
		int floor = brightness(p1.getScreenX() + 64, p1.getScreenY());
		assertTrue(brightness(droid()) > floor);
		// Deals 1000 damage each frame, for up to 100 frames, until player 1 dies.
		assertTrue(Driver.framesUntil(() -> {
			p1.laserDamage(1000, null);
			return p1.isDead();
		}, 100));
		Driver.frames(2);
		// A screen x of -16 puts player 2's middle at 0, which shows the view is now centred on
		// player 2.
		assertEquals(-16, p2.getScreenX());
		// Player 1 started 6 tiles (192 pixels) and 2 tiles (64 pixels) away from player 2.
		assertTrue(brightness(-192, -64) < floor / 2); // where player 1 stood, behind the wall from player 2
	}

	/** @return true if the pixel at playfield coordinates is in the shadow drawn from the view point */
	private static boolean shadowed(LineOfSightMap los, Vec2 view, int x, int y) {
		GL11.glViewport(0, 0, MiniGame.getPhysicalWidth(), MiniGame.getPhysicalHeight());
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// One unit equals one window pixel, with the origin at the centre, so x and y can be read
		// directly as pixel offsets.
		GL11.glOrtho(-MiniGame.getPhysicalWidth() / 2, MiniGame.getPhysicalWidth() / 2, -MiniGame.getPhysicalHeight() / 2, MiniGame.getPhysicalHeight() / 2, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glClearColor(1, 1, 1, 1);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		los.createTriangles(view, 8.0f);
		los.renderOcclusionsUsingVertexArrays();
		ByteBuffer b = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x + MiniGame.getPhysicalWidth() / 2, y + MiniGame.getPhysicalHeight() / 2, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
		// Only red is tested, so any pixel with no red counts as shadow, whatever its other
		// channels.
		return (b.get(0) & 255) == 0;
	}

	@Test
	public void blockShadowsWhatIsBehindItFromEachSideButNotItsOwnFace() {
		play(false);
		LineOfSightMap los = new LineOfSightMap();
		los.init(GameScreen.getPlayfield().getRenderer());
		los.createBooleanGrid();
		los.createOccluders();
		los.createMergedOccluders();
		// The block's centre on screen
		int cx = 10 * 32 + GameScreen.getSpriteOffset().getX(), cy = 15 * 32 + GameScreen.getSpriteOffset().getY();
		// For d = (1, 0) the viewer stands 96 pixels left of the block. A point 64 pixels right of
		// the block must be shadowed. Points 24 and 64 pixels on the viewer's side must stay lit.
		for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
			Vec2 view = new Vec2();
			view.x = cx - d[0] * 96;
			view.y = cy - d[1] * 96;
			String side = d[0] + "," + d[1];
			assertTrue(side, shadowed(los, view, cx + d[0] * 64, cy + d[1] * 64));
			assertFalse(side, shadowed(los, view, cx - d[0] * 24, cy - d[1] * 24));
			assertFalse(side, shadowed(los, view, cx - d[0] * 64, cy - d[1] * 64));
		}
		// Puts back the black clear colour the game uses.
		GL11.glClearColor(0, 0, 0, 1);
	}
}
