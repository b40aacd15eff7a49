package droid.features;

import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Animation;

import droid.EntitySpawningFeature;
import droid.weapons.WeaponFeature;

import java.util.ArrayList;

/**
 * A kind of turret: type 0 fires along its facing, 1 rotates towards its target, 2 fires straight at it.
 */
public class TurretFeature extends Feature implements EntitySpawningFeature {

	private static final long serialVersionUID = 1L;

	private int facing, type, armour, hitPoints, points, turnRate, security;
	/**
	 * The radius is 14 pixels unless the resource sets one.
	 */
	private float radius = 14;
	private boolean flameProof;
	private String appearance, fire, weapon, colored;
	private ArrayList<DecalFeature> decals, fireDecals;

	private transient Animation appearanceResource, fireResource;
	private transient WeaponFeature weaponFeature;

	public TurretFeature() {
	}

	public TurretFeature(String name) {
		super(name);
	}

	/** @return the facing (droid.util.Facing) of a type 0 turret */
	public int getFacing() {
		// Only type 0 turrets use the facing.
		return facing;
	}

	public int getType() {
		return type;
	}

	public Animation getAppearance() {
		return appearanceResource;
	}

	/** @return the animation when firing (the normal one if none) */
	public Animation getFireAnimation() {
		// A turret with no fire animation keeps its normal one while firing.
		return fireResource != null ? fireResource : appearanceResource;
	}

	@Override
	public ArrayList<DecalFeature> getDecals() {
		return decals;
	}

	/** @return the decals when firing (the normal ones if none) */
	public ArrayList<DecalFeature> getFireDecals() {
		// A turret with no fire decals keeps its normal ones while firing.
		return fireDecals != null ? fireDecals : decals;
	}

	/** @return the weapon, or null */
	public WeaponFeature getWeapon() {
		return weaponFeature;
	}

	public int getArmour() {
		return armour;
	}

	public int getHitPoints() {
		return hitPoints;
	}

	public int getPoints() {
		return points;
	}

	public boolean isFlameProof() {
		return flameProof;
	}

	/** @return the level colour key, or null */
	public String getColored() {
		return colored;
	}

	/** @return the turn rate (65536 a turn) per tick */
	public int getTurnRate() {
		// One full turn is 65536, so a turn rate of 1024 completes a turn in 64 ticks.
		return turnRate;
	}

	public int getSecurity() {
		return security;
	}

	public float getRadius() {
		return radius;
	}
}
