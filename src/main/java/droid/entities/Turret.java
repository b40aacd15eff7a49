package droid.entities;

import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;

import droid.Colored;
import droid.DroidGameState;
import droid.Entity;
import droid.Explosion;
import droid.GameMode;
import droid.IEntity;
import droid.ITargetable;
import droid.MapRenderer;
import droid.Paradroid;
import droid.Res;
import droid.SFX;
import droid.features.DecalFeature;
import droid.features.TurretFeature;
import droid.powerups.PowerupFeature;
import droid.screens.GameScreen;
import droid.util.Facing;
import droid.weapons.WeaponFeature;

import java.util.ArrayList;

import net.puppygames.applet.effects.Emitter;
import net.puppygames.applet.effects.LabelEffect;

import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;

/**
 * A turret
 */
public class Turret extends Entity implements Colored, ITargetable, IAggressor, IFlammable {

	private static final long serialVersionUID = 1L;

	private static final int TURN_RATE_PER_LEVEL = 4;
	private static final int SHOOT_ANGLE_THRESHOLD = FPMath.SIXTEENTH; // How accurate we must be before opening up
	private static final int MAX_RANGE = 320; // Maximum range turrets can see
	private static final int STUN_DURATION = 120; // How many updates we're stunned for initially when infected by the rabbit
	private static final int TRANSFER_TIME = 40; // How many updates per security we need in order to transfer this turret
	private static final int HIBERNATE_TIME = 60;

	/** It's a target finder! */
	private static final TargetFinder TARGET_FINDER = new TargetFinder(256);

	/** The tile X (used to calculate pixel location) */
	private int tileX;

	/** The tile Y (used to calculate pixel location) */
	private int tileY;

	/** The facing */
	private int facing;

	/** Angle */
	private int angle;

	/** Wounds inflicted */
	private int wounds;

	/** Ticks to flash for after an impact */
	private int flashTick;

	/** Exploding bullets that have hit us */
	private ArrayList<Bullet> explodingBullets;

	/** The decal(s) */
	private DecalThing[] decal;

	/** The feature */
	private TurretFeature feature;

	/** Weapon instance */
	private WeaponFeature.WeaponInstance weapon;

	/** If we're part of a Gidrah, this is the host Gidrah */
	private Gidrah boss;

	/** Offset from the boss, in pixels */
	private ReadablePoint offset;

	/** Whether we've been taken over by the rabbit */
	private boolean rabbit;

	/** Transferring sprite */
	private Sprite transferSprite;

	/** Current target */
	private ITargetable target;

	/** In the process of being transferred */
	private boolean beingTransferred;

	/** Friendly sprite */
	private Sprite friendlySprite;

	/** Sparks effect if we're currently stunned */
	private transient Emitter stunEmitter;

	/** Stun timer */
	private int stunTick;

	/** Burning effect if we're currently burning */
	private transient Emitter burnEmitter;

	/** Burn timer */
	private int burnTick;

	/** Burn damage */
	private int burnDamage;

	/** True if hibernating */
	private boolean hibernated;

	/** Hibernate counter */
	private int hibernateTick;

