package droid;

import static org.junit.Assert.*;

import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.Test;

/**
 * The game starts as main starts it, opens its title screen, and shuts down.
 */
public class ParadroidTest {

	private Screen top;

	@Test
	public void mainOpensTheTitleScreenAndShutsDown() {
		// A separate preferences node keeps the test's settings apart from a player's.
		System.setProperty("prefs.node", "droidassault-test");
		// Queued before main() starts and run inside the game loop. It records the top screen and
		// exits, so main() returns.
		Game.invokeLater(new Runnable() {
			@Override
			public void run() {
				top = Screen.getTopScreen();
				Game.exit();
			}
		});
		Paradroid.main(new String[0]);
		assertSame(TitleScreen.getInstance(), top);
		assertNotNull(Paradroid.getGameState());
		// The display is gone once the game has exited.
		assertFalse(org.lwjgl.opengl.Display.isCreated());
	}
}
