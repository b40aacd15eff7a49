/*
 * Opens the options screen from the title screen with no controllers set up. It checks that
 * auto-aim switches and stores its setting, and that player 2's button stays at NO CONTROLLER and
 * stores nothing. Driver.stop() removes the test preferences node, so each run starts without
 * stored settings.
 */
package droid.screens;

import static org.junit.Assert.*;

import droid.Paradroid;

import net.puppygames.applet.Driver;
import net.puppygames.applet.Game;
import net.puppygames.applet.Screen;
import net.puppygames.applet.screens.TitleScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options screen as the title screen opens it, with no controller configured.
 */
public class OptionsScreenTest {

	@BeforeClass
	public static void start() {
		Driver.start();
	}

	@AfterClass
	public static void stop() {
		Driver.stop();
	}

	@Test
	public void autoAimTogglesAndPersists() {
		TitleScreen.getInstance().open();
		Driver.click("options");
		Screen s = Screen.getTopScreen();
		// Auto-aim starts enabled, so only the on button is visible.
		assertTrue(Paradroid.isAutoAimEnabled());
		assertTrue(s.getArea("auto_aim_on").isVisible());
		assertFalse(s.getArea("auto_aim_off").isVisible());

		Driver.click("auto_aim_on");
		// The default here is true, so reading false shows the click really stored the setting.
		assertFalse(Game.getRoamingPreferences().getBoolean("autoaim", true));
		assertFalse(s.getArea("auto_aim_on").isVisible());
		assertTrue(s.getArea("auto_aim_off").isVisible());

		Driver.click("auto_aim_off");
		// The default here is false, so reading true shows this click stored the new setting.
		assertTrue(Game.getRoamingPreferences().getBoolean("autoaim", false));
		assertTrue(s.getArea("auto_aim_on").isVisible());
		assertFalse(s.getArea("auto_aim_off").isVisible());
	}

	@Test
	public void noControllerDisablesTheControls() {
		TitleScreen.getInstance().open();
		Driver.click("options");
		Screen s = Screen.getTopScreen();
		assertEquals("MOUSE+KEYS", s.getArea("p1_controls_button").getText());
		assertEquals("NO CONTROLLER", s.getArea("p2_controls_button").getText());
		Driver.click("p2_controls_button");
		assertEquals("NO CONTROLLER", s.getArea("p2_controls_button").getText());
		// -1 is the default for a missing key, so the click stored no p2control.
		assertEquals(-1, Game.getRoamingPreferences().getInt("p2control", -1));
	}
}