	/**
	 * Only targets Rabbited turrets
	 */
	private static final TargetFinder.Filter GIDRAH_FILTER = new TargetFinder.Filter() {
		public boolean accepts(ITargetable t) {
			if (t.isHarmless() || !t.isRabbit()) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Only targets Rabbits, basically
	 */
	private static final TargetFinder.Filter RABBIT_FILTER = new TargetFinder.Filter() {
		public boolean accepts(ITargetable t) {
			if (!t.isTargetableByRabbit()) {
				return false;
			}
			if (t.isRabbit() || t.isBeingTransferred()) {
				return false;
			}
			if (t.isHarmless()) {
				return false;
			}
			return true;
		}
	};

	public Turret(TurretFeature feature, int tileX, int tileY, boolean dormant) {
		super(dormant);
		this.feature = feature;
		facing = feature.getFacing();
		this.tileX = tileX;
		this.tileY = tileY;
		// Type 1 sprites are offset by half of the 32 pixel size.
		if (feature.getType() == 1) {
			setOffset(16, 16);
		}
		setLocation(tileX * MapRenderer.TILE_SIZE, tileY * MapRenderer.TILE_SIZE);
	}

	/**
	 * Part of a Gidrah
	 */
	public Turret(TurretFeature feature, Gidrah boss, ReadablePoint offset) {
		this.feature = feature;
		this.boss = boss;
		this.offset = offset;
		if (feature.getType() == 1) {
			setOffset(16, 16);
		}
	}

	protected void doSpawn() {
		// Boss turrets draw one layer above standalone ones, and their decals follow the same
		// rule.
		setLayer(5 + (boss == null ? 0 : 1));
		setAnimation(feature.getAppearance());
		setScale(FPMath.HALF);

		// DECAL
		initDecals(feature.getDecals());

		// WEAPON
		if (feature.getWeapon() != null) {
			weapon = feature.getWeapon().spawn(this);
		}
	}

	private void initDecals(ArrayList<DecalFeature> decs) {
		// Old decals are always removed first, since this also runs on every successful shot.
		removeDecals();
		if (decs != null) {
			decal = new DecalThing[decs.size()];
			for (int i=0; i<decs.size(); i++) {
				DecalFeature df = decs.get(i);
				decal[i] = new DecalThing(this, df, boss == null ? 0 : 1, GameScreen.getPlayfield());
				// Rabbited turrets keep their decals cyan, and colour updates to them are
				// disabled.
				decal[i].setDisableColors(rabbit);
				if (rabbit) {
					decal[i].setColors(Res.CYAN);
				}
				// Each new decal is ticked and turned to the current angle, so it matches a turret
				// that has already rotated.
				decal[i].tick();
				decal[i].setAngle(getAngle());
			}
		}
	}

	private void maybeSpawnFriendlySprite() {
		// Spawned at most once, and only for an active rabbited turret.
		if (isActive() && (friendlySprite == null)) {
			if (isRabbit()) {
				friendlySprite = GameScreen.getPlayfield().getEffectsEngine().allocateSprite(this);
				friendlySprite.setLayer(8);
				friendlySprite.setScale(FPMath.HALF);
				friendlySprite.setAppearance(Res.getFriendlyIndicator());
			}
		}
	}

	protected void doRemove() {
		removeDecals();

		if (friendlySprite != null) {
			friendlySprite.deallocate();
			friendlySprite = null;
		}

		if (transferSprite != null) {
			transferSprite.deallocate();
			transferSprite = null;
		}

		if (stunEmitter != null) {
			stunEmitter.remove();
			stunEmitter = null;
		}

		// The burnt leftover effect appears only when the turret is removed while still burning.
		if (burnEmitter != null) {
			burnEmitter.remove();
			burnEmitter = null;
			Emitter e = Res.getBurntEmitter().spawn(GameScreen.getPlayfield());
			e.setOffset(GameScreen.getSpriteOffset());
			e.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
		}
	}

	private void removeDecals() {
		if (decal != null) {
			for (DecalThing element : decal) {
				element.remove();
			}
			decal = null;
		}
	}

	public boolean canCollide() {
		return !hibernated;
	}

	/**
	 * Collided with...
	 * @param entity
	 */
	public void onCollision(Entity entity) {
		entity.onCollisionWithTurret(this);
	}

	/**
	 * Collided with a bullet
	 * @param bullet
	 */
	public void onCollisionWithBullet(Bullet bullet) {

		// Bizarre hack for explosions ignoring collisions with the same turret twice; we still keep a list of
		// any exploding bullet that hit us, but if it hits us again, then we don't allow it.
		if (bullet.isExploding() || bullet.isFlames()) {
			// Each exploding or flame bullet is recorded on its first hit, before the source
			// checks below, so it can never damage this turret twice. The list only grows.
			if (explodingBullets != null && explodingBullets.contains(bullet)) {
				return;
			}
			if (explodingBullets == null) {
				explodingBullets = new ArrayList<Bullet>(8);
			}
			explodingBullets.add(bullet);
		}

		// Bullets should never hit their own source
		if (bullet.getSource() == this) {
			return;
		} else
		// Or catch their parent
		if (bullet.getSource() instanceof Turret) {
			Turret source = (Turret)bullet.getSource();
			// Turrets with the same boss ignore each other's bullets. This includes two standalone
			// turrets, whose boss is null on both sides.
			if (source.boss == boss) {
				return;
			}
		} else
		if (bullet.getSource() == boss) {
			return;
		}

		// When the hit has no effect, normal bullets ricochet and flames are simply consumed.
		if (!damage(bullet.getDamage(), bullet.getArmourPiercing(), !bullet.isFlames())) {
			if (!bullet.isFlames()) {
				SFX.armouredRicochet(Paradroid.calcGain(getMapX(), getMapY()));
				bullet.bounce(this);
			} else {
				bullet.onHit();
			}
		} else {
			// EEP - JUICE :)
			Emitter e = Res.getGidrahPainEmitter().spawn(GameScreen.getPlayfield());
			e.setOffset(GameScreen.getSpriteOffset());
			e.setLocation(bullet.getMapX(), bullet.getMapY());

			bullet.onHit();
		}
		// Secondary damage for flames
		if (bullet.isFlames() && !isFlameProof()) {
			damage(1, 10, false);
			burn(20, bullet.getExtraDamage());
		}
	}

	/**
	 * Inflict some damage. Uses armour.
	 * @param amount
	 * @param ap
	 * @param sfx
	 * @return true if it had some effect
	 */
	private boolean damage(int amount, int ap, boolean sfx) {
		// Armour left after piercing is subtracted from the hit. For example, armour 10, piercing
		// 4 and amount 5 give a save of 6 and no damage, so false is returned and nothing changes.
		int armourSave = Math.max(0, feature.getArmour() - ap);
		int damage = Math.max(0, amount - armourSave);
		if (damage == 0) {
			return false;
		} else {
			wounds += damage;
			if (wounds >= feature.getHitPoints()) {
				destroy();
			} else
			if (sfx) {
				// The hit flash lasts 4 updates and is cleared in doTick.
				flashTick = 4;
				setFlash(true);
			}
			return true;
		}
	}

	/**
	 * We're getting destroyed, victory is ours
	 * Huzzah!
	 */
	private void destroy() {
		// create explosion etc.
		// Award points...
		DroidGameState gameState = Paradroid.getGameState();
		// Rabbited turrets and turrets in a shut down game or area are worth nothing. Zero value
		// also means no kill flag.
		int value = !rabbit && !gameState.isShutdown() && !gameState.isAreaShutdown(getArea()) ? feature.getPoints() : 0;

		Emitter e = Res.getTurretExplosionEmitter().spawn(GameScreen.getPlayfield());
		e.setOffset(GameScreen.getSpriteOffset());
		e.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());

		remove();

		// Boss turrets never score, but the powerup roll below still applies to them.
		if (boss == null && value > 0) {
			if (DroidGameState.getGameMode() != GameMode.RPG) {
				int mult = gameState.getScoreMultiplier();
				gameState.addScore(value * mult);
				LabelEffect label = new LabelEffect(net.puppygames.applet.Res.getSmallFont(), mult > 1 ? String.valueOf(value) + "x" + mult : String.valueOf(value), ReadableColor.WHITE, ReadableColor.RED, 20, 20);
				label.spawn(GameScreen.getPlayfield(), GameScreen.getPlayfield().getEffectsEngine());
				label.setOffset(GameScreen.getSpriteOffset());
				label.setLocation(getMapX(), getMapY());
				label.setVelocity(0f, 1f);
				label.setAcceleration(0f, -0.025f);
			}

			gameState.flagKill();
		}

		// Drop powerup
		if ((value > 0 || boss != null) && Util.random(0, 10) >= gameState.getMoney()) {
			PowerupFeature.getPowerup().spawn(getMapX(), getMapY(), GameScreen.getPlayfield());
		}
	}

	public boolean isFlameProof() {
		return feature.isFlameProof();
	}

	/**
	 * Is there anything in range?
	 * If so, track it.
	 * @return the nearest target, or <code>null</code> if there isn't one
	 */
	private ITargetable acquireTarget() {
		// Rabbited turrets hunt targets via RABBIT_FILTER. The rest use GIDRAH_FILTER, although
		// their target actually comes from the nearest harmful player below.
		ArrayList<ITargetable> targets = TARGET_FINDER.getTargets(getMapX(), getMapY(), getArea(), MAX_RANGE, isRabbit() ? RABBIT_FILTER : GIDRAH_FILTER);
		int n = targets.size();
		if (isRabbit()) {
			for (int i=0; i<n; i++) {
				ITargetable newTarget = targets.get(i);
				// Only shoot when we can do damage
				int targetArmour = Math.max(0, newTarget.getArmour() - getArmourPiercing());
				if (targetArmour < getDamage()) {
					// Ignore harmless targets
					if (newTarget.isHarmless()) {
						continue;
					}
					if (getDistanceTo(newTarget.getMapX(), newTarget.getMapY()) > MAX_RANGE) {
						continue;
					}
					if (canSee(newTarget, true)) {
						return newTarget;
					}
				}
			}
			return null;
		} else {
			DroidGameState gameState = Paradroid.getGameState();
			// Turrets that are not rabbited pick no target while host 1 has the default Gidrah
			// feature.
			if (gameState.getHost(1).getFeature() == Res.getDefaultGidrah()) {
				return null;
			} else {
				return gameState.getNearestHarmfulPlayer(this);
			}
		}
	}

	protected void doTick() {
		// If I'm part of a Gidrah and it is removed, remove me also
		if (boss != null) {
			if (!boss.isActive()) {
				destroy();
				return;
			}
		}

		// Stun timer
		if (stunTick > 0) {
			--stunTick;
			if (stunTick == 0 && stunEmitter != null) {
				stunEmitter.remove();
				stunEmitter = null;
			}
		}

		// Colors
		if (feature.getColored() != null) {
			// Only standalone turrets that are not rabbited follow the feature's colour scheme.
			if (boss == null && !rabbit) {
				GameScreen.getInstance().updateColors(this, feature.getColored());
			}
		}

		// Update decals
		if (decal != null) {
			for (DecalThing element : decal) {
				element.tick();
			}
		}

		// Burn
		tickBurn();

		// Inactive turrets do nothing more
		if (!isActive()) {
			return;
		}

		int myArea = getArea();
		DroidGameState gameState = Paradroid.getGameState();

		// Hibernating?
		if (hibernated) {
			// Don't wake up if no-one is around
			if (!gameState.isAnyPlayerInArea(myArea)) {
				return;
			}
			hibernated = false;
		} else if (!gameState.isAnyPlayerInArea(myArea)) {
			++hibernateTick;
			if (hibernateTick >= HIBERNATE_TIME) {
				hibernated = true;
				return;
			}
		} else {
			hibernateTick = 0;
		}

		// Only aim and shoot if the game isn't shut down here and Gidrahs aren't frozen (bosses ignore freezing)
		if (!gameState.isShutdown() && !gameState.isAreaShutdown(myArea) && (boss != null || !gameState.areGidrahsFrozen())) {
			if (weapon != null) {
				weapon.tick();
			}

			// Get target list
			target = acquireTarget();
			if (target != null) {
				// Figure out the angle
				boolean canSeeTarget = canSee(target);
				double theta = Math.atan2((target.getMapY() + target.getCentreY() - getMapY() - getCentreY()), (target.getMapX() + target.getCentreX() - getMapX() - getCentreX()));
				// atan2 returns -pi..pi, so the angle is shifted into 0..2pi before conversion to
				// fixed point.
				if (theta < 0.0) {
					theta += 2 * Math.PI;
				}
				int angleToTarget = FPMath.fpYaklyDegrees(theta);

				// Rotate turret
				if (feature.getType() == 1 && canSeeTarget) {

					int turnRate;
					switch (DroidGameState.getGameMode()) {
						case ARCADE:
							// In arcade mode standalone turrets speed up by TURN_RATE_PER_LEVEL
							// per level. Boss turrets always turn at four times their base rate.
							turnRate = boss == null ? feature.getTurnRate() + TURN_RATE_PER_LEVEL * gameState.getLevel() : feature.getTurnRate() * TURN_RATE_PER_LEVEL;
							break;
						case XMAS:
						case RPG:
							// Standalone turrets move from the base rate towards base + 256 as the
							// fraction of completed objectives goes from 0 to 1.
							turnRate = boss == null ? (int) LinearInterpolator.instance.interpolate(feature.getTurnRate(), feature.getTurnRate() + 256.0f, (float) gameState.getCompletedObjectives() / (float) gameState.getTotalObjectives()) : feature.getTurnRate() * TURN_RATE_PER_LEVEL;
							break;
						default:
							assert false;
							turnRate = 0;
							break;
					}

					angle = Util.moveToAngle(angle, angleToTarget, turnRate);
					setAngle(angle);

					if (decal != null) {
						// Update decal angle
						for (DecalThing element : decal) {
							element.adjustAngle(angle);
						}
					}
				}

				if (weapon != null) {
					// If the difference between my angle and target's angle is less than a certain amount, then
					// and ONLY then, shoot it
					if (canSeeTarget && Util.getAngleDifference(angle, angleToTarget) < SHOOT_ANGLE_THRESHOLD ) {
						shoot();
					}
				}
			}
		}

		// Hit flash animation
		if (flashTick > 0) {
			--flashTick;
			if (flashTick == 0) {
				setFlash(false);
			}
		}

		// Maybe do a "transferrable" animation
		if (gameState.isAnyPlayerTransferring()) {
			// The security badge shows only on turrets that could be transferred at all. An
			// invalid image means the player lacks the money for the cost.
			if (!isRabbit() && (boss == null) && (feature.getPoints() > 0)) {
				if (transferSprite == null) {
					transferSprite = GameScreen.getPlayfield().getEffectsEngine().allocateSprite(this);
					transferSprite.setLayer(9);
					transferSprite.setScale(FPMath.HALF);
				}
				int clearance = getTransferCost();
				if (clearance > Paradroid.getGameState().getMoney()) {
					// Get a "can't transfer this" animation
					transferSprite.setImage(Res.getInvalidSecurityImage(clearance));
				} else {
					transferSprite.setImage(Res.getValidSecurityImage(clearance));
				}
			}
		} else {
			if (transferSprite != null) {
				transferSprite.deallocate();
				transferSprite = null;
			}
		}
	}

	public int getArea() {
		// Boss turrets report the boss's area, so hibernation and targeting follow the boss.
		return (boss == null) ? super.getArea() : boss.getArea();
	}

	public boolean isRabbit() {
		return rabbit;
	}

	public int getTransferCost() {
		if (isRabbit() || boss != null) {
			return 0;
		} else {
			// Cost is the security level scaled by the fraction of hit points left, rounded to
			// nearest, never below 1. For example, security 3 with 10 hit points and 5 wounds
			// gives 0.5 + 15/10 = 2.0, so 2. Undamaged gives 3.5, so 3.
			return (int) Math.max(1.0f, 0.5f + (float) (getHitPoints() * feature.getSecurity()) / (float) getMaxHitPoints());
		}
	}

	/**
	 * @return the number of hitpoints until we're dead }:)
	 */
	private int getHitPoints() {
		return feature.getHitPoints() - wounds;
	}

	/**
	 * @return our maximum hitpoints
	 */
	private int getMaxHitPoints() {
		return feature.getHitPoints();
	}

	protected void calculateScreenPosition() {
		if (boss != null) {
			// Boss turrets are repositioned from the boss before the screen position is worked
			// out.
			setLocation(boss.getMapX() + offset.getX(), boss.getMapY() + offset.getY());
		}
		super.calculateScreenPosition();
	}

	protected void onSetVisible() {
		if (decal != null) {
			for (DecalThing element : decal) {
				element.setVisible(isVisible());
			}
		}
	}

	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		if (decal != null) {
			for (DecalThing element : decal) {
				element.setAlpha(alpha);
			}
		}
	}

