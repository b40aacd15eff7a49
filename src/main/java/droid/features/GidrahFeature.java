package droid.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sound.SoundBuffer;
import com.shavenpuppy.jglib.sprites.Animation;

import droid.EntitySpawningFeature;
import droid.weapons.WeaponFeature;

import java.util.List;

import net.puppygames.applet.effects.EmitterFeature;

import org.lwjgl.util.Point;

/**
 * A kind of droid: its stats, brain, weapon, animations and death emitter. Resource names in String attributes
 * (brain, weapon, still, move, ...) are resolved to the transient fields they prefix.
 */
public class GidrahFeature extends Feature implements EntitySpawningFeature {

	private static final long serialVersionUID = 1L;

	private int security, hitPoints, points, armour, speed, maxRange, minRange;
	/**
	 * A droid whose resource gives no radius or scale gets a radius of 12 pixels and a scale of 1.
	 */
	private float radius = 12, scale = 1;
	private boolean boss, nano, xray, antigrav, bombDisposal, laserProof, disruptorProof, flameProof;
	/** Offset of the sparks from the centre: "x,y" */
	private int[] sparks;
	private String brain, weapon, blurb, still, move, dormant, playerStill, playerMove, death;
	private List<DecalFeature> decals;

	private transient BrainFeature brainFeature;
	private transient WeaponFeature weaponFeature;
	private transient BlurbFeature blurbFeature;
	private transient Animation stillAnimation, moveAnimation, dormantAnimation, playerStillAnimation, playerMoveAnimation;
	private transient EmitterFeature deathEmitter;
	private transient Point sparksOffset;

	public GidrahFeature() {
	}

	public GidrahFeature(String name) {
		super(name);
	}

	@Override
	protected void doCreate() {
		// When given, sparks must hold at least two values; only the first two are used, for
		// example sparks "3,-4" gives Point(3, -4).
		sparksOffset = sparks == null ? null : new Point(sparks[0], sparks[1]);
	}

	/** @return the droid feature of that name, or null */
	public static GidrahFeature getFeatureByName(String name) {
		// Unknown names give null, and so do resources of any other type.
		Object o = Resources.get(name);
		return o instanceof GidrahFeature ? (GidrahFeature) o : null;
	}

	public int getSecurity() {
		return security;
	}

	public int getHitPoints() {
		return hitPoints;
	}

	public int getPoints() {
		return points;
	}

	public int getArmour() {
		return armour;
	}

	/** @return the speed, in sixteenths of a pixel a tick */
	public int getSpeed() {
		// Sixteen units make one pixel a tick, so a speed of 24 moves 1.5 pixels a tick.
		return speed;
	}

	/** @return the range it sees and shoots, in pixels */
	public int getMaxRange() {
		return maxRange;
	}

	/** @return the distance, in pixels, at which it gets angry */
	public int getMinRange() {
		return minRange;
	}

	public float getRadius() {
		return radius;
	}

	public float getScale() {
		return scale;
	}

	public boolean isBoss() {
		return boss;
	}

	public boolean isNano() {
		return nano;
	}

	public boolean isXray() {
		return xray;
	}

	public boolean isAntigrav() {
		return antigrav;
	}

	public boolean isBombDisposal() {
		return bombDisposal;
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

	/** @return the offset of the sparks from the centre, or null */
	public Point getSparksOffset() {
		return sparksOffset;
	}

	public BrainFeature getBrain() {
		return brainFeature;
	}

	/** @return the weapon, or null */
	public WeaponFeature getWeapon() {
		return weaponFeature;
	}

	/** @return the blurb, or null */
	public BlurbFeature getBlurb() {
		return blurbFeature;
	}

	public Animation getStillAnimation() {
		return stillAnimation;
	}

	public Animation getMoveAnimation() {
		return moveAnimation;
	}

	/** @return the animation while dormant (the still one if none) */
	public Animation getDormantAnimation() {
		// A droid with no dormant animation shows its still one while dormant.
		return dormantAnimation != null ? dormantAnimation : stillAnimation;
	}

	/** @return the still animation when a player (either) is in it */
	public Animation getPlayerStillAnimation(int player) {
		// The player argument is not read; both players get the same animation.
		return playerStillAnimation != null ? playerStillAnimation : stillAnimation;
	}

	/** @return the move animation when a player (either) is in it */
	public Animation getPlayerMoveAnimation(int player) {
		// The player argument is not read; both players get the same animation.
		return playerMoveAnimation != null ? playerMoveAnimation : moveAnimation;
	}

	/** @return null: no droid has a damaged emitter of its own */
	public EmitterFeature getDamagedEmitter() {
		return null;
	}

	/** @return the emitter when destroyed */
	public EmitterFeature getDeathEmitter() {
		return deathEmitter;
	}

	/** @return null: no droid has a hum */
	public SoundBuffer getNoise() {
		return null;
	}

	/** @return null: no droid has a startle sound */
	public SoundBuffer getStartle() {
		return null;
	}

	@Override
	public List<DecalFeature> getDecals() {
		return decals;
	}
}
