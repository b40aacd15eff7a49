/*
 * Plays the campaign arcade game started by the title screen's play button. Before each test a new
 * game is started and its state and player 1 are kept in gs and p. Most checks put the player
 * straight onto tile coordinates with stepOn, run a frame so the tile acts, then inspect hit
 * points, map tiles, the level, the colours or the top screen. Coordinates used here, such as the
 * exits at 22, 38 and 54 on row 14, belong to the campaign map the play button loads.
 */
package droid.entities;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;

import droid.DroidGameState;
import droid.Entity;
import droid.Paradroid;
import droid.Rabbit;
import droid.features.Tile;
import droid.screens.GameScreen;
import droid.tiles.Mine;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The arcade game on the campaign map, started by the title screen's play button: the player walks to the exit, and
 * the rules the game rests on (transfer cost, tiles, levels, game over).
 */
public class ArcadeTest {

	/**
	 * Replaced by newGame before every test.
	 */
	private DroidGameState gs;
	private Player p;

	@BeforeClass
	public static void start() {
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	@Before
	public void newGame() {
		TitleScreen.getInstance().open();
		Driver.frames(2);
		Driver.click("play");
		Driver.frames(2);
		gs = Paradroid.getGameState();
		p = gs.getPlayer(1);
	}

	/** Puts the player on the tile and runs a frame, so that the tile acts */
	private void stepOn(int x, int y) {
		// Tile coordinates become map positions at 32 per tile, so stepOn(16, 12) puts the player
		// at 512, 384.
		p.setLocation(x * 32, y * 32);
		Driver.frames(1);
	}

	@Test
	public void playerWalksFromTheEntranceToTheExit() {
		assertSame(GameScreen.getInstance(), Screen.getTopScreen());
		assertEquals(gs.getMap().getStartX(), p.getTileX());
		assertEquals(gs.getMap().getStartY(), p.getTileY());
		// Moves right one frame at a time for at most 400 frames, stopping as soon as the level
		// leaves 0.
		for (int i = 0; i < 400 && gs.getLevel() == 0; i++) {
			p.move(1, 0);
			Driver.frames(1);
		}
		// Passing the first exit makes the level 1 with the player at column 22.
		assertEquals(1, gs.getLevel());
		assertEquals(22, p.getTileX());
		assertEquals(2, gs.getMap().getExits().size());
		assertTrue(gs.isInited());
	}

	@Test
	public void playerTwoFollowsItsControllersStick() {
		// The controller count and player two's control setting must be in place when the game
		// starts, so newGame is run again here.
		System.setProperty("controllers", "1");
		Game.getRoamingPreferences().putInt("p2control", 1);
		newGame();
		Player p2 = gs.getPlayer(2);
		int x = p2.getMapX(), y = p2.getMapY();
		Driver.stick(0, 1, -1); // right and up
		Driver.frames(30);
		System.clearProperty("controllers");
		// After 30 frames both of player two's map coordinates have grown by more than 16, while
		// player one has not moved.
		assertTrue(p2.getMapX() > x + 16);
		assertTrue(p2.getMapY() > y + 16);
		assertEquals(x, p.getMapX());
	}

	@Test
	public void transferNeedsTheMoneyToCoverTheCost() {
		stepOn(30, 17);
		Gidrah guard = null;
		for (Entity e : gs.getEntities()) {
			if (e instanceof Gidrah && ((Gidrah) e).getFeature() == Resources.get("gidrah.guard")) {
				guard = (Gidrah) e;
			}
		}
		// The transfer target is the guard's centre: its map position plus its centre offset.
		int x = guard.getMapX() + guard.getCentreX(), y = guard.getMapY() + guard.getCentreY();
		p.startTransfer(x, y);
		// Without the money the transfer does not start; two kills bring the money to exactly the
		// guard's transfer cost, which is enough.
		assertFalse(p.isTransferring());
		gs.flagKill();
		gs.flagKill();
		assertEquals(guard.getTransferCost(), gs.getMoney());
		p.startTransfer(x, y);
		assertTrue(p.isTransferring());
		// Dropped when the right button is not held
		Driver.frames(1);
		assertFalse(p.isTransferring());
		// After the drop the host is still the default droid.
		assertSame(Resources.get("gidrah.default"), gs.getHost(1).getFeature());
	}

	@Test
	public void minesHurtRechargesRepairAndTeleportsMove() {
		Rabbit h = gs.getHost(1);
		// Taking 20 hit points first leaves room for the recharge to show a gain.
		h.addHitPoints(-20);
		int hp = h.getHitPoints();
		stepOn(16, 12);
		// The mine at 16,12 deals Mine.DAMAGE and is removed from layer 1.
		assertEquals(hp - Mine.DAMAGE, h.getHitPoints());
		assertSame(Tile.getEmptyTile(), gs.getMap().getTile(16, 12, 1));
		stepOn(13, 11);
		// The recharge at 13,11 gives 4 hit points in the first 10 frames, refills fully within 80
		// more, then becomes the empty recharge tile.
		Driver.frames(10);
		assertEquals(hp - Mine.DAMAGE + 4, h.getHitPoints());
		Driver.frames(80);
		assertEquals(h.getMaxHitPoints(), h.getHitPoints());
		assertSame(Resources.get("tile.recharge.empty"), gs.getMap().getTile(13, 11, 1));
		int area = p.getArea();
		// The teleport at 23,14 moves the player to 28,14, in another area.
		stepOn(23, 14);
		assertEquals(28, p.getTileX());
		assertEquals(14, p.getTileY());
		assertNotEquals(area, p.getArea());
	}

	@Test
	public void aColourPadMakesItsColoursTheLevels() {
		// The level starts with the purple.01 colours; a colour pad put at 16,12 switches them to
		// green.01.
		assertSame(Resources.get("purple.01"), gs.getLevelColors());
		gs.getMap().forceSetTile(16, 12, 1, Resources.get("tile.color"));
		stepOn(16, 12);
		assertSame(Resources.get("green.01"), gs.getLevelColors());
	}

	@Test
	public void aFinishedTeleportSendsNoOne() {
		// A finished teleport at the teleport's spot leaves the player at column 23.
		gs.getMap().forceSetTile(23, 14, 1, Resources.get("tile.teleport.finish"));
		stepOn(23, 14);
		assertEquals(23, p.getTileX());
	}

	@Test
	public void eachExitRaisesTheLevelAndTheLastEndsTheGame() {
		// Exits at columns 22, 38 and 54 on row 14: the second makes the level 2, the third
		// returns to the title and the state is no longer inited.
		stepOn(22, 14);
		stepOn(38, 14);
		assertEquals(2, gs.getLevel());
		assertSame(GameScreen.getInstance(), Screen.getTopScreen());
		stepOn(54, 14);
		assertSame(TitleScreen.getInstance(), Screen.getTopScreen());
		assertFalse(gs.isInited());
	}

	@Test
	public void deathEndsTheGameBackAtTheTitle() {
		Rabbit h = gs.getHost(1);
		// Adding 1 minus the current hit points leaves exactly 1, so the mine at 16,12 kills.
		h.addHitPoints(1 - h.getHitPoints());
		stepOn(16, 12);
		assertTrue(p.isDead());
		// The game screen stays up for at least 100 frames after death, and the title is on top
		// within 30 more.
		Driver.frames(100);
		assertSame(GameScreen.getInstance(), Screen.getTopScreen());
		Driver.frames(30);
		assertSame(TitleScreen.getInstance(), Screen.getTopScreen());
	}

	@Test
	public void autoAimShootsAtTheDroidInSightElseAtThePoint() {
		Gidrah sentry = null;
		for (Entity e : gs.getEntities()) {
			if (e instanceof Gidrah && ((Gidrah) e).getFeature() == Resources.get("gidrah.sentry")) {
				sentry = (Gidrah) e;
			}
		}
		// Aim away from the sentry, which is up and to the right of the entrance
		int x = p.getMapX() + p.getCentreX() - 200, y = p.getMapY() + p.getCentreY() - 200;
		Paradroid.setEnableAutoAim(true);
		// Only an awake sentry with auto-aim on pulls the shot nearer; the dormant one, and the
		// awake one with auto-aim off, let it fly away.
		assertTrue(shotGoesTowards(x, y, sentry, false)); // Dormant droids are not aimed at
		sentry.awaken();
		Paradroid.setEnableAutoAim(false);
		assertTrue(shotGoesTowards(x, y, sentry, false));
		Paradroid.setEnableAutoAim(true);
		assertTrue(shotGoesTowards(x, y, sentry, true));
	}

	/** @return whether the player's next shot, aimed at the point, ends up nearer the droid (or farther) */
	private boolean shotGoesTowards(int x, int y, Gidrah droid, boolean nearer) {
		Driver.frames(60);
		p.shoot(x, y);
		Bullet b = null;
		// The last bullet in the entity list is taken as the shot just fired.
		for (Entity e : gs.getEntities()) {
			if (e instanceof Bullet) {
				b = (Bullet) e;
			}
		}
		float d = b.getDistanceTo(droid);
		Driver.frames(3);
		// The < binds before ==, so the result is whether the bullet got nearer after three frames
		// exactly when nearer is true.
		return b.getDistanceTo(droid) < d == nearer;
	}
}