	protected void doUpdate() {
		if (isVisible()) {
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setVisible(true);
					element.update();
				}
			}
			if (transferSprite != null) {
				transferSprite.setVisible(true);
				transferSprite.setLocation(getScreenX(), getScreenY() + getCentreY());
			}
			if (friendlySprite != null) {
				friendlySprite.setVisible(true);
				friendlySprite.setLocation(getScreenX(), getScreenY());
			}
			if (burnEmitter != null) {
				burnEmitter.setVisible(true);
				burnEmitter.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
			}
		} else {
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setVisible(false);
				}
			}
			if (transferSprite != null) {
				transferSprite.setVisible(false);
			}
			if (friendlySprite != null) {
				friendlySprite.setVisible(false);
			}
			if (burnEmitter != null) {
				burnEmitter.setVisible(false);
			}
		}
	}

	/**
	 * Shoot according to the turret type
	 */
	private void shoot() {
		int tx = 0;
		int ty = 0;
		switch (feature.getType()) {
			case 0:
				// Type 0 fires straight along its fixed facing, 120 pixels out.
				tx = getMapX() + getCentreX() + Facing.DX[facing] * 120;
				ty = getMapY() + getCentreY() + Facing.DY[facing] * 120;
				break;
			case 1:
				// Angles are fixed point with 65536 per full turn, so angle/32768 * pi gives
				// radians. The aim point lies 120 pixels out along that direction.
				tx = getMapX() + getCentreX() + (int) (120.0 * Math.cos(Math.PI * angle / 32768.0));
				ty = getMapY() + getCentreY() + (int) (120.0 * Math.sin(Math.PI * angle / 32768.0));
				break;
			case 2:
				tx = target.getMapX() + target.getCentreX();
				ty = target.getMapY() + target.getCentreY();
				// Do not let the target that we are shooting at approach inside our radius
				double theta = Math.atan2(ty - getMapY() - getCentreY(), tx - getMapX() - getCentreX());
				if (theta < 0.0) {
					theta += 2 * Math.PI;
				}
				// Point on our radius towards the target. If it coincides with the target centre
				// after integer truncation, no shot is fired.
				int sx = getMapX() + getCentreX() + (int) (Math.cos(theta) * getRadius());
				int sy = getMapY() + getCentreY() + (int) (Math.sin(theta) * getRadius());
				if (sx == tx && sy == ty) {
					return;
				}
				break;
			default:
				assert false;
		}
		// Only a successful fire switches to the firing animation. initDecals replaces the current
		// decals with the firing ones.
		if (weapon.fire(tx, ty)) {
			setAnimation(feature.getFireAnimation());
			initDecals(feature.getFireDecals());
		}
	}

	public float getRadius() {
		return feature.getRadius();
	}

	public int getWidth() {
		return 32;
	}

	public int getHeight() {
		return 32;
	}

	public boolean isSolid() {
		if (boss == null) {
			return true;
		}
		return false;
	}

	public boolean canBeTargeted() {
		return true;
	}

	public void explosionDamage(Explosion source) {
		// Explosions always pierce 8, disruptors pierce as much as they hurt, and lasers never
		// pierce.
		damage(source.getDamage(), 8, true);
	}

	public void disruptorDamage(int amount, IEntity source) {
		damage(amount, amount, true);
	}

	public void laserDamage(int amount, IEntity source) {
		damage(amount, 0, true);
	}

	public boolean isDisruptorProof() {
		return false;
	}

	public int getHeading() {
		return -1;
	}

	public boolean isPrimaryObjective() {
		return false;
	}

	public int getTransferTime() {
		// For example, security 3 needs 120 updates to transfer.
		return feature.getSecurity() * TRANSFER_TIME;
	}

	public String toString() {
		return "Turret[" + (boss == null ? "(" + tileX + ", " + tileY + ")" : "boss") + "]";
	}

	public boolean canTransfer() {
		if (canCollide() && boss == null && !isRabbit() && feature.getPoints() > 0 && Paradroid.getGameState().getMoney() >= getTransferCost()) {
			return true;
		}
		return false;
	}

	public void setBeingTransferred(boolean flag) {
		beingTransferred = flag;
	}

	public void setShowLabel(boolean visible) {
	}

	/**
	 * Sets if this Turret should be "rabbited" or not
	 * @param rabbit
	 */
	public void setRabbit(boolean rabbit) {
		this.rabbit = rabbit;
		if (rabbit) {
			// Stunned for a while
			stunTick = STUN_DURATION;
			if (stunEmitter == null) {
				stunEmitter = Res.getBrainSparksEmitter().spawn(GameScreen.getPlayfield());
				stunEmitter.setOffset(GameScreen.getSpriteOffset());
				stunEmitter.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
			}
			maybeSpawnFriendlySprite();
			// Recolour to cyan
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setDisableColors(true);
					element.setColors(Res.CYAN);
				}
			}
			setColors(Res.CYAN);
		}
		// Any rabbit change ends a transfer in progress.
		beingTransferred = false;
	}

	public boolean isBeingTransferred() {
		return beingTransferred;
	}

	public int getArmour() {
		return feature.getArmour();
	}

	public int getArmourPiercing() {
		if (weapon != null) {
			return weapon.getFeature().getArmourPiercing();
		}
		return 0;
	}

	public int getDamage() {
		if (weapon != null) {
			return weapon.getFeature().getDamage();
		}
		return 0;
	}

	public boolean isHarmless() {
		// Turrets that can't shoot are harmless
		if (getDamage() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Burn the entity!
	 * @param amount
	 * @param extraDamage
	 */
	public void burn(int amount, int extraDamage) {
		if (!isActive()) {
			return;
		}
		if (isFlameProof()) {
			return;
		}
		// Burn time adds up across hits, so repeated flames extend the burn.
		burnTick += amount;
		burnDamage = Math.max(burnDamage, extraDamage);
		if (burnEmitter == null) {
			burnEmitter = Res.getBurningEmitter().spawn(GameScreen.getPlayfield());
			burnEmitter.setOffset(GameScreen.getSpriteOffset());
			burnEmitter.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
		}
	}

	/**
	 * Handle burning effect
	 */
	private void tickBurn() {
		// burnDamage keeps the strongest extraDamage only while burnTick is positive; it resets on
		// the first tick after burning ends.
		if (burnTick <= 0) {
			burnDamage = 0;
			return;
		}
		--burnTick;
		// Damage lands whenever the countdown reaches a multiple of 10. A fresh burn(20) ticks 19
		// down to 0 and hurts twice, at 10 and at 0.
		if (burnTick % 10 == 0) {
			// Burn intensity.
			damage(1 + burnDamage, 10, false);
		}
		if (burnTick == 0) {
			// Finished burning
			if (burnEmitter != null) {
				burnEmitter.remove();
				burnEmitter = null;
			}
		}
	}

	public boolean isTargetableByRabbit() {
		return false;
	}

}
