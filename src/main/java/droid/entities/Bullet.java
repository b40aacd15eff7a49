package droid.entities;

import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.interpolators.SineInterpolator;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;

import droid.DroidGameState;
import droid.Entity;
import droid.GameMap;
import droid.IEntity;
import droid.MapRenderer;
import droid.Paradroid;
import droid.Res;
import droid.SFX;
import droid.features.BulletFeature;
import droid.features.Tile;
import droid.screens.GameScreen;
import droid.tiles.Obstacle;
import droid.tiles.SpaceTile;
import droid.tiles.Teleport;
import droid.util.Heading;

import net.puppygames.applet.Game;
import net.puppygames.applet.effects.BlastEffect;
import net.puppygames.applet.effects.Emitter;
import net.puppygames.applet.effects.EmitterFeature;
import net.puppygames.applet.effects.distortions.Distortions;

import org.lwjgl.util.ReadablePoint;

/**
 * A single, simple bullet
 *
 */
public class Bullet extends Entity {

	private static final long serialVersionUID = 1L;

	/** Distance beyond which we ricochet, in pixels */
	private static final int RANGE = 480;

	/** How many times a bullet can bounce off a wall before it explodes */
	private static final int MAX_WALL_BOUNCE = 5;

	/** Base slow-bullet speed (at level 0) */
	private static final float SLOW_BULLET_SPEED = 0.375f;
	
	/** Slow-bullet speed for RPG and Christmas modes */
	private static final float XMAS_SLOW_BULLET_SPEED = 0.425f;

	/** Fixed at creation time */
	private final boolean bouncy, slurpy;
	private final int extraDamage;

	/** Background effect sprite */
	private Sprite[] bgSprite;

	/** Source coords */
	private final float sx, sy;

	/** Number of bullet updates */
	private int tick = 1;

	/** Direction */
	private float dx, dy;

	/** These are the "real" (non-integer) versions of the map coords of the bullet */
	private float xx, yy;

	/** Angle */
	private int angle;

	/** Speed */
	private float speed;
	
	/** Leftover sub-pixel movement possibility amount */
	private float leftoverMovement;

	/** Are we sliding through a wall? */
	private boolean inWall;

	/** Already bounced off a wall diagonally? */
	private boolean bouncedDiagonally;

	/** Number of wall bounces so far */
	private int wallBounces;

	/** Particle emitter */
	private transient Emitter emitter;

	/** The bullet feature that holds most of the data */
	private final BulletFeature feature;

	/** Source entity */
	private final IEntity source;

	/** Dangerous to player? */
	private boolean dangerousToPlayer;

	/** Last enemy we bounced off, and how many times */
	private IEntity lastBounce;
	private int lastBounceCount;

	/** Are we exploding? */
	private boolean exploding;

	/** Slurpy frame counter */
	private int inWallTick;

	/** Is it a flame thrower bullet? */
	private boolean flames;

	/** Blast effect */
	private transient BlastEffect blastEffect;

	/**
	 * Get the speed of the bullet, depending on game mode and/or who fired it
	 * @param source Entity source
	 * @param feature BulletFeature to check
	 * @return float
	 */
	public static float getSpeed(IEntity source, BulletFeature feature) {
		// Calculate the bullet speed.
		DroidGameState gameState = Paradroid.getGameState();
		if (source instanceof Player) {
			// Player bullets fly at the speed defined in the bullet type
			return feature.getSpeed();
		} else if (source instanceof Gidrah && ((Gidrah) source).isRabbit()) {
			return feature.getSpeed();
		} else if (feature.isFlameThrower() || feature.getDeceleration() > 0) {
			return feature.getSpeed();
		} else {
			// Enemy bullets have their own speed according to progress in the game
			// Similarly, RPG and Christmas modes use completed objectives instead
			switch (DroidGameState.getGameMode()) {
			case ARCADE:
				// Level 0 gives 0.375 of the type speed, and each level adds to that linearly up
				// to 1.0 at level 100. For example, level 50 gives 0.6875.
				return feature.getSpeed() * LinearInterpolator.instance.interpolate(SLOW_BULLET_SPEED, 1.0f, gameState.getLevel() / 100.0f);
			case RPG:
			case XMAS:
				// The progress here is the fraction of objectives completed, so half of them done
				// puts the speed between 0.425 and 1.0 on a cosine curve.
				return feature.getSpeed() * CosineInterpolator.instance.interpolate(XMAS_SLOW_BULLET_SPEED, 1.0f, (float) gameState.getCompletedObjectives() / gameState.getTotalObjectives());
			default: assert false; return 0;
			}
		}
	}

