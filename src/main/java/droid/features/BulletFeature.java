package droid.features;

import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.SpriteImage;

import droid.screens.GameScreen;

import net.puppygames.applet.effects.BlastEffect;
import net.puppygames.applet.effects.EmitterFeature;

/**
 * A kind of bullet: speed, damage, looks, emitters and, for exploding bullets, the blast.
 */
public class BulletFeature extends Feature {

	private static final long serialVersionUID = 1L;

	private float speed, deceleration, baseSpeed;
	private boolean flameThrower, exploding;
	private int backgroundLayer1, backgroundLayer2, explosionDuration, explosionDelay, stun, damage, armourPiercing;
	/** Blast radius and ring width in pixels, and its expand and fade ticks */
	private float blastRadius = 48, blastWidth = 16;
	private int blastExpand = 10, blastFade = 10;
	private String animation, trail, ricochet, blast;

	/**
	 * The transient fields are not serialized with the feature.
	 */
	private transient Animation animationResource;
	private transient EmitterFeature trailEmitter, ricochetEmitter;
	private transient SpriteImage blastTexture;

	public BulletFeature() {
	}

	public BulletFeature(String name) {
		super(name);
	}

	/** @return pixels per tick */
	public float getSpeed() {
		return speed;
	}

	public boolean isFlameThrower() {
		return flameThrower;
	}

	/** @return speed lost per tick */
	public float getDeceleration() {
		return deceleration;
	}

	/** @return the speed at which damage and stun are full (0: always full) */
	public float getBaseSpeed() {
		return baseSpeed;
	}

	public Animation getAnimation() {
		return animationResource;
	}

	/** @return null: no bullet has a background */
	public Animation getBackground1() {
		return null;
	}

	/** @return null: no bullet has a background */
	public Animation getBackground2() {
		return null;
	}

	public int getBackgroundLayer1() {
		return backgroundLayer1;
	}

	public int getBackgroundLayer2() {
		return backgroundLayer2;
	}

	/** @return the trail emitter, or null */
	public EmitterFeature getTrailEmitter() {
		return trailEmitter;
	}

	/** @return the emitter when it hits, or null */
	public EmitterFeature getRicochetEmitter() {
		return ricochetEmitter;
	}

	/** @return ticks an explosion lasts */
	public int getExplosionDuration() {
		return explosionDuration;
	}

	/** @return ticks a stopped bullet waits before exploding */
	public int getExplosionDelay() {
		return explosionDelay;
	}

	public boolean isExploding() {
		return exploding;
	}

	/** @return a new blast at map pixels x, y, running on the playfield */
	public BlastEffect createBlastEffect(int x, int y) {
		// Each call makes a new blast from this feature's radius, width, timings and texture.
		BlastEffect b = new BlastEffect(x, y, blastExpand, blastFade, blastRadius, blastWidth, blastTexture);
		// The blast is spawned on the playfield first and then given the sprite offset, so it
		// lines up with the map sprites.
		b.spawn(GameScreen.getPlayfield());
		b.setOffset(GameScreen.getSpriteOffset());
		return b;
	}

	public int getStun() {
		return stun;
	}

	public int getDamage() {
		return damage;
	}

	public int getArmourPiercing() {
		return armourPiercing;
	}
}
