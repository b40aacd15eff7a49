package droid.powerups;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;

import droid.Entity;
import droid.Paradroid;
import droid.PowerupStats;
import droid.Rabbit;
import droid.SFX;
import droid.entities.Player;

import java.util.List;

import net.puppygames.applet.Screen;

/**
 * A kind of power-up: dropped at a map position, it buffs the droid of the player who picks it up. Its type is one
 * of armour, battery, damage, speed, bouncy or repair.
 */
public class PowerupFeature extends Feature {

	private static final long serialVersionUID = 1L;

	private String type, animation;
	/** Ticks it lies about before vanishing */
	private int duration = 600;

	private transient Animation animationResource;

	public PowerupFeature() {
	}

	public PowerupFeature(String name) {
		super(name);
	}

	/** @return a random registered power-up, or null if there are none */
	public static PowerupFeature getPowerup() {
		List<PowerupFeature> all = Resources.getAll(PowerupFeature.class);
		// With no power-ups registered this is null, not an exception.
		return all.isEmpty() ? null : all.get(Util.random(0, all.size() - 1));
	}

	/** Drops one at map pixels x, y. @return the power-up entity */
	public Entity spawn(int mapX, int mapY, Screen screen) {
		Powerup p = new Powerup(this);
		p.setLocation(mapX, mapY);
		p.spawn(screen);
		return p;
	}

	/** Buffs the droid. */
	public void apply(Rabbit host) {
		PowerupStats s = host.getPowerupStats();
		// type must be set, since a switch on a null String throws NullPointerException. Any type
		// not listed, "repair" included, repairs the host.
		switch (type) {
			case "armour": s.addExtraArmour(); break;
			// A battery also recharges by 100 at once.
			case "battery": s.addExtraBattery(); s.recharge(100); break;
			case "damage": s.addExtraDamage(); break;
			case "speed": s.addExtraSpeed(); break;
			case "bouncy": s.setBouncyBullets(true); break;
			default: host.repair(); break;
		}
	}

	/**
	 * A power-up lying on the map until a player picks it up or it times out.
	 */
	private static class Powerup extends Entity {

		private static final long serialVersionUID = 1L;

		private final PowerupFeature feature;
		private int tick;

		Powerup(PowerupFeature feature) {
			this.feature = feature;
		}

		@Override
		protected void doSpawn() {
			setLayer(4);
			setScale(FPMath.HALF);
			setAnimation(feature.animationResource);
		}

		@Override
		protected void doRemove() {
		}

		@Override
		protected void doTick() {
			// Removed on the tick after duration: tick 601 for the default 600.
			if (++ tick > feature.duration) {
				remove();
			}
		}

		@Override
		protected void doUpdate() {
			// Blinks for the last 120 ticks: (tick & 8) flips every 8 ticks. With duration 600 it
			// is solid until tick 479, then 8 ticks on and 8 ticks off.
			setVisible(tick < feature.duration - 120 || (tick & 8) == 0);
		}

		@Override
		public void onCollisionWithPlayer(Player player) {
			Rabbit host = Paradroid.getGameState().getHost(player.getPlayerNumber());
			// With no host, or a dead player, it stays on the map for someone else.
			if (host != null && !player.isDead()) {
				feature.apply(host);
				SFX.slurpIn(Paradroid.calcGain(getMapX(), getMapY()));
				// Removed after apply() so a single pick-up applies it once.
				remove();
			}
		}

		@Override
		public void onCollision(Entity other) {
		}

		@Override
		public float getRadius() {
			return 12;
		}

		@Override
		public boolean canCollide() {
			return true;
		}

		@Override
		public boolean canBeTargeted() {
			return false;
		}

		@Override
		public int getHeading() {
			// -1 is the "no heading" value of Heading.
			return -1;
		}
	}
}
