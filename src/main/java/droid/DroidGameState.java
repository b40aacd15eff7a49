package droid;

import com.shavenpuppy.jglib.Resources;

import droid.editor.EditorScreen;
import droid.entities.Door;
import droid.entities.Gidrah;
import droid.entities.Player;
import droid.entities.Turret;
import droid.features.DoorFeature;
import droid.features.GidrahFeature;
import droid.features.LevelColorsFeature;
import droid.features.Tile;
import droid.features.TurretFeature;
import droid.screens.GameScreen;
import droid.screens.RPGLevelScreen;
import droid.tiles.Exit;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.puppygames.applet.Game;
import net.puppygames.applet.screens.TitleScreen;

import org.lwjgl.util.Point;

/**
 * The state of a game: the game mode (static), and per game the map, players, entities, money, kills,
 * objectives per area, bosses, rabbits, hosts and level.
 */
public class DroidGameState {

	/** The campaign map, a classpath resource */
	private static final String CAMPAIGN_MAP = "cas1.map";

	/** Ticks between the last player's death and the end of the game */
	private static final int GAME_OVER_DELAY = 120;

	/** Ticks a kill keeps the score multiplier going */
	private static final int COMBO_TIME = 180;

	/** Most money a player can hold */
	private static final int MAX_MONEY = 10;

	/**
	 * These statics outlive a game, and cleanup() leaves them alone. Only endGame() clears
	 * testMap, and only after a test.
	 */
	private static GameMode gameMode = GameMode.ARCADE;
	private static boolean testMap;

	private GameMap map;
	private LevelColorsFeature levelColors;
	/**
	 * Indexed by player number 1 or 2; slot 0 is never filled.
	 */
	private final Player[] players = new Player[3];
	private final Rabbit[] hosts = new Rabbit[3];
	private final List<Entity> entities = new ArrayList<>();
	private final ArrayList<Gidrah> bosses = new ArrayList<>();
	private final List<Rabbit> rabbits = new ArrayList<>();
	/** Per area: {objectives, completed} */
	private final Map<Integer, int[]> objectives = new HashMap<>();
	/**
	 * cleanup() resets neither level nor money. Money is reset only when level 0 starts, so it
	 * carries from level to level.
	 */
	private int level, money, totalGidrahs, gidrahsKilled, turnedToRabbits;
	private int totalObjectives, completedObjectives, combo, comboTick, gameOverTick;
	private boolean inited;

	/** Spawns the entities of the map's spawner tiles */
	private final MapProcessor processor = new MapProcessor() {
		@Override
		public Entity spawnEntity(EntitySpawningFeature feature, int x, int y, int z, boolean ghost) {
			Entity e;
			// This also clears the tile when the feature is none of the three and null is
			// returned.
			map.forceSetTile(x, y, z, Tile.getEmptyTile()); // The entity stands there now (a door marks its own tile)
			if (feature instanceof GidrahFeature) {
				Gidrah g = new Gidrah((GidrahFeature) feature, ghost);
				// Only droids count towards totalGidrahs and their area's objectives. Turrets and
				// doors are not objectives.
				g.respawn(x, y);
				totalGidrahs++;
				addObjective(map.getArea(x, y));
				return g;
			} else if (feature instanceof TurretFeature) {
				e = new Turret((TurretFeature) feature, x, y, ghost);
			} else if (feature instanceof DoorFeature) {
				e = new Door((DoorFeature) feature, x, y);
			} else {
				return null;
			}
			e.spawn(GameScreen.getPlayfield());
			return e;
		}
	};

	/** @return the game mode */
	public static GameMode getGameMode() {
		return gameMode;
	}

	/** Sets the game mode */
	public static void setGameMode(GameMode newMode) {
		gameMode = newMode;
	}

	/** @return true if the game tests the editor's map */
	public static boolean isTest() {
		return testMap;
	}

	/** Sets whether the next game tests the editor's map */
	public static void setTestMap(boolean test) {
		testMap = test;
	}

