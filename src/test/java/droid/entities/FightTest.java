/*
 * Builds small maps in the map editor and plays them as arcade test games to check combat rules,
 * then inspects entities, tiles and bullets frame by frame through Driver. play draws the given
 * rows into the editor's map, sets the player's spawn, marks it a test map and begins a new game,
 * returning the fresh state. The find helpers pick entities by class or feature. grid and search
 * test AStar on a hand-made topology with no game at all. Distortions are switched off for the
 * whole class before the driver starts.
 */
package droid.entities;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.IntList;

import droid.DroidGameState;
import droid.Entity;
import droid.GameMap;
import droid.GameMode;
import droid.ITargetable;
import droid.Paradroid;
import droid.editor.EditorScreen;
import droid.features.BulletFeature;
import droid.features.Tile;
import droid.path.AStar;
import droid.path.PathFinder;
import droid.path.Topology;
import droid.screens.GameScreen;
import droid.tiles.ClosedDoor;

import java.util.List;

import net.puppygames.applet.Driver;
import net.puppygames.applet.MiniGame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.util.Rectangle;

/**
 * Fights on small maps played through the editor's test game: droids, doors, bullets, burning, power-ups, hibernation
 * and the animation commands.
 */
public class FightTest {

	@BeforeClass
	public static void start() {
		System.setProperty("distortions", "false");
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	/** Draws the rows in the editor's map ('#' wall, '.' floor, 'P' start, 's' sentry, 'g' guard, 'h' hunter, 'B' boss, 'T' turret, 'd' door, 'D' secure door, 'o' obstacle) and plays it */
	private static DroidGameState play(String... rows) {
		DroidGameState.setGameMode(GameMode.ARCADE);
		// Opens the editor with no file and waits frame by frame until it has a map to draw on.
		EditorScreen.openEditor(null);
		GameMap m;
		while ((m = EditorScreen.getInstance().getMap()) == null) {
			Driver.frames(1);
		}
		Tile floor = Resources.get("tile.floor"), wall = Resources.get("tile.wall");
		// Always fills 24 by 16 tiles; anything outside the given rows counts as a space and
		// becomes wall.
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 24; x++) {
				char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : ' ';
				m.forceSetTile(x, y, 0, c == ' ' || c == '#' ? wall : floor);
				// An index below 1 is either no item letter (-1) or 'P' (0), both leaving layer 1
				// empty; otherwise the letter's index in the string without 'P' picks the name, so
				// 'g' gives tile.gidrah.guard.
				String item = "PsghBTdDo".indexOf(c) < 1 ? "tile.empty" : "tile." + new String[] {"gidrah.sentry", "gidrah.guard", "gidrah.hunter", "gidrah.boss", "turret.basic", "door.basic", "door.secure", "obstacle"}["sghBTdDo".indexOf(c)];
				m.forceSetTile(x, y, 1, (Tile) Resources.get(item));
				// Layer 2 is cleared on every tile.
				m.forceSetTile(x, y, 2, Tile.getEmptyTile());
				if (c == 'P') {
					// The spawn is a one-tile rectangle at the 'P'.
					Player.setSpawnPoint(new Rectangle(x, y, 1, 1));
				}
			}
		}
		// The map is flagged as a test map and the mode is set once more just before the game
		// begins.
		DroidGameState.setTestMap(true);
		DroidGameState.setGameMode(GameMode.ARCADE);
		MiniGame.beginNewGame();
		Driver.frames(1);
		return Paradroid.getGameState();
	}

	/**
	 * Returns the first matching entity in list order, or null if none.
	 */
	private static <T> T find(Class<T> type) {
		for (Entity e : Paradroid.getGameState().getEntities()) {
			// Gidrahs that are rabbits are skipped.
			if (type.isInstance(e) && !(e instanceof Gidrah && ((Gidrah) e).isRabbit())) {
				return type.cast(e);
			}
		}
		return null;
	}

	private static Gidrah find(String feature) {
		for (Entity e : Paradroid.getGameState().getEntities()) {
			if (e instanceof Gidrah && ((Gidrah) e).getFeature() == Resources.get(feature)) {
				return (Gidrah) e;
			}
		}
		return null;
	}

	@Test
	public void aGuardsFlamesSetADroidBurningAndTheBurnHurtsOverTicks() {
		DroidGameState gs = play(
				"##########",
				"#P.g.s...#",
				"##########");
		Gidrah s = find("gidrah.sentry");
		// Player 1 takes over the guard, so the fire below uses that droid's weapon.
		find("gidrah.guard").setHost(1, gs.getLevelColors());
		Driver.frames(1);
		assertTrue(gs.getPlayer(1).getWeapon().fire(s.getMapX() + s.getCentreX(), s.getMapY() + s.getCentreY()));
		// Waits at most 100 frames for the sentry to burn; within 25 more the burn costs at least
		// 2 hit points and has run out.
		for (int i = 0; i < 100 && s.getBurnAmount() == 0; i++) {
			Driver.frames(1);
		}
		assertTrue(s.getBurnAmount() > 0);
		int hp = s.getHitPoints();
		Driver.frames(25);
		assertTrue(s.getHitPoints() <= hp - 2);
		assertEquals(0, s.getBurnAmount());
	}

	private static String stats(droid.Rabbit h) {
		droid.PowerupStats s = h.getPowerupStats();
		// Hit points and each power-up stat joined into one string, so any change from a pick-up
		// makes it differ.
		return h.getHitPoints() + " " + s.getExtraArmour() + " " + s.getExtraBattery() + " " + s.getExtraDamage() + " " + s.getExtraSpeedAmount() + " " + s.isBouncyBullets();
	}

	@Test
	public void aDestroyedTurretDropsAPowerupThatThePlayerPicksUp() {
		DroidGameState gs = play(
				"################",
				"#P..T.T.T.T.T..#",
				"################");
		Player p = gs.getPlayer(1);
		gs.onTransferredToFreshDroid();
		// With the money its own kill brings, a turret drops one 10 times in 11: shoot them in turn until one does
		Entity drop = null;
		Turret t;
		// Fires at the first remaining turret every frame, for at most 6000 frames, until a drop
		// appears or no turret is left.
		for (int i = 0; i < 6000 && drop == null && (t = find(Turret.class)) != null; i++) {
			p.getWeapon().fire(t.getMapX() + t.getCentreX(), t.getMapY() + t.getCentreY());
			Driver.frames(1);
			for (Entity e : gs.getEntities()) {
				// A drop is any entity whose class is nested in PowerupFeature; the last one seen
				// in the list is kept.
				drop = e.getClass().getEnclosingClass() == droid.powerups.PowerupFeature.class ? e : drop;
			}
		}
		assertNotNull(drop);
		// Losing 10 hit points first leaves room for hit points to rise.
		gs.getHost(1).addHitPoints(-10);
		String before = stats(gs.getHost(1));
		p.setLocation(drop.getMapX(), drop.getMapY());
		Driver.frames(2);
		// Moving onto the drop deactivates it.
		assertFalse(drop.isActive());
		assertNotEquals(before, stats(gs.getHost(1)));
	}

	@Test
	public void aDroidOutOfEveryPlayersAreaHibernatesAndWakesWhenAPlayerEnters() {
		DroidGameState gs = play(
				"##########",
				"#P.......#",
				"##########",
				"##########",
				"#......h.#",
				"##########");
		Gidrah h = find(Gidrah.class);
		Driver.frames(2);
		// The hunter in the lower room, outside the player's area, cannot collide; moving the
		// player in wakes it, and after the player leaves it is still awake 300 frames on and
		// asleep by 610.
		assertFalse(h.canCollide());
		gs.getPlayer(1).setLocation(2 * 32, 4 * 32);
		Driver.frames(2);
		assertTrue(h.canCollide());
		gs.getPlayer(1).setLocation(2 * 32, 32);
		Driver.frames(300);
		assertTrue(h.canCollide());
		Driver.frames(310);
		assertFalse(h.canCollide());
	}

	@Test
	public void aDroidWakesShootsThePlayerAndABulletKillsIt() {
		DroidGameState gs = play(
				"##########",
				"#........#",
				"#P.....s.#",
				"#........#",
				"##########");
		Gidrah g = find(Gidrah.class);
		Player p = gs.getPlayer(1);
		Driver.frames(30);
		// With the player at 1,2 the sentry stays dormant; at 4,2 it wakes and hits the player
		// within 600 frames.
		assertTrue(g.isDormant());
		p.setLocation(4 * 32, 2 * 32);
		int hp = gs.getHost(1).getHitPoints();
		for (int i = 0; i < 600 && gs.getHost(1).getHitPoints() == hp; i++) {
			Driver.frames(1);
		}
		assertFalse(g.isDormant());
		assertTrue("the droid hits the player", gs.getHost(1).getHitPoints() < hp);
		// Firing every frame for at most 1200 frames kills it; the kill counts once, and once in
		// the player's area.
		for (int i = 0; i < 1200 && g.isActive(); i++) {
			p.getWeapon().fire(g.getMapX() + g.getCentreX(), g.getMapY() + g.getCentreY());
			Driver.frames(1);
		}
		assertFalse(g.isActive());
		assertEquals(1, gs.getGidrahsKilled());
		assertEquals(1, gs.getCompleted(p.getArea()));
	}

	@Test
	public void aHomingDroidFindsItsWayAroundAWall() {
		play(
				"##########",
				"#P...##..#",
				"#....##.h#",
				"#....##..#",
				"#........#",
				"##########");
		Gidrah h = find(Gidrah.class);
		// Waits at most 900 frames for the hunter to reach column 4 or less, which needs the way
		// round through row 4 below the wall.
		for (int i = 0; i < 900 && h.getTileX() > 4; i++) {
			Driver.frames(1);
		}
		assertTrue(h.isActive() && h.getTileX() <= 4);
	}

	/** A grid of rows ('#' blocks) as the brains' topology: nodes x | y << 16, 4 neighbours */
	private static Topology grid(final String... rows) {
		return new Topology() {
			public int getWidth() { return rows[0].length(); }
			public int getHeight() { return rows.length; }
			// Entering a '#' tile costs -1 and any other tile 1; the cost depends only on the
			// destination.
			public int getCost(int from, int to) { return rows[to >> 16].charAt(to & 0xffff) == '#' ? -1 : 1; }
			// The Manhattan distance between two packed nodes.
			public int getDistance(int from, int to) { return Math.abs((from & 0xffff) - (to & 0xffff)) + Math.abs((from >> 16) - (to >> 16)); }
			public void getNeighbours(int node, int parent, IntList dest) {
				dest.clear();
				int x = node & 0xffff, y = node >> 16;
				// The four neighbours are not bounds-checked, so the grid's border must be '#' all
				// round and no search may start on it.
				for (int n : new int[] {x + 1 | y << 16, x - 1 | y << 16, x | y + 1 << 16, x | y - 1 << 16}) {
					// The parent is skipped so the search never steps straight back.
					if (n != parent && rows[n >> 16].charAt(n & 0xffff) != '#') {
						dest.add(n);
					}
				}
			}
		};
	}

	/**
	 * Starts a search and steps it until the result is no longer SEARCHING, then returns that
	 * result.
	 */
	private static int search(PathFinder f, int start, int goal, IntList path) {
		f.findPath(start, goal, path);
		int r;
		while ((r = f.nextStep()) == PathFinder.SEARCHING) {
		}
		return r;
	}

	@Test
	public void aBossInAnotherAreaLeavesAHomingDroidsTargetUpToDate() throws Exception {
		DroidGameState gs = play(
				"##########",
				"#P......h#",
				"##########",
				"#...B....#",
				"##########");
		Gidrah h = find("gidrah.hunter");
		Driver.frames(2);
		// Player 1 moves to 3,1, while the boss stays in the lower room, another area.
		gs.getPlayer(1).setLocation(3 * 32, 32);
		java.lang.reflect.Field f = Gidrah.class.getDeclaredField("brain");
		f.setAccessible(true);
		Object brain = f.get(h);
		// Reads targetX from the first class declared inside HomingBrain, of which the brain
		// object must be an instance.
		f = droid.brains.HomingBrain.class.getDeclaredClasses()[0].getDeclaredField("targetX");
		f.setAccessible(true);
		Driver.frames(120); // it thinks again once it has stepped onto the next tile
		// The hunter's target column must have followed the player to 3.
		assertEquals(3, f.getInt(brain));
	}

	@Test
	public void aStarGoesAroundWallsAndFailsWhenShutIn() {
		IntList path = new IntList(true, 64);
		AStar a = new AStar(grid(
				"#######",
				"#..#..#",
				"#..#..#",
				"#.....#",
				"#######"));
		// From 1,1 to 5,1 the wall in column 3 forces a detour through row 3: 9 nodes, start and
		// goal included, with 3,3 as the fifth.
		assertEquals(PathFinder.SUCCEEDED, search(a, 1 | 1 << 16, 5 | 1 << 16, path));
		assertEquals(9, path.size());
		assertEquals(1 | 1 << 16, path.get(0));
		assertEquals(5 | 1 << 16, path.get(8));
		assertEquals(3 | 3 << 16, path.get(4));
		a = new AStar(grid(
				"#######",
				"#..#..#",
				"#..####",
				"#...#.#",
				"#######"));
		// The goal's pocket at columns 4..5 of row 1 has no opening, so the search fails.
		assertEquals(PathFinder.FAILED, search(a, 1 | 1 << 16, 5 | 1 << 16, path));
	}

	@Test
	public void targetsAreFoundNearestFirstAndATurretFiresAtATakenOverDroid() {
		DroidGameState gs = play(
				"##############",
				"#P.g.......T.#",
				"#............#",
				"##############",
				"##############",
				"#.h..........#",
				"##############");
		Player p = gs.getPlayer(1);
		Gidrah g = find(Gidrah.class);
		Turret turret = find(Turret.class);
		int x = p.getMapX() + p.getCentreX(), y = p.getMapY() + p.getCentreY();
		// Within 200 of the player the two targets, nearest first, are the player itself and then
		// the guard; with the player excluded and a range of 400, the turret comes second.
		List<ITargetable> t = new TargetFinder(2).getTargets(x, y, p.getArea(), 200, f -> true);
		assertEquals(2, t.size());
		assertSame(p, t.get(0));
		assertSame(g, t.get(1));
		t = new TargetFinder(2).getTargets(x, y, p.getArea(), 400, f -> f != p);
		assertEquals(2, t.size());
		assertSame(turret, t.get(1));

		assertFalse("nothing walks onto a turret", p.canMoveTo(turret.getMapX() - 8, turret.getMapY(), 0));

		// The turret leaves a player in the default droid alone, and turns to and fires at one in a taken droid
		Driver.frames(60);
		// The turret keeps angle 0 while the player's host is the default droid; once player 1
		// takes over the guard, a turret bullet gets more than 64 from it within 300 frames.
		assertEquals(0, turret.getAngle());
		g.setHost(1, gs.getLevelColors());
		boolean fired = false;
		for (int i = 0; i < 300 && !fired; i++) {
			Driver.frames(1);
			for (Entity e : gs.getEntities()) {
				fired |= e instanceof Bullet && ((Bullet) e).getSource() == turret && turret.getDistanceTo(e) > 64;
			}
		}
		assertTrue(fired);
		assertEquals(32768, turret.getAngle(), 4096);
	}

	@Test
	public void aTurretsArmourSavesPartOfEachHit() {
		play(
				"########",
				"#P...T.#",
				"########");
		Turret t = find(Turret.class);
		// Of a basic bullet's 2 damage the turret's armour saves 1; it has 30 hit points
		for (int i = 0; i < 29; i++) {
			// Each bullet is applied directly; at 1 net damage, 29 hits leave 1 hit point and the
			// 30th destroys the turret.
			t.onCollisionWithBullet(shoot(40, 48, 300, 48, false, false));
		}
		assertTrue(t.isActive());
		t.onCollisionWithBullet(shoot(40, 48, 300, 48, false, false));
		assertFalse(t.isActive());
	}

	@Test
	public void doorsOpenForAHostWithTheClearanceAndCloseAgain() {
		DroidGameState gs = play(
				"########",
				"#DPd..h#",
				"########");
		GameMap m = gs.getMap();
		// Left alone, the plain door beside the player opens while the secure door stays shut;
		// with the player moved to 5,1, the plain door closes again within 20 frames.
		Driver.frames(20);
		assertFalse(m.getTile(3, 1, 1) instanceof ClosedDoor);
		assertTrue(m.getTile(1, 1, 1) instanceof ClosedDoor);
		gs.getPlayer(1).setLocation(5 * 32, 32);
		Driver.frames(20);
		assertTrue(m.getTile(3, 1, 1) instanceof ClosedDoor);

		// In a droid of security 5 the player gets through the door of security 4
		find(Gidrah.class).setHost(1, gs.getLevelColors());
		gs.getPlayer(1).setLocation(2 * 32, 32);
		Driver.frames(20);
		assertFalse(m.getTile(1, 1, 1) instanceof ClosedDoor);
	}

	private static Bullet shoot(int sx, int sy, int tx, int ty, boolean bouncy, boolean slurpy) {
		// Bullets here belong to player 1, skip any weapon and are spawned straight onto the
		// playfield.
		Bullet b = new Bullet(Paradroid.getGameState().getPlayer(1), sx, sy, tx, ty, bouncy, slurpy, 0, (BulletFeature) Resources.get("bullet.basic"));
		b.spawn(GameScreen.getPlayfield());
		return b;
	}

	@Test
	public void bulletsStopAtWallsBounceSlurpAndPassObstacles() {
		DroidGameState gs = play(
				"############",
				"#P..##.....#",
				"#....o..ooo#",
				"#.......oBo#",
				"#.......ooo#",
				"############");
		Gidrah boss = find(Gidrah.class);
		// plain and slurpy fly right along y 48 towards the wall at columns 4..5; bouncy starts at
		// x 100 heading left; through flies along y 80 across the obstacle at column 5.
		Bullet plain = shoot(80, 48, 300, 48, false, false), slurpy = shoot(80, 48, 300, 48, false, true);
		Bullet bouncy = shoot(100, 80, 0, 80, true, false), through = shoot(80, 80, 300, 80, false, false);
		int bx = boss.getMapX() - 24, by = boss.getMapY();
		Bullet armoured = shoot(bx, by, bx + 40, by, false, false);
		Bullet blast = new Bullet(boss, bx + 40, by + 16, 0, by + 16, false, false, 0, (BulletFeature) Resources.get("bullet.boss"));
		blast.spawn(GameScreen.getPlayfield());
		Driver.frames(40);
		assertFalse(plain.isActive());
		assertTrue(through.isActive() && through.getMapX() > 6 * 32);
		assertTrue(bouncy.isActive() && bouncy.getMapX() > 40);
		assertTrue(armoured.isActive() && armoured.getMapX() < bx);
		assertTrue("a slow enemy bullet flies", blast.getMapX() < bx);
		Driver.frames(60);
		// After 100 frames slurpy is past the wall block, while plain had already stopped.
		assertTrue(slurpy.isActive() && slurpy.getMapX() > 6 * 32);
	}

	@Test
	public void animationCommandsTurnWaitShakeAndPrint() throws Exception {
		DroidGameState gs = play(
				"#########",
				"#P..B...#",
				"#.......#",
				"#########");
		Player p = gs.getPlayer(1);
		// A sprite running anim.turret.light has angle 2048 after one frame and 32768 after 21.
		Sprite light = GameScreen.getPlayfield().allocateSprite(p);
		light.setLocation(p.getScreenX() + 116, p.getScreenY() + 16);
		light.setAnimation((Animation) Resources.get("anim.turret.light"));
		Driver.frames(1);
		assertEquals(2048, light.getAngle());
		Driver.frames(20);
		assertEquals(32768, light.getAngle());

		Sprite sync = GameScreen.getPlayfield().allocateSprite(p);
		sync.setAnimation((Animation) Resources.get("anim.door.light"));
		int waited = 0;
		// Counts frames spent in sequence 1 of anim.door.light; it must stay there more than one
		// frame but not for all 40.
		for (int i = 0; i < 40; i++) {
			Driver.frames(1);
			if (sync.getSequence() == 1) {
				waited++;
			}
		}
		assertTrue(waited > 1 && waited < 40);

		// The playfield's shakeTick is read by reflection; its largest value over 14 frames after
		// the boss animation starts must be above 0.
		java.lang.reflect.Field shake = droid.screens.Playfield.class.getDeclaredField("shakeTick");
		shake.setAccessible(true);
		Sprite boss = GameScreen.getPlayfield().allocateSprite(find(Gidrah.class));
		boss.setAnimation((Animation) Resources.get("anim.boss.move"));
		Driver.frames(1);
		assertEquals(1, boss.getSequence());
		int shook = 0;
		for (int i = 0; i < 14; i++) {
			Driver.frames(1);
			shook = Math.max(shook, shake.getInt(GameScreen.getPlayfield()));
		}
		assertTrue(shook > 0);
	}
}
