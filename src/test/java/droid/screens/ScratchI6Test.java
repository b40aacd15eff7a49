package droid.screens;

import com.shavenpuppy.jglib.Resources;
import droid.*;
import droid.editor.EditorScreen;
import droid.features.Tile;
import net.puppygames.applet.*;
import org.junit.*;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import java.nio.ByteBuffer;

public class ScratchI6Test {
	@Test
	public void run() throws Exception {
		Driver.start();
		EditorScreen.openEditor(null);
		Driver.framesUntil(() -> EditorScreen.getInstance().getMap() != null, 300);
		Tile wall = Resources.get("tile.wall"), floor = Resources.get("tile.floor"), droid = Resources.get("tile.gidrah.sentry");
		GameMap m = new GameMap(40, 30, (short) wall.getIndex());
		for (int y = 5; y < 25; y++) for (int x = 5; x < 35; x++) m.forceSetTile(x, y, 0, floor);
		for (int y = 12; y < 18; y++) m.forceSetTile(18, y, 0, wall);
		m.forceSetTile(21, 15, 1, droid);
		m.setStart(15, 15);
		EditorScreen.getInstance().setMap(m);
		DroidGameState.setTestMap(true);
		MiniGame.beginNewGame();
		Driver.frames(60);
		System.out.println("top " + Screen.getTopScreen() + " inited " + Paradroid.getGameState().isInited() + " scale " + GameScreen.getPlayfield().getScale());
		px();
	}
	static void px() {
		int w = GameScreen.getPlayfield().getWidth(), h = GameScreen.getPlayfield().getHeight();
		for (Entity e : Paradroid.getGameState().getEntities()) System.out.println(e + " " + e.getScreenX() + "," + e.getScreenY());
		for (int[] q : new int[][] {{192, 0}, {192, 100}, {-192, 0}, {0, 0}, {150, 0}}) {
			ByteBuffer b = BufferUtils.createByteBuffer(4);
			GL11.glReadPixels((q[0] + w / 2) * 800 / w, (q[1] + h / 2) * 600 / h, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
			System.out.println(q[0] + "," + q[1] + ": " + (b.get(0) & 255) + " " + (b.get(1) & 255) + " " + (b.get(2) & 255));
		}
		Runtime.getRuntime().exec(new String[] {"import", "-window", "root", "/tmp/i6/shot.png"}).waitFor();
		System.setProperty("distortions", "false");
		Driver.frames(2);
		px();
		System.setProperty("distortions", "true");
		System.setProperty("controllers", "2");
		Game.getRoamingPreferences().putInt("p2control", 1);
		MiniGame.beginNewGame();
		Driver.frames(30);
		System.out.println("two " + Paradroid.getGameState().isTwoPlayer() + " " + Paradroid.getGameState().isTwoPlayerCurrently() + " scale " + GameScreen.getPlayfield().getScale());
		px();
		Paradroid.getGameState().getPlayer(2).setLocation(21 * 32, 17 * 32);
		Driver.frames(3);
		px();
		Runtime.getRuntime().exec(new String[] {"import", "-window", "root", "/tmp/i6/shot2.png"}).waitFor();
		Driver.frames(200);
		Paradroid.getGameState().getPlayer(1).laserDamage(1000, null);
		Driver.frames(3);
		System.out.println("dead " + Paradroid.getGameState().getPlayer(1).isDead());
		px();
		Runtime.getRuntime().exec(new String[] {"import", "-window", "root", "/tmp/i6/shot3.png"}).waitFor();
		for (Entity e : Paradroid.getGameState().getEntities()) System.out.println(e + " " + e.getScreenX() + "," + e.getScreenY());
		Driver.stop();
	}
}
