package droid;

import java.io.Serializable;
import java.util.prefs.Preferences;

/**
 * A droid's buffs: battery, extra armour/damage/speed/recharge, immunities and bullet kinds.
 */
public class PowerupStats implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Battery lost per hit (percent) and the lowest it goes */
	private static final int BATTERY_LOSS = 1, MIN_BATTERY = 25;

	private int battery = 100;
	private int extraArmour, extraBattery, extraDamage, extraRecharge, extraSpeed;
	private boolean laserProof, disruptorProof, flameProof, bouncyBullets, slurpyBullets;

	/** Makes fresh stats with a full battery. */
	public PowerupStats() {
	}

	/** Loads the stats from a checkpoint node. */
	public void loadCheckPoint(Preferences node) {
		// Missing keys fall back to fresh stats, so a checkpoint saved without some key still
		// loads.
		battery = node.getInt("battery", 100);
		extraArmour = node.getInt("extraArmour", 0);
		extraBattery = node.getInt("extraBattery", 0);
		extraDamage = node.getInt("extraDamage", 0);
		extraRecharge = node.getInt("extraRecharge", 0);
		extraSpeed = node.getInt("extraSpeed", 0);
		laserProof = node.getBoolean("laserProof", false);
		disruptorProof = node.getBoolean("disruptorProof", false);
		flameProof = node.getBoolean("flameProof", false);
		bouncyBullets = node.getBoolean("bouncyBullets", false);
		slurpyBullets = node.getBoolean("slurpyBullets", false);
	}

	/** Saves the stats to a checkpoint node. */
	public void saveCheckPoint(Preferences node) {
		// Keys must match those read in loadCheckPoint.
		node.putInt("battery", battery);
		node.putInt("extraArmour", extraArmour);
		node.putInt("extraBattery", extraBattery);
		node.putInt("extraDamage", extraDamage);
		node.putInt("extraRecharge", extraRecharge);
		node.putInt("extraSpeed", extraSpeed);
		node.putBoolean("laserProof", laserProof);
		node.putBoolean("disruptorProof", disruptorProof);
		node.putBoolean("flameProof", flameProof);
		node.putBoolean("bouncyBullets", bouncyBullets);
		node.putBoolean("slurpyBullets", slurpyBullets);
	}

	/** Drains the battery a little (each hit); extra battery slows the drain. */
	public void decBattery() {
		// Math.random() * (n + 1) is below 1 with chance 1 / (n + 1), so with extra battery n only
		// that share of hits drain. With 1, half do; with 3, a quarter.
		if (extraBattery > 0 && Math.random() * (extraBattery + 1) >= 1) {
			return;
		}
		// The drain stops at MIN_BATTERY; it never takes the battery below 25.
		battery = Math.max(MIN_BATTERY, battery - BATTERY_LOSS);
	}

	/** Refills the battery. */
	public void recharge(int amount) {
		// Every recharge also adds extraRecharge: 10 with extraRecharge 2 gives 12, capped at 100.
		battery = Math.min(100, battery + amount + extraRecharge);
	}

	/** @return the battery, 0..100 percent */
	public int getBattery() {
		return battery;
	}

	/** Adds a point of armour. */
	public void addExtraArmour() {
		extraArmour ++;
	}

	/** Adds battery capacity. */
	public void addExtraBattery() {
		extraBattery ++;
	}

	/** Adds a point of damage. */
	public void addExtraDamage() {
		extraDamage ++;
	}

	/** Adds recharge speed. */
	public void addExtraRecharge() {
		extraRecharge ++;
	}

	/** Adds speed. */
	public void addExtraSpeed() {
		extraSpeed ++;
	}

	/** Sets disruptor immunity. */
	public void setDisruptorProof(boolean disruptorProof) {
		this.disruptorProof = disruptorProof;
	}

	/** Sets laser immunity. */
	public void setLaserProof(boolean laserProof) {
		this.laserProof = laserProof;
	}

	/** Sets flame immunity. */
	public void setFlameProof(boolean flameProof) {
		this.flameProof = flameProof;
	}

	/** Sets bouncy bullets. */
	public void setBouncyBullets(boolean bouncyBullets) {
		this.bouncyBullets = bouncyBullets;
	}


	public boolean isLaserProof() {
		return laserProof;
	}

	public boolean isDisruptorProof() {
		return disruptorProof;
	}

	public boolean isFlameProof() {
		return flameProof;
	}

	public boolean isBouncyBullets() {
		return bouncyBullets;
	}

	public boolean isSlurpyBullets() {
		return slurpyBullets;
	}

	public int getExtraDamage() {
		return extraDamage;
	}

	public int getExtraBattery() {
		return extraBattery;
	}

	public int getExtraRecharge() {
		return extraRecharge;
	}

	public int getExtraArmour() {
		return extraArmour;
	}

	/** @return the extra move speed (in the gidrah speed units) */
	public int getExtraSpeedAmount() {
		// Each speed point is worth 4 units: 3 points give 12.
		return extraSpeed * 4;
	}
}