	/**
	 * Constructor
	 * @param source the IEntity source of the bullet
	 * @param sx start x
	 * @param sy start y
	 * @param tx target x
	 * @param ty target y
	 * @param bouncy
	 * @param slurpy
	 * @param extraDamage
	 * @param feature to use
	 */
	public Bullet(IEntity source, int sx, int sy, int tx, int ty, boolean bouncy, boolean slurpy, int extraDamage, BulletFeature feature) {
		this.source = source;
		this.feature = feature;
		this.bouncy = bouncy;
		this.slurpy = slurpy;
		this.extraDamage = extraDamage;

		flames = feature.isFlameThrower();
		speed = getSpeed(source, feature);

		// Setup location
		setLocation(sx, sy);
		this.sx = sx;
		this.sy = sy;
		this.xx = sx;
		this.yy = sy;

		// Calculate direction
		if (speed > 0.0f) {
			// Direction is stored as a unit vector, so each move() step covers about one pixel.
			// For example, a target at (+3, +4) gives dx 0.6 and dy 0.8.
			int ddx = tx - sx;
			int ddy = ty - sy;
			double distance = Math.sqrt(ddx * ddx + ddy * ddy);
			dx = (float) (ddx / distance);
			dy = (float) (ddy / distance);
			calcAngle();
		}
	}

	/**
	 * @return the source x
	 */
	public float getSourceX() {
		return sx;
	}

	/**
	 * @return the source y
	 */
	public float getSourceY() {
		return sy;
	}

