/*
 * Adds an auto-aim toggle and a per-player choice of control device to the framework's options
 * screen. onOpen loads the saved choices from roaming preferences, rebuilds the label lists from
 * the configured controllers and clamps the indices, then enableButtons redraws the areas. Each
 * click changes state before calling enableButtons, so the labels always follow it.
 */
package droid.screens;

import droid.Paradroid;

import net.puppygames.applet.Game;

/**
 * Options screen
 */
public class OptionsScreen extends net.puppygames.applet.screens.OptionsScreen {

	private static final long serialVersionUID = 1L;

	private static final String AUTO_AIM_ON = "auto_aim_on";
	private static final String AUTO_AIM_OFF = "auto_aim_off";
	private static final String P1_CONTROLS = "p1_controls_button";
	private static final String P2_CONTROLS = "p2_controls_button";
	
	/**
	 * Label lists indexed by p1Control and p2Control. onOpen replaces both each time the screen
	 * opens, so each holds one to three entries.
	 */
	private static String[] controls1 = new String[] { "MOUSE+KEYS", "CONTROLLER 1", "CONTROLLER 2" };
	private static String[] controls2 = new String[] { "NOT ACTIVE", "CONTROLLER 1", "CONTROLLER 2" };

	/**
	 * Constructor
	 * @param layoutName
	 */
	public OptionsScreen(String layoutName) {
		super(layoutName);
	}
	
	private int p1Control = 0;
	private int p2Control = 1;

	/* (non-Javadoc)
	 * @see net.puppygames.applet.Screen#onOpen()
	 */
	@Override
	protected void onOpen() {
		super.onOpen();
		p1Control = Game.getRoamingPreferences().getInt("p1control", 0);
		p2Control = Game.getRoamingPreferences().getInt("p2control", 1);
		
		// Each configured controller adds one entry to both lists, so the two stay the same
		// length; with only controller 2 configured, index 1 means controller 2.
		if (Game.isControllerConfigured(0)) {
			if (Game.isControllerConfigured(1)) {
				controls1 = new String[] { "MOUSE+KEYS", "CONTROLLER 1", "CONTROLLER 2" };
				controls2 = new String[] { "NOT ACTIVE", "CONTROLLER 1", "CONTROLLER 2" };
			} else {
				controls1 = new String[] { "MOUSE+KEYS", "CONTROLLER 1" };
				controls2 = new String[] { "NOT ACTIVE", "CONTROLLER 1" };
			}
		} else {
			if (Game.isControllerConfigured(1)) {
				controls1 = new String[] { "MOUSE+KEYS", "CONTROLLER 2" };
				controls2 = new String[] { "NOT ACTIVE", "CONTROLLER 2" };
			} else {
				controls1 = new String[] { "MOUSE+KEYS" };
				controls2 = new String[] { "NOT ACTIVE" };
			}
		}
		
		// A saved index can outrun the rebuilt list, e.g. p1Control 2 when only two entries exist,
		// so it falls back to 0.
		if (p1Control >= controls1.length) {
			p1Control = 0;
		}
		if (p2Control >= controls2.length) {
			p2Control = 0;
		}
		
		enableButtons();
	}
	
	/* (non-Javadoc)
	 * @see net.puppygames.applet.screens.OptionsScreen#onClicked(java.lang.String)
	 */
	@Override
	protected void onClicked(String id) {
		super.onClicked(id);
		
		// Only the button matching the current state is visible, so clicking 'on' turns auto-aim
		// off.
		if (AUTO_AIM_ON.equals(id)) {
			Paradroid.setEnableAutoAim(false);
			enableButtons();
		} else
		if (AUTO_AIM_OFF.equals(id)) {
			Paradroid.setEnableAutoAim(true);
			enableButtons();
		} else
		if (P1_CONTROLS.equals(id)) {
			// Player 1 controls clicked
			togglePlayer1Controls();
			enableButtons();
		} else
		if (P2_CONTROLS.equals(id)) {
			// Player 2 controls clicked
			togglePlayer2Controls();
			enableButtons();
		}
	}

	@Override
	protected void enableButtons() {
		super.enableButtons();
		
		getArea(AUTO_AIM_ON).init();
		getArea(AUTO_AIM_OFF).init();
		
		getArea(P1_CONTROLS).init();
		getArea(P2_CONTROLS).init();
		
		setEnabled(AUTO_AIM_ON, true);
		setEnabled(AUTO_AIM_OFF, true);
		
		setVisible(AUTO_AIM_ON, Paradroid.isAutoAimEnabled());
		setVisible(AUTO_AIM_OFF, !Paradroid.isAutoAimEnabled());
		
		// With no controllers both buttons show fixed text and are disabled, whatever the stored
		// indices are.
		if (Game.getControllerCount() == 0) {
			getArea(P1_CONTROLS).setText("MOUSE+KEYS");
			getArea(P1_CONTROLS).setEnabled(false);
			getArea(P2_CONTROLS).setText("NO CONTROLLER");
			getArea(P2_CONTROLS).setEnabled(false);
		} else {
			getArea(P1_CONTROLS).setText(controls1[p1Control]);
			getArea(P1_CONTROLS).setEnabled(true);
			getArea(P2_CONTROLS).setText(controls2[p2Control]);
			getArea(P2_CONTROLS).setEnabled(true);
		}
	}
	
	/**
	 * Advances player 1 through controls1 and wraps to 0. A non-zero choice that equals player 2's
	 * bumps player 2 on as well. Example: three entries with p1 0 and p2 1 gives p1 1, which then
	 * moves p2 to 2.
	 */
	protected void togglePlayer1Controls() {
		p1Control++;
		if (p1Control >= controls1.length) {
			p1Control = 0;
		}
		if (p1Control != 0) {
			if (p2Control == p1Control) {
				togglePlayer2Controls();
			}
		}
		Game.getRoamingPreferences().putInt("p1control", p1Control);
	}
		
	/**
	 * Only non-zero choices are checked for a clash, so both players can sit at index 0.
	 */
	protected void togglePlayer2Controls() {
		p2Control++;
		if (p2Control >= controls2.length) {
			p2Control = 0;
		}
		if (p2Control != 0) {
			if (p1Control == p2Control) {
				togglePlayer1Controls();
			}
		}
		Game.getRoamingPreferences().putInt("p2control", p2Control);
	}
	

}
