/*
 * Recharge tile that notifies entities as they step on and off, and holds a charge rate plus a
 * linked discharge Recharge returned by getDischarge.
 */
package droid.tiles;

import droid.Entity;
import droid.features.Tile;

/**
 * Recharge
 */
public class Recharge extends Tile {

	public Recharge() {
	}

	/**
	 * @param name
	 */
	public Recharge(String name) {
		super(name);
	}

	@Override
	public void onSteppedOn(Entity entity, int heading) {
		// A charge of zero or less makes the tile inert: neither the step-on nor the step-off call
		// reaches the entity, so the two stay paired.
		if (charge > 0) {
			entity.onSteppedOnRecharge(this);
		}
	}

	/** The charge rate */
	private int charge;

	/** The discharge type */
	private String discharge;
	
	/**
	 * @return charge
	 */
	public int getCharge() {
		return charge;
	}

	@Override
	public void onSteppedOff(Entity entity, int oldTileX, int oldTileY) {
		if (charge > 0) {
			entity.onSteppedOffRecharge(this);
		}
	}

	/**
	 * @return the discharge resource
	 */
	public Recharge getDischarge() {
		return dischargeResource;
	}
	
	private transient Recharge dischargeResource;

	private static final long serialVersionUID = 1L;

}