	/**
	 * Calculate the actual angle of the bullet
	 */
	private void calcAngle() {
		// The sprite angle uses FPMath units, while the emitter takes plain degrees. The emitter
		// is still null before init().
		angle = FPMath.fpYaklyDegrees(Math.atan2(dy, dx));
		if (emitter != null) {
			emitter.setAngle((float) Math.toDegrees(Math.atan2(dy, dx)));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see droid.Entity#canCollide()
	 */
	@Override
	public final boolean canCollide() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see droid.Entity#onCollision(droid.Entity)
	 */
	@Override
	public void onCollision(Entity entity) {
		entity.onCollisionWithBullet(this);
	}

	/**
	 * This gets called when we hit an entity.
	 * Make some splash and possibly ricochet
	 */
	public void onHit() {
		if (exploding) return;
		if (flames) {
			// Flame thrower particles carry through
			spawnRicochetEmitter();
		} else {
			// All other bullets explode
			ricochet();
		}
	}

	/**
	 * @param player
	 * @return true if this bullet is dangerous to the Player; explosions always are
	 */
	public boolean isDangerousToPlayer(Player player) {
		// A bullet that has bounced off an entity, or that is exploding, can also hurt the player
		// who fired it.
		return dangerousToPlayer || exploding || source != player;
	}

	/*
	 * (non-Javadoc)
	 * @see droid.Entity#doSpawn()
	 */
	@Override
	protected final void doSpawn() {
		setAngle(angle);
		if (speed > 0.0f) {
			// Moving bullets and stationary ones are drawn on different layers.
			setLayer(7);
		} else {
			setLayer(4);
		}
		setAnimation(feature.getAnimation());
		// The array always has two slots, so doRemove() and doUpdate() can index it even when a
		// background is absent.
		bgSprite = new Sprite[2];
		if (feature.getBackground1() != null) {
			bgSprite[0] = GameScreen.getPlayfield().allocateSprite(this);
			bgSprite[0].setLayer(feature.getBackgroundLayer1());
			bgSprite[0].setAnimation(feature.getBackground1());
		}
		if (feature.getBackground2() != null) {
			bgSprite[1] = GameScreen.getPlayfield().allocateSprite(this);
			bgSprite[1].setLayer(feature.getBackgroundLayer2());
			bgSprite[1].setAnimation(feature.getBackground2());
		}

		init();
	}

	/**
	 * Init the object
	 */
	private void init() {
		if (feature.getTrailEmitter() != null) {
			emitter = feature.getTrailEmitter().spawn(GameScreen.getPlayfield());
			emitter.setLocation(getMapX(), getMapY());
			emitter.setOffset(GameScreen.getSpriteOffset());
			calcAngle();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see droid.Entity#doRemove()
	 */
	@Override
	protected void doRemove() {
		if (emitter != null) {
			emitter.remove();
			emitter = null;
		}
		if (bgSprite[0] != null) {
			bgSprite[0].deallocate();
			bgSprite[0] = null;
		}
		if (bgSprite[1] != null) {
			bgSprite[1].deallocate();
			bgSprite[1] = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see droid.Entity#doRespawn()
	 */
	@Override
	protected void doRespawn() {
		// The emitter is transient, so it has to be spawned again on respawn.
		init();
	}

	@Override
	protected void doTick() {
		if (exploding) {
			tick ++;
			// After ricochet() starts an explosion, tick counts from 0 until the explosion
			// duration runs out.
			if (tick > feature.getExplosionDuration()) {
				remove();
				return;
			}
		} else if (speed > 0.0f) {
			// Move using low frame rate movement
			int ms = (int) speed;
			
			// The fractional part of speed carries over between ticks. For example, a speed of 2.5
			// moves 2 steps, then 3, then 2, and so on.
			leftoverMovement += speed - ms;
			if (leftoverMovement >= 1.0f) {
				leftoverMovement -= 1.0f;
				ms ++;
			}
			
			// Move this many times 
			int range = !bouncy && !slurpy ? RANGE : RANGE * 2;
			// isActive() stops the loop once a wall hit inside move() has removed the bullet.
			for (int i = 0; i < ms && isActive(); i ++) {
				tick ++;
				move();
				if (tick > range) {
					ricochet();
					return;
				}
			}
			speed -= feature.getDeceleration();
			// Below a speed of 1 the bullet stops, and tick restarts at 0 to count toward the
			// explosion delay.
			if (speed < 1.0f) {
				speed = 0.0f;
				tick = 0;
			}
		} else {
			tick ++;
			if (tick > feature.getExplosionDelay()) {
				// Boom
				ricochet();
			}
		}
	}

	/**
	 * Move
	 */
	private void move() {
		step: {

			// Inside a wall the bullet advances a quarter step at a time.
			int newX = (int) (xx + (inWall ? dx / 4.0f : dx));
			int newY = (int) (yy + (inWall ? dy / 4.0f : dy));

			int mx = newX / MapRenderer.TILE_SIZE;
			int my = newY / MapRenderer.TILE_SIZE;

			// Check for walls
			GameMap map = Paradroid.getGameState().getMap();
			// A tile that is missing on any layer counts as a wall, and so does one the bullet
			// cannot step onto.
			for (int z = 0; z < GameMap.LAYERS; z ++) {
				Tile t = map.getTile(mx, my, z); 
				if (t == null || !t.canStepOn(this, 0)) {
					hitWall(mx, my);
					// Breaking out of the block leaves the position to hitWall().
					break step;
				}
			}

			if (inWall) {
				inWall = false;
				SFX.slurpOut(Paradroid.calcGain(getMapX(), getMapY()));
			}

			// Move
			setLocation(newX, newY);
			xx += dx;
			yy += dy;
		}
	}
	
	@Override
	protected void doUpdate() {
		if (isVisible()) {
			if (emitter != null) {
				emitter.setVisible(true);
				emitter.setLocation(getMapX(), getMapY());
			}
			
			if (bgSprite[0] != null) {
				bgSprite[0].setVisible(true);
				bgSprite[0].setLocation(getScreenX(), getScreenY());
			}

			if (bgSprite[1] != null) {
				bgSprite[1].setVisible(true);
				bgSprite[1].setLocation(getScreenX(), getScreenY());
			}

			ReadablePoint offset = GameScreen.getSpriteOffset();
	
			/*
			 *  BLAST EFFECTS
			 *  
			 *  Spawn if NECESSARY
			 */
			if (blastEffect != null) {
				
				// The distortion covers twice the blast radius.
				float radius = getRadius() * 2.0f;
				
				if (Distortions.isSupported() && Distortions.isFancyPantsEffectsEnabled() && Distortions.isCurrentlySupported()) {

					// Convert xx yy to a physical co-ordinate for the distortion grid.
					float xxx = GameScreen.getPlayfield().logicalXtoPhysicalX(xx - radius + offset.getX());
					// The top-left corner is converted from playfield coordinates to physical
					// ones, then back to game logical coordinates, because the distortion grid
					// works in game space.
					float yyy = GameScreen.getPlayfield().logicalYtoPhysicalY(yy - radius + offset.getY());

					// Convert physical co-ordinate to *GAME* logical.  Yes, that's right.
					xxx = GameScreen.getInstance().physicalXtoLogicalX(xxx);
					yyy = GameScreen.getInstance().physicalYtoLogicalY(yyy);
				
					// Now modify by scale
					float scale = (float) Game.getScale() / GameScreen.getPlayfield().getScale();
					radius *= scale;
					// The distortion strength fades linearly from 5 to 0 as the blast effect runs.
					Distortions.addDistortion(xxx, yyy, radius*2f, radius*2, LinearInterpolator.instance.interpolate(5.0f, 0.0f, blastEffect.getRatio()));
				}

			}
			
		} else {
			
			if (emitter != null) {
				
				emitter.setVisible(false);
				
			}

			if (bgSprite[0] != null) {
				bgSprite[0].setVisible(false);
			}

			if (bgSprite[1] != null) {
				bgSprite[1].setVisible(false);
			}
			
		}
		
	}

	/**
	 * Hit a wall!
	 * @param newmx
	 * @param newmy
	 */
	private void hitWall(int newmx, int newmy) {
		if (flames) {
			// Flames don't bounce
			speed = 0.0f;
		} else if (bouncy) {
			wallBounces ++;
			if (wallBounces > MAX_WALL_BOUNCE) {
				ricochet();
				return;
			}
			// The bounce direction comes from comparing the tile the bullet is in with the tile it
			// tried to enter.
			int oldmx = getMapX() / MapRenderer.TILE_SIZE;
			int oldmy = getMapY() / MapRenderer.TILE_SIZE;
			int ddx = newmx - oldmx;
			int ddy = newmy - oldmy;
			int heading = Heading.calcHeading(ddx, ddy, -1);
			// If no heading is found, the bullet ricochets instead of bouncing.
			if (heading == -1) {
				ricochet();
			} else {
				// Reflect according to the heading of the wall we hit
				switch (heading) {
				case 0 : 
				case 4 : 
					dx = -dx; 
					SFX.boing(Paradroid.calcGain(getMapX(), getMapY()));
					break;
				case 2 :
				case 6 : 
					dy = -dy;
					SFX.boing(Paradroid.calcGain(getMapX(), getMapY()));
					break;
				default :
					// The first diagonal hit flips dy. Later diagonal hits flip dx and make no
					// sound.
					if (bouncedDiagonally) {
						dx = -dx;
					} else {
						dy = -dy;
						bouncedDiagonally = true;
						SFX.boing(Paradroid.calcGain(getMapX(), getMapY()));
					}
					break;
				}
				calcAngle();
				setAngle(angle);
				// This recursive move() is bounded because every wall hit increments wallBounces,
				// and the bullet ricochets once it passes MAX_WALL_BOUNCE.
				move();
			}

		} else if (slurpy) {
			if (inWall) {
				// Slide along
				xx += dx / 4.0f;
				yy += dy / 4.0f;
				setLocation((int) xx, (int) yy);
				// Compensate for "tick"
				inWallTick ++;
				if (inWallTick == 4) {
					inWallTick = 0;
				} else {
					// tick is decremented on three of every four quarter steps, so four quarter
					// steps inside a wall count as one step of range.
					tick --;
				}				
			} else {
				SFX.slurpIn(Paradroid.calcGain(getMapX(), getMapY()));
				inWall = true;
				xx += dx;
				yy += dy;
				setLocation((int) xx, (int) yy);
			}
		} else {
			/*
			 * Not bouncy or slurpy so explode or terminate
			 */
			ricochet();
		}
	}

	/**
	 * Ricochet
	 */
	protected void ricochet() {
		// This guard keeps a bullet that was already removed from spawning its effects again.
		if (!isActive()) return;
		
		spawnRicochetEmitter();
		
		if (feature.isExploding()) {
			if (!exploding) {
				exploding = true;
				tick = 0;
				// An exploding bullet stays alive but hidden. Its blast effect supplies the radius
				// used for collisions and distortion.
				blastEffect = feature.createBlastEffect(getMapX(), getMapY());
				setVisible(false);
			}
		} else {
			remove();
		}
	}
	
	/**
	 * Spawn the ricochet emitter, if any.
	 */
	private void spawnRicochetEmitter() {
		EmitterFeature ef = feature.getRicochetEmitter();
		if (ef != null) {
			Emitter e = ef.spawn(GameScreen.getPlayfield());
			e.setLocation(getMapX(), getMapY());
			e.setOffset(GameScreen.getSpriteOffset());
			if (!flames) {
				Game.allocateSound(Res.getRicochet(), Paradroid.calcGain(getMapX(), getMapY()), 1.0f);
			}
		}
	}

	@Override
	public void disruptorDamage(int amount, IEntity source) {
		remove();
	}

	/**
	 * Bounce off an entity
	 * @param target
	 */
	public void bounce(Entity target) {
		// With the counter reset to 0 on the first bounce, a second bounce off the same target in
		// a row removes the bullet.
		if (lastBounce == target) {
			lastBounceCount ++;
			if (lastBounceCount <= 8) {
				// Hit the same target again: remove
				remove();
				return;
			}
		} else {
			// Set up counter
			lastBounceCount = 0;
			lastBounce = target;
		}
		
		spawnRicochetEmitter();
		if (flames) {
			// Flames don't bounce - but they do make a ricochet emitter
			return;
		}
		
		// Bouncy!
		double ddx = target.getMapX() - getMapX();
		double ddy = target.getMapY() - getMapY();
		double angleOfCollision = Math.atan2(ddy, ddx);
		double diff = Math.atan2(dy, dx) - angleOfCollision;
		// This mirrors the incoming direction about the line to the target's centre, giving
		// 2*collision + PI - incoming. cos and sin then produce a new unit vector.
		double reflection = angleOfCollision + Math.PI - diff;
		dx = (float) Math.cos(reflection);
		dy = (float) Math.sin(reflection);
		calcAngle();
		setAngle(angle);
		// From now on the bullet can hit the player who fired it.
		dangerousToPlayer = true;
		move();
	}

	@Override
	public final boolean isSolid() {
		return false;
	}

	@Override
	public final boolean canBeTargeted() {
		return false;
	}

	@Override
	public float getRadius() {
		if (blastEffect != null) {
			return blastEffect.getRadius();
		}
		return 1.0f;
	}

	/**
	 * @return int the stun duration of this bullet
	 */
	public int getStun() {
		if (feature.getBaseSpeed() > 0.0f) {
			// Stun scales with the current speed as a fraction of the base speed, following a sine
			// curve. Full speed gives the full stun and a stopped bullet gives 0.
			return (int) SineInterpolator.instance.interpolate(0, feature.getStun(), speed / feature.getBaseSpeed());
		} else {
			return feature.getStun();
		}
	}

	@Override
	public int getWidth() {
		return 1;
	}

	@Override
	public int getHeight() {
		return 1;
	}

	/**
	 * @return int the damage for this bullet type
	 */
	public int getDamage() {
		// Flame-thrower particles deal no direct damage.
		if (flames) return 0;
		int d = feature.getDamage() + extraDamage;
		if (feature.getBaseSpeed() > 0.0f) {
			// Damage, including extraDamage, falls off with speed on the same sine curve as stun.
			return (int) SineInterpolator.instance.interpolate(0, d, speed / feature.getBaseSpeed());
		} else {
			return d;
		}
	}

	/**
	 * @return int the armour piercing property of this bullet
	 */
	public int getArmourPiercing() {
		return feature.getArmourPiercing();
	}

	@Override
	public boolean canStepOnObstacle(Obstacle obstacle, int heading) {
		// Only obstacles flagged as bullet-through let a bullet pass.
		if (obstacle.isBulletThrough()) return true;
		return false;
	}

	@Override
	public boolean canStepOnTeleport(Teleport teleport) {
		if (teleport.isBulletThrough()) return true;
		return false;
	}

	@Override
	public boolean canStepOnSpace(SpaceTile space) {
		return true;
	}

	/**
	 * @return the entity that fired this bullet
	 */
	public IEntity getSource() {
		return source;
	}

	/**
	 * @return true if this bullet is exploding
	 */
	public boolean isExploding() {
		return exploding;
	}

	@Override
	public int getHeading() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Bullet[");
		buf.append(feature);
		buf.append(" from ");
		buf.append(source);
		buf.append("]");
		return buf.toString();
	}

	/**
	 * @return true if this is a flame thrower particle
	 */
	public boolean isFlames() {
		return flames;
	}

	/**
	 * @return the extra damage for this bullet
	 */
	@Override
	public int getExtraDamage() {
		return extraDamage;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#hideIfInDifferentArea()
	 */
	@Override
	protected boolean hideIfInDifferentArea() {
		return true;
	}

}
