package droid.weapons;

import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sound.SoundBuffer;

import droid.Entity;
import droid.Paradroid;
import droid.entities.Bullet;
import droid.features.BulletFeature;
import droid.screens.GameScreen;

import java.io.Serializable;

import net.puppygames.applet.Game;

/**
 * A kind of weapon: it fires bullets of a BulletFeature, with a reload time, a number of shots and a spread.
 */
public class WeaponFeature extends Feature {

	private static final long serialVersionUID = 1L;

	private boolean flames, laser, disruptor;
	/** Range in pixels, ticks between shots, bullets per shot and their spread (65536 a turn) */
	private int maxRange = 320, reload = 30, shots = 1, spread;
	private String bullet, sound;

	private transient BulletFeature bulletFeature;
	private transient SoundBuffer soundBuffer;

	public WeaponFeature() {
	}

	public WeaponFeature(String name) {
		super(name);
	}

	/** @return a weapon that the owner fires */
	public WeaponInstance spawn(Entity owner) {
		return new WeaponInstance(owner);
	}

	public boolean isFlames() {
		return flames;
	}

	public boolean isLaser() {
		return laser;
	}

	public boolean isDisruptor() {
		return disruptor;
	}

	/** @return the range in pixels */
	public int getMaxRange() {
		return maxRange;
	}

	public BulletFeature getBullet() {
		return bulletFeature;
	}

	/** @return the armour piercing of its bullets */
	public int getArmourPiercing() {
		return bulletFeature.getArmourPiercing();
	}

	/** @return the damage of its bullets */
	public int getDamage() {
		return bulletFeature.getDamage();
	}

	/**
	 * A weapon in the hands of an entity.
	 */
	public class WeaponInstance implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Entity owner;
		private int reloadTick;
		private boolean removed;

		WeaponInstance(Entity owner) {
			this.owner = owner;
		}

		/** @return the weapon's feature */
		public WeaponFeature getFeature() {
			return WeaponFeature.this;
		}

		/** Counts down the reload time. */
		public void tick() {
			if (reloadTick > 0) {
				reloadTick --;
			}
		}

		/** Ends the weapon. */
		public void remove() {
			removed = true;
		}

		/**
		 * Fires at map pixels tx, ty if loaded.
		 * @return true if it fired
		 */
		public boolean fire(int tx, int ty) {
			// A refused shot does not restart the reload.
			if (removed || reloadTick > 0 || !owner.isActive()) {
				return false;
			}
			// One reload covers every bullet of the shot.
			reloadTick = reload;
			int sx = owner.getMapX() + owner.getCentreX(), sy = owner.getMapY() + owner.getCentreY();
			float gain = Paradroid.calcGain(sx, sy);
			if (soundBuffer != null) {
				Game.allocateSound(soundBuffer, gain, 1.0f);
			}

			// The distance is at least 1, and atan2(0, 0) is 0, so a target on the muzzle fires
			// along +x.
			double a = Math.atan2(ty - sy, tx - sx), d = Math.max(1, Math.hypot(tx - sx, ty - sy));
			for (int i = 0; i < shots; i ++) {
				// Spreads evenly from -spread/2 to +spread/2. With 3 shots and spread 8192 the
				// offsets are -22.5, 0 and +22.5 degrees. A single shot goes straight.
				double aa = a + (shots == 1 ? 0 : Math.PI * 2 * spread / 65536.0 * ((double) i / (shots - 1) - 0.5));
				// Each bullet aims at a point at the target's distance, with the pixels truncated.
				int bx = sx + (int) (Math.cos(aa) * d), by = sy + (int) (Math.sin(aa) * d);
				Bullet b = new Bullet(owner, sx, sy, bx, by, owner.isBouncyBullets(), owner.isSlurpyBullets(), owner.getExtraDamage(), bulletFeature);
				// Needs a registered GameScreen to own the playfield.
				b.spawn(GameScreen.getPlayfield());
			}
			return true;
		}
	}
}