	/**
	 * Starts play at the level: loads the map, opens the game screen, creates the players and spawns the map's
	 * entities.
	 * @param newLevel the 0-based level
	 */
	public void doInit(int newLevel) {
		GameMap newMap;
		try {
			// The map loads before the game screen opens, so a failure leaves the previous game
			// alone and just returns to the title screen.
			newMap = loadMap();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			TitleScreen.getInstance().open();
			net.puppygames.applet.Res.getErrorDialog().doModal("PROBLEMS", "COULD NOT LOAD THE MAP: " + e.getMessage());
			return;
		}
		GameScreen.getInstance().open(); // Closes the other screens, and cleans up any previous game
		if (newLevel == 0) {
			money = 1;
		}
		level = newLevel;
		map = newMap;
		map.setUndoEnabled(false);
		List<LevelColorsFeature> all = Resources.getAll(LevelColorsFeature.class);
		// Colours cycle with the level: with 4 colour sets, level 5 uses set 1. With no colour
		// sets at all, % 0 throws ArithmeticException.
		levelColors = all.get(level % all.size());

		spawnPlayer(1);
		// A p2control of 0 means no player 2. Otherwise it needs that many controllers: p2control
		// 2 with one controller gives a one-player game.
		int p2 = Game.getRoamingPreferences().getInt("p2control", 1);
		if (p2 != 0 && p2 <= Game.getControllerCount()) {
			spawnPlayer(2);
			GameScreen.getPlayfield().setTwoPlayer();
		}
		for (int y = 0; y < map.getHeight(); y++) {
			for (int x = 0; x < map.getWidth(); x++) {
				for (int z = 0; z < GameMap.LAYERS; z++) {
					Tile t = map.getTile(x, y, z);
					if (t != null) {
						t.process(processor, x, y, z);
					}
				}
			}
		}
		GameScreen.getPlayfield().onMapChanged();
		GameScreen.getPlayfield().fadeIn();
		// Set last, so tick() and update() do nothing until the players and entities exist.
		inited = true;
	}

