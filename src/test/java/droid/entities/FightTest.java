package droid.entities;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.IntList;

import droid.DroidGameState;
import droid.Entity;
import droid.GameMap;
import droid.Paradroid;
import droid.editor.EditorScreen;
import droid.features.BulletFeature;
import droid.features.Tile;
import droid.path.AStar;
import droid.path.PathFinder;
import droid.path.Topology;
import droid.screens.GameScreen;
import droid.tiles.ClosedDoor;

import net.puppygames.applet.Driver;
import net.puppygames.applet.MiniGame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.util.Rectangle;

/**
 * Fights on small maps played through the editor's test game: droids, doors, bullets and the animation commands.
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

	/** Draws the rows in the editor's map ('#' wall, '.' floor, 'P' start, 'g' guard, 'h' hunter, 'B' boss, 'd' door, 'D' secure door, 'o' obstacle) and plays it */
	private static DroidGameState play(String... rows) {
		EditorScreen.openEditor(null);
		Driver.frames(2);
		GameMap m = EditorScreen.getInstance().getMap();
		Tile space = Resources.get("tile.space"), floor = Resources.get("tile.floor"), wall = Resources.get("tile.wall");
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 24; x++) {
				char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : ' ';
				m.forceSetTile(x, y, 0, c == ' ' ? space : c == '#' ? wall : floor);
				String item = "PghBdDo".indexOf(c) < 1 ? "tile.empty" : "tile." + new String[] {"gidrah.guard", "gidrah.hunter", "gidrah.boss", "door.basic", "door.secure", "obstacle"}["ghBdDo".indexOf(c)];
				m.forceSetTile(x, y, 1, (Tile) Resources.get(item));
				m.forceSetTile(x, y, 2, Tile.getEmptyTile());
				if (c == 'P') {
					Player.setSpawnPoint(new Rectangle(x, y, 1, 1));
				}
			}
		}
		DroidGameState.setTestMap(true);
		MiniGame.beginNewGame();
		Driver.frames(1);
		return Paradroid.getGameState();
	}

	private static <T> T find(Class<T> type) {
		for (Entity e : Paradroid.getGameState().getEntities()) {
			if (type.isInstance(e) && !(e instanceof Gidrah && ((Gidrah) e).isRabbit())) {
				return type.cast(e);
			}
		}
		return null;
	}

	@Test
	public void aDroidShootsThePlayerAndABulletKillsIt() {
		DroidGameState gs = play(
				"##########",
				"#........#",
				"#P......g#",
				"#........#",
				"##########");
		Gidrah g = find(Gidrah.class);
		int hp = gs.getHost(1).getHitPoints();
		for (int i = 0; i < 600 && gs.getHost(1).getHitPoints() == hp; i++) {
			Driver.frames(1);
		}
		assertTrue("the droid hits the player", gs.getHost(1).getHitPoints() < hp);
		Player p = gs.getPlayer(1);
		for (int i = 0; i < 1200 && g.isActive(); i++) {
			p.getWeapon().fire(g.getMapX() + g.getCentreX(), g.getMapY() + g.getCentreY());
			Driver.frames(1);
		}
		assertFalse(g.isActive());
		assertEquals(1, gs.getGidrahsKilled());
		assertEquals(1, gs.getCompleted(p.getArea()));
	}
}