	/** @return the map to play: a copy of the editor's in a test, else the chosen cloud map or the campaign */
	private GameMap loadMap() throws Exception {
		InputStream is;
		if (testMap) {
			// A copy through the map's own save and load code, which also works out its areas
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(EditorScreen.getInstance().getMap());
			}
			is = new ByteArrayInputStream(bos.toByteArray());
		} else if (gameMode == GameMode.RPG && RPGLevelScreen.getMapHash() != null) {
			is = Repository.loadMap(RPGLevelScreen.getMapHash(), 0);
		} else {
			is = DroidGameState.class.getResourceAsStream("/" + CAMPAIGN_MAP);
			// getResourceAsStream returns null, not an exception, when the resource is missing.
			if (is == null) {
				throw new Exception(CAMPAIGN_MAP + " not found");
			}
		}
		try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is))) {
			// The filter must be set before readObject to limit which classes the stream may
			// build.
			ois.setObjectInputFilter(GameMap.CLASSES);
			return (GameMap) ois.readObject();
		}
	}

	/** Creates player n at the map's start */
	private void spawnPlayer(int n) {
		Player p = new Player(n);
		players[n] = p;
		// Tile coordinates to pixels: start tile (3, 5) becomes (3 * TILE_SIZE, 5 * TILE_SIZE).
		p.setLocation(map.getStartX() * MapRenderer.TILE_SIZE, map.getStartY() * MapRenderer.TILE_SIZE);
		p.spawn(GameScreen.getPlayfield());
	}

	private void addObjective(int area) {
		// The first objective in an area creates {0, 0}. Slot 0 counts objectives, slot 1
		// completions.
		objectives.computeIfAbsent(area, k -> new int[2])[0]++;
		totalObjectives++;
	}

	/** Registers a spawned entity, which is then ticked until it is no longer active */
	public void addEntity(Entity e) {
		// A repeated add is harmless; the contains test is a linear scan.
		if (!entities.contains(e)) {
			entities.add(e);
		}
	}

	/** Ticks the entities, handles their collisions, the exits and the end of the game */
	public void tick() {
		if (!inited) {
			return;
		}
		levelColors.tick();
		// The multiplier lapses COMBO_TIME ticks after the last kill; each kill restarts the count
		// in flagKill().
		if (comboTick > 0 && --comboTick == 0) {
			combo = 0;
		}
		// Iterates a copy because ticks can spawn entities. Those joining now are first ticked
		// next tick.
		for (Entity e : new ArrayList<>(entities)) {
			if (e.isActive()) {
				e.tick();
			}
		}
		checkCollisions();
		// Runs after collisions, so entities that died this tick were still skipped by their
		// isActive checks.
		entities.removeIf(e -> !e.isActive());

		boolean alive = false;
		for (int n = 1; n <= 2; n++) {
			Player p = players[n];
			if (p == null || p.isDead()) {
				continue;
			}
			alive = true;
			for (int z = 0; z < GameMap.LAYERS; z++) {
				if (map.getTile(p.getTileX(), p.getTileY(), z) instanceof Exit) {
					onExit(p.getTileX(), p.getTileY());
					// Returning here skips the game-over count. Player 1 is checked first, so it
					// wins a tie.
					return;
				}
			}
		}
		if (alive) {
			gameOverTick = 0;
		} else if (++gameOverTick == GAME_OVER_DELAY) {
			endGame();
		}
	}

	/** Updates the view offset and the entities' sprites */
	public void update() {
		if (!inited) {
			return;
		}
		// Assumes player 1 exists, which doInit always ensures. If player 1 is dead and player 2
		// lives, the view follows player 2.
		Player p = players[1], q = players[2];
		if (p.isDead() && q != null && !q.isDead()) {
			p = q;
		}
		if (q != null && q != p && !p.isDead() && !q.isDead()) {
			// Both alive: the view is at their midpoint, as Playfield draws it
			GameScreen.setSpriteOffset((p.getXScreenOffset() + q.getXScreenOffset()) / 2, (p.getYScreenOffset() + q.getYScreenOffset()) / 2);
		} else {
			GameScreen.setSpriteOffset(p.getXScreenOffset(), p.getYScreenOffset());
		}
		for (Entity e : new ArrayList<>(entities)) {
			if (e.isActive()) {
				e.update();
			}
		}
	}

	/** Collides every pair of touching entities, both ways */
	private void checkCollisions() {
		// The size is taken once, so entities spawned by a collision wait until next tick. Nothing
		// is removed here, so the indices stay valid.
		int n = entities.size();
		for (int i = 0; i < n; i++) {
			Entity a = entities.get(i);
			if (!a.isActive() || !a.canCollide()) {
				continue;
			}
			for (int j = i + 1; j < n; j++) {
				Entity b = entities.get(j);
				// a.isActive() is tested again because an earlier collision in this loop may have
				// removed a.
				if (b.isActive() && b.canCollide() && a.isActive() && a.getDistanceTo(b) < a.getRadius() + b.getRadius()) {
					a.onCollision(b);
					b.onCollision(a);
				}
			}
		}
	}

	/** A player reached the exit at x, y: in the arcade game the next level is the room behind it, the last exit ends it */
	private void onExit(int x, int y) {
		// With several exits in arcade play, the exit used is cleared and the same map goes on.
		// The map and colours are not reloaded.
		if (gameMode == GameMode.ARCADE && !testMap && map.getExits().size() > 1) {
			map.clearItem(x, y);
			level++;
		} else {
			endGame();
		}
	}

	/** Ends the game: back to the editor (at the player's position) after a test, else to the title screen */
	public void endGame() {
		// Cleared first, so tick() and update() stop at once.
		inited = false;
		if (testMap) {
			testMap = false;
			Player p = players[1];
			// Player 1's map position, or null if there is no player 1.
			EditorScreen.getInstance().setZoomTo(p == null ? null : new Point(p.getMapX(), p.getMapY()));
			EditorScreen.openEditor(null);
		} else {
			TitleScreen.getInstance().open();
		}
	}

	/** Removes the game's entities; the game screen calls it when it closes */
	public void cleanup() {
		inited = false;
		// Iterates a copy so that removal hooks changing the list cannot break the loop.
		for (Entity e : new ArrayList<>(entities)) {
			e.remove();
		}
		entities.clear();
		bosses.clear();
		rabbits.clear();
		objectives.clear();
		for (int i = 0; i < 3; i++) {
			players[i] = null;
			hosts[i] = null;
		}
		totalGidrahs = gidrahsKilled = turnedToRabbits = 0;
		totalObjectives = completedObjectives = combo = comboTick = gameOverTick = 0;
	}

	/** @return true once the level is set up */
	public boolean isInited() {
		return inited;
	}

	/** @return the player (1 or 2), or null */
	public Player getPlayer(int n) {
		// Bounds-checked, unlike getHost() and setHost(), which accept any index 0 to 2.
		return n >= 1 && n <= 2 ? players[n] : null;
	}

	/** @return the map being played */
	public GameMap getMap() {
		return map;
	}

	/** @return the level's colours */
	public LevelColorsFeature getLevelColors() {
		return levelColors;
	}

	/** Makes the colours the level's: the map is drawn in them, and the entities take them */
	public void setLevelColors(LevelColorsFeature levelColors) {
		this.levelColors = levelColors;
		levelColors.init(GameScreen.getPlayfield().getRenderer());
	}

	/** @return the entities in play */
	public List<Entity> getEntities() {
		return entities;
	}

	/** @return true if there is a second player */
	public boolean isTwoPlayer() {
		return players[2] != null;
	}

	/** @return true if both players are alive */
	public boolean isTwoPlayerCurrently() {
		// isTwoPlayer() is tested first, so players[2] is dereferenced only when it exists.
		// Players[1] is assumed to exist.
		return isTwoPlayer() && !players[1].isDead() && !players[2].isDead();
	}

	/** Zooms the view out to the larger of the two hosts' ranges */
	public void setTwoPlayerRadius() {
		int r = 0;
		for (int n = 1; n <= 2; n++) {
			if (hosts[n] != null) {
				r = Math.max(r, hosts[n].getFeature().getMaxRange());
			}
		}
		// For example, a host range of 50 gives a scale of 200.
		GameScreen.getPlayfield().setScale(r * 4);
	}

	/** @return the 0-based level */
	public int getLevel() {
		return level;
	}

	/** Adds to the score: nothing shows a score */
	public void addScore(int points) {
	}

	/** @return the score multiplier, which grows with quick successive kills */
	public int getScoreMultiplier() {
		// combo 0-4 gives 1, 5-9 gives 2, and so on up to 5 for 20 or more.
		return 1 + Math.min(4, combo / 5);
	}

	/** @return the security credit, which transfers and doors need */
	public int getMoney() {
		return money;
	}

	/** Counts a kill towards the multiplier and the money */
	public void flagKill() {
		combo++;
		comboTick = COMBO_TIME;
		money = Math.min(MAX_MONEY, money + 1);
	}

	/** A droid was destroyed */
	public void awardKill(Gidrah g, CauseOfDeath cause, boolean direct) {
		gidrahsKilled++;
		completedObjectives++;
		// o is null when the droid's area got no objectives at spawn time.
		int[] o = objectives.get(g.getArea());
		if (o != null) {
			o[1]++;
		}
		flagKill();
	}

	/** A boss was hit: nothing reads it */
	public void setBossHit() {
	}

	/** @return the bosses in play */
	public ArrayList<Gidrah> getBosses() {
		return bosses;
	}

	/** A boss spawned */
	public void addBoss(Gidrah g) {
		if (!bosses.contains(g)) {
			bosses.add(g);
		}
	}

	/** A boss left play */
	public void removeBoss(Gidrah g) {
		bosses.remove(g);
	}

	/** Sets the droid player n is in */
	public void setHost(int playerNumber, Rabbit rabbit) {
		hosts[playerNumber] = rabbit;
	}

	/** @return the droid player n is in */
	public Rabbit getHost(int playerNumber) {
		return hosts[playerNumber];
	}

	/** A droid joined the players' side */
	public void addRabbit(Rabbit r) {
		rabbits.add(r);
	}

	/** A droid left the players' side */
	public void removeRabbit(Rabbit r) {
		rabbits.remove(r);
	}

	/** @return the droids on the players' side */
	public int getNumRabbits() {
		return rabbits.size();
	}

	/** @return the enemy droids neither killed nor taken over */
	public int getRemainingBots() {
		return totalGidrahs - gidrahsKilled - turnedToRabbits;
	}

	/** A player took over a droid for the first time */
	public void onTransferredToFreshDroid() {
		// Never below 0.
		money = Math.max(0, money - 1);
	}

	/** An active enemy droid was taken over */
	public void onGidrahTurnedToRabbit(Gidrah g) {
		turnedToRabbits++;
	}

	/** A dormant droid woke up: nothing counts the active droids */
	public void onGidrahActivated(Gidrah g) {
	}

	/** An active droid was destroyed */
	public void onGidrahDeactivated(Gidrah g) {
	}

	/** A droid on the players' side was destroyed */
	public void onRabbitKilled(Gidrah g) {
		// Only combo drops; comboTick keeps counting down.
		combo = 0;
	}

	/** @return the droids spawned by the map */
	public int getTotalGidrahs() {
		return totalGidrahs;
	}

	/** @return the droids destroyed */
	public int getGidrahsKilled() {
		return gidrahsKilled;
	}

	/** @return the objectives (droids to deal with) of the map, at least 1 */
	public int getTotalObjectives() {
		// Never 0, so a map without droids reports completed over total as 0/1.
		return Math.max(1, totalObjectives);
	}

	/** @return the objectives completed */
	public int getCompletedObjectives() {
		return completedObjectives;
	}

	/** @return the objectives in the area */
	public int getObjectives(int area) {
		int[] o = objectives.get(area);
		return o == null ? 0 : o[0];
	}

	/** @return the objectives completed in the area */
	public int getCompleted(int area) {
		int[] o = objectives.get(area);
		return o == null ? 0 : o[1];
	}

	/** @return true if a living player is in the area */
	public boolean isAnyPlayerInArea(int area) {
		for (int n = 1; n <= 2; n++) {
			if (players[n] != null && !players[n].isDead() && players[n].getArea() == area) {
				return true;
			}
		}
		return false;
	}

	/** @return true if a living player is transferring into another droid */
	public boolean isAnyPlayerTransferring() {
		for (int n = 1; n <= 2; n++) {
			if (players[n] != null && !players[n].isDead() && players[n].isTransferring()) {
				return true;
			}
		}
		return false;
	}

	/** @return the distance to the nearest living player, in map pixels */
	public float getShortestDistanceToPlayer(Entity e) {
		return distance(e, false);
	}

	/** @return the distance to the nearest living, harmful player, in map pixels */
	public float getShortestDistanceToHarmfulPlayer(Entity e) {
		return distance(e, true);
	}

	private float distance(Entity e, boolean harmful) {
		Player p = nearest(e, harmful);
		// Float.MAX_VALUE when no player qualifies, so any range test fails.
		return p == null ? Float.MAX_VALUE : p.getDistanceTo(e);
	}

	/** @return the nearest living, harmful player, or null */
	public Player getNearestHarmfulPlayer(Entity e) {
		return nearest(e, true);
	}

	private Player nearest(Entity e, boolean harmful) {
		Player ret = null;
		for (int n = 1; n <= 2; n++) {
			Player p = players[n];
			// Harmless players are skipped only when harmful is asked for. On equal distances
			// player 1 is kept.
			if (p != null && !p.isDead() && !(harmful && p.isHarmless()) && (ret == null || p.getDistanceTo(e) < ret.getDistanceTo(e))) {
				ret = p;
			}
		}
		return ret;
	}

	/** @return false: no power-up shuts the droids down */
	public boolean isShutdown() {
		return false;
	}

	/** @return false: no power-up shuts an area down */
	public boolean isAreaShutdown(int area) {
		return false;
	}

	/** @return false: no power-up freezes the droids */
	public boolean areGidrahsFrozen() {
		return false;
	}

	/** @return false: no power-up stops the droids shooting */
	public boolean isSafetyModeOn() {
		return false;
	}

	/** @return false: no power-up weakens the droids' armour */
	public boolean isDroidArmourWeakened() {
		return false;
	}

	/** @return false: no security alert */
	public boolean isSecurityAlertTriggered() {
		return false;
	}

	/** @return false: no power-up shows every droid */
	public boolean getVideoMode() {
		return false;
	}
}
