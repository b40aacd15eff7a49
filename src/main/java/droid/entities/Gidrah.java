package droid.entities;

import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sound.SoundEffect;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;

import droid.Brain;
import droid.CauseOfDeath;
import droid.DroidGameState;
import droid.Entity;
import droid.Explosion;
import droid.GameMode;
import droid.IEntity;
import droid.ITargetable;
import droid.MapRenderer;
import droid.Paradroid;
import droid.PowerupStats;
import droid.Rabbit;
import droid.Res;
import droid.SFX;
import droid.effects.RabbitTargetEffect;
import droid.features.BlurbFeature;
import droid.features.GidrahFeature;
import droid.features.LevelColorsFeature;
import droid.screens.GameScreen;
import droid.tiles.Exclude;
import droid.tiles.Mine;
import droid.tiles.SpaceTile;
import droid.util.Heading;
import droid.weapons.WeaponFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import net.puppygames.applet.Game;
import net.puppygames.applet.effects.BlastEffect;
import net.puppygames.applet.effects.Emitter;
import net.puppygames.applet.effects.EmitterFeature;
import net.puppygames.applet.effects.LabelEffect;
import net.puppygames.applet.effects.distortions.Distortions;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Point;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.Rectangle;

/**
 * A Gidrah is an independent mobile PixelBasedEntity object.
 */
public class Gidrah extends PixelBasedEntity implements ITargetable, IAggressor, IFlammable
{

	private static final long serialVersionUID = 1L;

	private static final TargetFinder TARGET_FINDER = new TargetFinder( 256 );

	private static final TargetFinder.Filter GIDRAH_FILTER = new TargetFinder.Filter()
	{
		@Override
		public boolean accepts( ITargetable target )
		{
			if ( target.isRabbit() && !target.isHarmless() ) {
				return true;
			}
			return false;
		}
	};

	private static final TargetFinder.Filter RABBIT_FILTER = new TargetFinder.Filter()
	{
		@Override
		public boolean accepts( ITargetable target )
		{
			if ( !target.isTargetableByRabbit() ) {
				return false;
			}
			if ( target.isRabbit() || target.isBeingTransferred() ) {
				return false;
			}
			if ( target.isHarmless() ) {
				return false;
			}
			return true;
		}
	};

	/** Y offset of label */
	private static final int LABEL_Y_OFFSET = 12;

	/** How far up the energy bar is from the gidrah centre */
	private static final int ENERGY_BAR_OFFSET = -16;

	/** How far up the boss energy bar is from the gidrah centre */
	private static final int BOSS_ENERGY_BAR_OFFSET = -44;

	/** How far forwards on the X axis to put the sparks */
	private static final int SPARKS_X_OFFSET = -5;

	/** How far up the transfer label is from the gidrah centre */
	private static final int TRANSFER_Y_OFFSET = 12;

	/** The alpha of the label when visible (goes up to 255) */
	private static final int LABEL_ALPHA = 200;

	/** Duration of gidrah startle (10 secs) */
	private static final int STARTLE_DURATION = 600;

	/** How far to the right of the centre of the gidrah to put the disruptor shield */
	private static final int SHIELD_XOFFSET = 16;

	/** How far up from the centre of the gidrah to put the disruptor shield */
	private static final int SHIELD_YOFFSET = 22;

	/** Immune to bullets for a little while after transfer, to stop gidrahs getting chewed up */
	private static final int TRANSFER_IMMUNITY = 60; // 1 sec

	/** Re-think interval in ticks. */
	private static final int RETHINK_DURATION = 5;

	/** Flamethrower war duration in ticks (2 secs) */
	private static final int FLAMETHROWER_DURATION = 120;

	/** Immunity from damage after being told not to drop a powerup */
	private static final int SURPRISE_IMMUNITY_DURATION = 30; // 500ms

	/** Max time the gidrah can be stunned for */
	private static final int MAX_STUN = 180;

	private static final int TRANSFER_TIME = 20;

	private static final int BEAMIN_TIME = 20;

	private static final int BEAMIN_RANDOM = 120;

	private static final int ALPHA_FADE = 16;

	private static final int EXPLODING_MINE_DAMAGE = 20;

	/** Distance in tiles within which a harmful player wakes a dormant gidrah */
	private static final int DORMANT_DISTANCE_WAKEUP = 4;

	/** Ticks spent outside any player's area before going into hibernation */
	private static final int HIBERNATE_TIME = 10 * 60; // 10 seconds

	/**
	 * Enables texturing and alpha blending
	 */
	private static final GLRenderable ENABLE_TEXTURING = new GLRenderable()
	{
		@Override
		public void render()
		{
			GL11.glEnable( GL11.GL_TEXTURE_1D );
			GL11.glEnable( GL11.GL_BLEND );
			GL11.glBlendFunc( GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA );
		}
	};

	/**
	 * Disables texturing
	 */
	static final GLRenderable DISABLE_TEXTURING = new GLRenderable()
	{
		@Override
		public void render()
		{
			GL11.glDisable( GL11.GL_TEXTURE_2D );
		}
	};

	/**
	 * Set up the GL for label rendering
	 */
	static final GLRenderable SETUP_LABEL = new GLRenderable()
	{
		@Override
		public void render()
		{
			GL11.glDisable( GL11.GL_TEXTURE_2D );
			GL11.glEnable( GL11.GL_BLEND );
			GL11.glBlendFunc( GL11.GL_SRC_ALPHA, GL11.GL_ONE );
		}
	};

	/** Static temporaries */
	private static final Rectangle TEMPBOUNDS = new Rectangle();
	private static final Point TEMPPOINT = new Point();

	/** Next location */
	private final Point move = new Point();

	private final Rectangle bounds = new Rectangle();

	private Sprite friendlySprite;
	// The transfer sprite showing the cost of transferring
	private Sprite transferSprite;
	/** The rabbit targetting effect */
	private transient RabbitTargetEffect rabbitObjective;

	private int tick;

	/** The gidrah only moves and thinks while this is 0 */
	private int pauseTick;

	/** Stunned for this long */
	private int stunTick;

	/** Transfer immunity */
	private int transferImmunityTick;

	/** Countdown until the startle sound may play again */
	private int startleTick;

	/** This Gidrah's main Feature */
	final GidrahFeature feature; // Static properties

	/** Flash tick */
	private int flashTick;

	/** How intelligently does this Gidrah react to stuff? */
	private Brain brain;

	/** How much damage has this gidrah taken? */
	private int wounds;

	/** Weapon, if any */
	private WeaponFeature.WeaponInstance weapon;

	/** Tick down to decide when to shoot */
	private int shootTick;

	/** Counts down to rethink */
	private int rethinkTick;

	/** Whether the gidrah is 'shooting mode' or not */
	private boolean angry;

	/** Sparks/damage emitters */
	private transient Emitter stunEmitter;
	private transient Emitter damagedEmitter;
	private transient Emitter burnEmitter;

	/** Burn tick for being burnt */
	private int burnTick;

	/** Burn damage amount */
	private int burnDamage;

	/** The source of the burning */
	private IEntity burnSource;

	/** This gidrah is in the process of being transferred, and temporarily cannot move */
	private boolean beingTransferred;

	/** Can we see the target? */
	private boolean lastCanSeeTarget;

	/** Current target to shoot at */
	private IEntity target;

	private int phase;

	/** Current heading */
	private int heading;

	/** Velocities */
	private int vx, vy;

	/** Immunity from damage */
	private int immuneTick;

	private int beaminTick;

	/** Exploding or flaming bullets that have already hit this gidrah */
	private ArrayList<Bullet> explodingBullets;

	/** Disruptor shield */
	private Sprite disruptorShield;

	/** Don't drop powerup */
	private boolean dontDropPowerup;

	/** Show label */
	private transient LabelEffect label;

	/** Gidrah appendages (optional) */
	private ArrayList<Turret> appendages;

	/** Buffed stats */
	PowerupStats powerupStats = new PowerupStats();

	private transient SoundEffect noiseEffect;

	/** Counts down from flamethrower */
	private int flameThrowerTick;

	/** Target alpha */
	private int targetAlpha;

	/** Current alpha */
	private int alpha;

	private int armouredDamage;

	private boolean hibernated;

	private int hibernateTick;

	/** Predicted target coords */
	private int predictedX;
	private int predictedY;

	/** Previously tracked coords (circular buffer) */
	private final int px[] = new int[16];
	private final int py[] = new int[16];
	private int pred;

	// Colours
	private LevelColorsFeature currentColors;

	// This is non-null if this Gidrah also represents a rabbit (that is - a BOT)
	private Rabbit rabbit;

	/** Which player we currently focus on */
	private int focusOnPlayer;
	private int playerFocusTick;

	/** The player that owns us, if we are a Rabbit */
	private int playerAllegiance = 1;

	// Phases
	private static final int PHASE_NORMAL = 0;
	private static final int PHASE_BEAMIN = 1;

	/**
	 * Ctor
	 */
	public Gidrah( GidrahFeature feature, boolean dormant )
	{
		super( dormant );
		this.feature = feature;

		// Initialize stuff
		initShootTick();
	}

	/**
	 * Constructor from Gidrah checkpoint Preferences
	 * @param node
	 */
	public Gidrah( Preferences node )
	{
		super( false );

		// Missing features fall back to "g101", and missing wounds to 0.
		String featureName = node.get( "feature", "g101" );
		feature = GidrahFeature.getFeatureByName( featureName );

		// Initialize stuff
		initShootTick();

		wounds = node.getInt( "wounds", 0 );
		powerupStats = new PowerupStats();
		powerupStats.loadCheckPoint( node );
	}

	private void initShootTick()
	{
		// Rabbits react quickly. Gidrahs wait a random delay that shrinks with security; security
		// 4 gives 1-50 ticks.
		shootTick = isRabbit() ? 5 : Util.random( 1, ( 9 - feature.getSecurity() ) * 10 );
	}

	/**
	 * Make into a Rabbit for playerNumber
	 * @param playerNumber The allegiance, 1 or 2
	 * @param currentColors The current level colours
	 */
	public void setHost( int playerNumber, LevelColorsFeature currentColors )
	{
		this.playerAllegiance = playerNumber;

		if ( !isRabbit() ) {
			// Take over this Gidrah for the first time
			setRabbit( playerNumber, currentColors );
			Paradroid.getGameState().setHost( playerNumber, rabbit );
			Paradroid.getGameState().onTransferredToFreshDroid();

			// Only count it if the Gidrah is active
			if ( !isDormant() ) {
				Paradroid.getGameState().onGidrahTurnedToRabbit( this );
			}
		}
		else {
			// Take over an existing Gidrah, don't count this as getting a new BOT
			Paradroid.getGameState().setHost( playerNumber, rabbit );
		}
		// The gidrah always leaves the playfield here, new rabbit or not.
		remove();
	}

	/**
	 * Make this gidrah into a Rabbit
	 * @param player Owning player 1 or 2
	 * @param currentColors The current level colours
	 */
	public void setRabbit( int player, final LevelColorsFeature currentColors )
	{
		if ( isRabbit() ) {
			return;
		}
		// Rabbit max HP is twice the feature HP, so wounds are doubled to keep the same damaged
		// fraction. HP 30 with 10 wounds becomes 20 wounds out of 60.
		wounds *= 2;
		phase = PHASE_NORMAL;
		target = null;
		Paradroid.getGameState().addRabbit( rabbit = new Rabbit() {
			private static final long serialVersionUID = 1L;

			private int playerNumber;

			@Override
			public boolean isHost()
			{
				// In two-player games, any assigned player number other than -1 makes this rabbit
				// a host. In one-player games only player 1 does.
				return Paradroid.getGameState().isTwoPlayer() ? getPlayerNumber()!=-1 : getPlayerNumber()==1;
			}

			@Override
			public void setPlayerNumber( int number )
			{
				this.playerNumber = number;
			}

			@Override
			public int getPlayerNumber()
			{
				return playerNumber;
			}

			@Override
			public int getPlayerAllegiance()
			{
				return Paradroid.getGameState().isTwoPlayer() ? Gidrah.this.playerAllegiance : 1;
			}

			@Override
			public void repair()
			{
				Gidrah.this.repair();
			}

			@Override
			public void respawn( int tileX, int tileY )
			{
				Gidrah.this.respawn( tileX, tileY );
			}

			@Override
			public void teleport( int tileX, int tileY )
			{
				Gidrah.this.teleport( tileX, tileY );
			}

			@Override
			public PowerupStats getPowerupStats()
			{
				return Gidrah.this.getPowerupStats();
			}

			@Override
			public GidrahFeature getFeature()
			{
				return Gidrah.this.getFeature();
			}

			@Override
			public float getRadius()
			{
				return Gidrah.this.getRadius();
			}

			@Override
			public boolean canDamage( Gidrah gidrah )
			{
				return Gidrah.this.canDamage( gidrah );
			}

			@Override
			public int getAttenuatedMaxHitPoints()
			{
				return Gidrah.this.getAttenuatedMaxHitPoints();
			}

			@Override
			public int getMaxHitPoints()
			{
				return Gidrah.this.getMaxHitPoints();
			}

			@Override
			public int getHitPoints()
			{
				return Gidrah.this.getHitPoints();
			}

			@Override
			public boolean isLaserProof()
			{
				return Gidrah.this.isLaserProof();
			}

			@Override
			public boolean isDisruptorProof()
			{
				return Gidrah.this.isDisruptorProof();
			}

			@Override
			public boolean isFlameProof()
			{
				return Gidrah.this.isFlameProof();
			}

			@Override
			public boolean isSlurpyBullets()
			{
				return Gidrah.this.isSlurpyBullets();
			}

			@Override
			public boolean isBouncyBullets()
			{
				return Gidrah.this.isBouncyBullets();
			}

			@Override
			public boolean isShowingLabel()
			{
				if ( Paradroid.getGameState().getHost( 1 ) == this ) {
					return Paradroid.getGameState().getPlayer( 1 ).isShowingLabel();
				}
				if ( Paradroid.getGameState().getHost( 2 ) == this ) {
					return Paradroid.getGameState().getPlayer( 2 ).isShowingLabel();
				}

				return Gidrah.this.isShowingLabel();
			}

			@Override
			public Gidrah getGidrah()
			{
				return Gidrah.this;
			}

			@Override
			public void expireDemo()
			{
				Gidrah.this.kill( false, CauseOfDeath.NONE, false );
			}

			@Override
			public int getArea()
			{
				if ( isHost() ) {
					return Paradroid.getGameState().getPlayer( playerNumber ).getArea();
				}
				return Gidrah.this.getArea();
			}

			@Override
			public float getDistanceTo( Entity entity )
			{
				if ( isHost() ) {
					return entity.getDistanceTo( Paradroid.getGameState().getPlayer( playerNumber ) );
				}
				return entity.getDistanceTo( Gidrah.this );
			}

			@Override
			public void addHitPoints( int delta )
			{
				// A positive delta heals. A negative delta adds wounds. Wounds never go below 0.
				Gidrah.this.wounds = Math.max( 0, Gidrah.this.wounds - delta );
				if ( isHost() ) {
					if ( delta > 0 ) {
						Paradroid.getGameState().getPlayer( playerNumber ).gainedShieldImmunity();
					}
					else {
						Paradroid.getGameState().getPlayer( playerNumber ).lostShieldImmunity();
					}
				}
			}

			@Override
			public int getExtraDamage()
			{
				return Gidrah.this.getExtraDamage();
			}

			@Override
			public int getExtraBattery()
			{
				return Gidrah.this.getExtraBattery();
			}

			@Override
			public int getExtraRecharge()
			{
				return Gidrah.this.getExtraRecharge();
			}

			@Override
			public int getArmour()
			{
				return Gidrah.this.getArmour();
			}

		} );
		rabbit.setPlayerNumber( player );

		// Spawn damage sparks if badly wounded
		maybeSpawnDamagedEmitter();

		// Set the animation correctly
		if ( getAnimation() != feature.getPlayerStillAnimation( 1 ) ) {
			setAnimation( feature.getPlayerStillAnimation( 1 ) );
		}

		// Friendly indicator
		maybeSpawnFriendlySprite();

		this.currentColors = currentColors;

        // Setup targeting
        setupTargeting();
	}

	/**
	 * Set up targeting info for the rabbit.
	 */
	private void setupTargeting()
	{
        // The previous targeting effect is finished before its replacement is spawned, so only one
        // exists at a time.
        if ( rabbitObjective != null ) {
            rabbitObjective.finish();
            rabbitObjective = null;
        }

        rabbitObjective = new RabbitTargetEffect( this );
        rabbitObjective.setOffset( GameScreen.getSpriteOffset() );
        rabbitObjective.spawn( GameScreen.getPlayfield(), GameScreen.getPlayfield().getEffectsEngine() );
	}

    /**
	 * @return Returns the currentColors.
	 */
    public LevelColorsFeature getCurrentColors()
	{
    	return currentColors;
	}

	/**
	 * @param currentColors The currentColors to set.
	 */
	public void setCurrentColors( LevelColorsFeature currentColors )
	{
		this.currentColors = currentColors;
	}

	/**
	 * Maybe spawn friendly sprite
	 */
	private void maybeSpawnFriendlySprite()
	{
		if ( isActive() && friendlySprite == null && isRabbit() ) {
			friendlySprite = GameScreen.getPlayfield().getEffectsEngine().allocateSprite( this );
			friendlySprite.setLayer( 8 );
			friendlySprite.setScale( FPMath.HALF );
			friendlySprite.setAppearance( Res.getFriendlyIndicator() );
			float f = feature.getScale();
			friendlySprite.setScale( f == 1 ? FPMath.HALF : FPMath.fpValue( 0.5 * f ) );
		}
	}

	/**
	 * Turn the rabbit back into a regular Gidrah
	 */
	public void setNotRabbit()
	{
		if ( !isHost() ) {
			return;
		}
		// Only a host gets here, and a host's max HP is three times the feature HP. Dividing by 3
		// restores the same fraction, so 45 wounds out of 90 becomes 15 out of 30.
		wounds /= 3;
		phase = PHASE_NORMAL;
		Paradroid.getGameState().removeRabbit( rabbit );
		rabbit = null;

		// Spawn damage sparks if badly wounded
		maybeSpawnDamagedEmitter();

		// Set the animation correctly
		if ( getAnimation() != feature.getStillAnimation() ) {
			setAnimation( feature.getStillAnimation() );
		}

		// Remove the friendly indicator
		if ( friendlySprite != null ) {
			friendlySprite.deallocate();
			friendlySprite = null;
		}

		// Remove target finder
		if ( rabbitObjective != null ) {
			rabbitObjective.remove();
			rabbitObjective = null;
		}
	}

	@Override // ITargetable
	public boolean isRabbit()
	{
		return rabbit != null;
	}

	@Override
	public boolean isBeingTransferred()
	{
		return transferImmunityTick > 0;
	}

	@Override // Entity
	public boolean canCollide()
	{
		return phase != PHASE_BEAMIN && !hibernated;
	}

	@Override
	public boolean isSolid()
	{
		return canCollide();
	}

	@Override // Entity
	public void onCollision( Entity entity )
	{
		entity.onCollisionWithGidrah( this );
	}

	@Override // Entity
	public void onCollisionWithDoor( Door door )
	{
		if ( isRabbit() || isBoss() ) {
			// Doors don't kill Rabbits and bosses
			return;
		}
		kill( true, CauseOfDeath.DOOR, false );
	}

	@Override // Entity
	public void onCollisionWithBullet( Bullet bullet )
	{
		// Exploding/flaming bullets only hit once
		if ( bullet.isExploding() || bullet.isFlames() ) {
			// Exploding and flaming bullets touch the gidrah over several frames. They are
			// remembered so each one is counted only once.
			if ( explodingBullets != null && explodingBullets.contains( bullet ) ) {
				return;
			}
			if ( explodingBullets == null ) {
				explodingBullets = new ArrayList<Bullet>( 8 );
			}
			explodingBullets.add( bullet );
		}

		// Ignore hits from self
		if ( bullet.getSource() == this ) {
			return;
		}
		if ( appendages != null ) {
			for ( int i = 0; i < appendages.size(); i++ ) {
				if ( bullet.getSource() == appendages.get( i ) ) {
					return;
				}
			}
		}

		DroidGameState gameState = Paradroid.getGameState();
		boolean playerBullet = ( bullet.getSource() == gameState.getPlayer( 1 ) ) | ( bullet.getSource() == gameState.getPlayer( 2 ) );

		// Warn the player not to shoot friendly bots in early arcade levels
		if ( isRabbit() && playerBullet && DroidGameState.getGameMode() == GameMode.ARCADE && gameState.getLevel() < 10 ) {
			LabelEffect le = new LabelEffect( net.puppygames.applet.Res.getSmallFont(), "DON'T SHOOT!", ReadableColor.RED, ReadableColor.RED, 1, 60 );
			le.setOffset( GameScreen.getSpriteOffset() );
			le.setLocation( getMapX() + 16, getMapY() + 32 );
			le.setVelocity( 0, 1 );
			le.setAcceleration( 0, -0.025f );
			le.setLayer( 9 );
			le.spawn( GameScreen.getPlayfield(), GameScreen.getPlayfield().getEffectsEngine() );

			// On arcade level 0, player bullets bounce off friendly bots without doing any damage.
			if ( DroidGameState.getGameMode() == GameMode.ARCADE && gameState.getLevel() == 0 ) {
				setFlash( true );
				flashTick = 3;

				SFX.armouredRicochet( Paradroid.calcGain( getMapX(), getMapY() ) );
				bullet.bounce( this );
				return;
			}
		}
		if ( isBoss() && playerBullet ) {
			gameState.setBossHit();
		}

		// What damage will the bullet do?
		int damage = bullet.getDamage();
		int ap = bullet.getArmourPiercing();
		if ( !damage( damage, ap, !bullet.isFlames(), bullet.isFlames() ? CauseOfDeath.BURN : CauseOfDeath.GENERAL, playerBullet ) ) {
			if ( !bullet.isFlames() ) {
				SFX.armouredRicochet( Paradroid.calcGain( getMapX(), getMapY() ) );
				bullet.bounce( this );
			}
			else {
				bullet.onHit();
			}
		}
		else {
			Emitter e = Res.getGidrahPainEmitter().spawn( GameScreen.getPlayfield() );
			e.setOffset( GameScreen.getSpriteOffset() );
			e.setLocation( bullet.getMapX(), bullet.getMapY() );
			e.setGain( Paradroid.calcGain( getMapX(), getMapY() ) );
			bullet.onHit();

			// Force a stun. The Gidrah will be stunned for a little bit to "pause" it
			setStunned( feature.getSecurity() == 0 ? 0 : ( bullet.getStun() / feature.getSecurity() ) );
		}
		if ( bullet.isFlames() ) {
			burn( 20, bullet.getExtraDamage(), bullet.getSource() );
		}
	}

	/**
	 * Apply damage, reduced by armour.
	 *
	 * When armour absorbs a hit completely, every (armour + 1)th such hit still does a quarter of the amount (at least 1).
	 *
	 * @return true if the damage had an effect or the gidrah is immune, false if armour prevented it
	 */
	private boolean damage( int amount, int ap, boolean sfx, CauseOfDeath cause, boolean direct )
	{
		// Immune or hibernating gidrahs report true, so the caller treats the hit as landed and
		// the bullet does not ricochet, even though no damage is done.
		if ( immuneTick > 0 || transferImmunityTick > 0 || hibernated ) {
			return true;
		}

		// To defeat armour a weapon must be ap > armour
		int armour = getArmour();

		// Armour left after armour piercing
		int armourSave = Math.max( 0, armour - ap );
		int damage = Math.max( 0, amount - armourSave );
		// If no armour damage, still eligible for a glancing damage
		int newAmount;
		// The armour absorbed the whole hit. Every (armour + 1)th such hit still gets through for
		// a quarter of the amount, at least 1. With armour 3 and ap 1, a 2-damage bullet is
		// absorbed three times, and the fourth hit does max(1, 2/4) = 1.
		if ( damage == 0 ) {
			armouredDamage ++;
			if ( armouredDamage > armour ) {
				newAmount = Math.max( 1, amount / 4 );
				armouredDamage = 0;
			}
			else {
				newAmount = 0;
			}
		}
		else {
			newAmount = damage;
		}

		// Lose BAT!
		getPowerupStats().decBattery();

		if ( newAmount == 0 ) {
			return false;
		}

		wounds += newAmount;
		if ( wounds >= getMaxHitPoints() ) {
			// RIP for the moment
			kill( !isRabbit(), cause, direct );
		}
		else {
			if ( sfx ) {
				SFX.enemyDamaged( Paradroid.calcLoudGain( getMapX(), getMapY() ) );
				setFlash( true );
				flashTick = 3;
			}
			maybeSpawnDamagedEmitter();
			awaken();
		}
		return true;
	}

	/**
	 * Repair Self back to full health
	 */
	public void repair()
	{
		wounds = 0;
	}

	/**
	 * Are you a rabbit AND are you host?
	 */
	public boolean isHost()
	{
		return rabbit != null && rabbit.isHost();
	}

	/**
	 * @return Max HP that this gidrah can have
	 */
	public int getMaxHitPoints()
	{
		if ( isHost() ) {
			return feature.getHitPoints() * 3;
		}
		else if ( isRabbit() ) {
			return feature.getHitPoints() * 2;
		}
		// In arcade mode, HP scales by 1 + level/50. Bosses also gain 10 HP per level before the
		// multiplier. A boss with 100 HP at level 60 gets (100 + 600) * 2 = 1400.
		int mult = DroidGameState.getGameMode() == GameMode.ARCADE ? 1 + ( Paradroid.getGameState().getLevel() / 50 ) : 1;
		if ( isBoss() ) {
			return ( feature.getHitPoints() + 10 * ( DroidGameState.getGameMode() == GameMode.ARCADE ? Paradroid.getGameState().getLevel() : 0 ) ) * mult;
		}
		else {
			return feature.getHitPoints() * mult;
		}
	}

	/**
	 * @return Nerfed hit points, according to current BAT
	 */
	public int getAttenuatedMaxHitPoints()
	{
		// Battery is treated as a percentage of max HP. With max 60 and battery 50, this gives 30.
		return (int) LinearInterpolator.instance.interpolate( 0, getMaxHitPoints(), powerupStats.getBattery() / 100f );
	}

	/**
	 * Spawn damaged emitter once wounded to half health
	 */
	private void maybeSpawnDamagedEmitter()
	{
		if ( isActive() && wounds >= getMaxHitPoints() / 2 && damagedEmitter == null ) {
			EmitterFeature e = feature.getDamagedEmitter();
			if ( e != null ) {
				damagedEmitter = e.spawn( GameScreen.getPlayfield() );
			}
			else {
				damagedEmitter = Res.getDamagedEmitter().spawn( GameScreen.getPlayfield() );
			}
			damagedEmitter.setOffset( GameScreen.getSpriteOffset() );
		}
	}

	/**
	 * Get current hitpoints, depending on whether isRabbit or not
	 */
	public int getHitPoints()
	{
		// The result is the lower of the battery cap and the unwounded HP, clamped to 0 or more.
		return Math.max( 0, Math.min( getAttenuatedMaxHitPoints(), getMaxHitPoints() - wounds ) );
	}

	/**
	 * Kill this gidrah
	 */
	public void kill( boolean award, CauseOfDeath cause, boolean direct )
	{
		// Spawn the feature's death emitter
		Emitter e = feature.getDeathEmitter().spawn( GameScreen.getPlayfield() );
		e.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
		e.setOffset( GameScreen.getSpriteOffset() );
		e.setGain( Paradroid.calcGain( getMapX(), getMapY() ) );

		DroidGameState gameState = Paradroid.getGameState();
		if ( award && DroidGameState.getGameMode() != GameMode.RPG ) {
			// Bosses score (level + 1) * 200 and ignore the score multiplier.
			int value = feature.isBoss() ? ( gameState.getLevel() + 1 ) * 200 : feature.getPoints();
			int mult = feature.isBoss() ? 1 : gameState.getScoreMultiplier();
			gameState.addScore( value * mult );

			LabelEffect le = new LabelEffect( net.puppygames.applet.Res.getSmallFont(), mult > 1 ? String.valueOf( value ) + "x" + mult : String.valueOf( value ), ReadableColor.WHITE, Res.YELLOWGREEN, 40, 20 );
			le.setOffset( GameScreen.getSpriteOffset() );
			le.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
			le.setVelocity( 0, 1 );
			le.setAcceleration( 0, -0.025f );
			le.spawn( GameScreen.getPlayfield() );
		}

		// The default gidrah is never awarded as a kill.
		if ( !isRabbit() && feature != Res.getDefaultGidrah() ) {
			gameState.awardKill( this, cause, direct );
			if ( !isDormant() ) {
				gameState.onGidrahDeactivated( this );
			}
		}
		else if ( isRabbit() ) {
			gameState.onRabbitKilled( this );
		}
		remove();
	}

	/**
	 * Initialize the gidrah
	 */
	private void init()
	{
		// Initiate brain?
		if ( feature.getBrain() != null ) {
			brain = feature.getBrain().spawn( this );
		}
		if ( feature.getWeapon() != null && weapon == null ) {
			weapon = feature.getWeapon().spawn( this );
		}
		maybeSpawnFriendlySprite();
		maybeMakeNoise();

		// Set up targeting info, if applicable
		if ( isRabbit() ) {
	        setupTargeting();
		}
		playerFocusTick = 0;
	}

	/**
	 * Make a thrumming sound
	 */
	private void maybeMakeNoise()
	{
		if ( feature.getNoise() != null ) {
			noiseEffect = Game.allocateSound( feature.getNoise(), Paradroid.calcGain( getMapX(), getMapY() ), 1.0f, this );
		}
	}

	/**
	 * @param appendages
	 */
	public void setAppendages( List<Turret> appendages )
	{
		this.appendages = new ArrayList<Turret>( appendages );
	}

	private void addRandomBuff()
	{
		// Only rolls 0-7 grant a buff. Any other roll gives nothing.
		int dice = Util.random( 0, 14 );
		switch ( dice ) {

			case 0:
				powerupStats.addExtraArmour();
				break;

			case 1:
				powerupStats.addExtraBattery();
				break;

			case 2:
				powerupStats.addExtraDamage();
				break;

			case 3:
				powerupStats.addExtraRecharge();
				break;

			case 4:
				powerupStats.addExtraSpeed();
				break;

			case 5:
				powerupStats.setDisruptorProof( true );
				break;

			case 6:
				powerupStats.setLaserProof( true );
				break;

			case 7:
				powerupStats.setFlameProof( true );
				break;

		}
	}

	@Override
	protected void doSpawn()
	{
		init();
		setLayer( 5 );
		float f = feature.getScale();
		// Feature scale 1 draws at half size. Other scales use 0.5 * scale.
		setScale( f == 1 ? FPMath.HALF : FPMath.fpValue( 0.5 * f ) );
		setAnimation( isDormant() ? feature.getDormantAnimation() : feature.getStillAnimation() );
		updateAnimation();
		if ( feature.isBoss() ) {
			Paradroid.getGameState().addBoss( this );
		}

		// Hibernate if not in the same area as the player
		if ( !Paradroid.getGameState().isAnyPlayerInArea( getArea() ) ) {
			hibernated = true;
		}

		// Add a random buff in RPG mode
		if ( DroidGameState.getGameMode() == GameMode.RPG ) {
			addRandomBuff();
		}
	}

	@Override
	protected void doRespawn()
	{
		setLayer( 5 );
		float f = feature.getScale();
		setScale( f == 1 ? FPMath.HALF : FPMath.fpValue( 0.5 * f ) );
		setAnimation( isDormant() ? feature.getDormantAnimation() : feature.getStillAnimation() );
		updateAnimation();
		maybeMakeNoise();
	}

	@Override
	protected void doRemove()
	{
		if ( transferSprite != null ) {
			transferSprite.deallocate();
			transferSprite = null;
		}
		if ( disruptorShield != null ) {
			disruptorShield.deallocate();
			disruptorShield = null;
		}
		if ( stunEmitter != null ) {
			stunEmitter.remove();
			stunEmitter = null;
		}
		if ( damagedEmitter != null ) {
			damagedEmitter.remove();
			damagedEmitter = null;
		}
		if ( burnEmitter != null ) {
			burnEmitter.remove();
			burnEmitter = null;
			// A gidrah removed while burning leaves a burnt-out emitter behind.
			Emitter e = Res.getBurntEmitter().spawn( GameScreen.getPlayfield() );
			e.setOffset( GameScreen.getSpriteOffset() );
			e.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
		}
		if ( weapon != null ) {
			weapon.remove();
			weapon = null;
		}
		if ( brain != null ) {
			brain.remove();
			brain = null;
		}
		if ( label != null ) {
			label.remove();
			label = null;
		}
		if ( friendlySprite != null ) {
			friendlySprite.deallocate();
			friendlySprite = null;
		}
		if ( noiseEffect != null ) {
			noiseEffect.deactivate();
			noiseEffect = null;
		}
		if ( feature.isBoss() ) {
			Paradroid.getGameState().removeBoss( this );
		}

		// Remove target finder
		if ( rabbitObjective != null ) {
			rabbitObjective.remove();
			rabbitObjective = null;
		}
	}

	/**
	 * Teleport the gidrah
	 *
	 * @param tileX
	 * @param tileY
	 */
	public void teleport( int tileX, int tileY )
	{
		setLocation( tileX * MapRenderer.TILE_SIZE, tileY * MapRenderer.TILE_SIZE );
	}

	/**
	 * Teleport and spawn the gidrah
	 *
	 * @param tileX
	 * @param tileY
	 */
	public void respawn( int tileX, int tileY )
	{
		setLocation( tileX * MapRenderer.TILE_SIZE, tileY * MapRenderer.TILE_SIZE );
		spawn( GameScreen.getPlayfield() );
	}

	/**
	 * Update flashing, mirroring and the transfer cost indicator
	 */
	private void updateAnimation()
	{
		if ( flashTick > 0 ) {
			--flashTick;
			if ( flashTick == 0 ) {
				setFlash( false );
			}
		}

		// Set mirrored state depending on which way the Gidrah is heading
		setMirrored( isMovingLeft() );

		if ( Paradroid.getGameState().isAnyPlayerTransferring() ) {
			setShowLabel( false );
			if ( !isRabbit() && !feature.isBoss() && !feature.isNano() ) {
				if ( transferSprite == null ) {
					transferSprite = GameScreen.getPlayfield().allocateSprite( this );
					transferSprite.setLayer( 9 );
					transferSprite.setScale( FPMath.HALF );
				}

				// Set the security image
				int clearance = getTransferCost();
				// The image is shown as invalid when the player cannot afford the transfer.
				if ( clearance > Paradroid.getGameState().getMoney() ) {
					transferSprite.setImage( Res.getInvalidSecurityImage( clearance ) );
				}
				else {
					transferSprite.setImage( Res.getValidSecurityImage( clearance ) );
				}
			}
		}
		else {
			if ( transferSprite != null ) {
				transferSprite.deallocate();
				transferSprite = null;
			}
		}
	}

	public boolean isBoss()
	{
		return feature.isBoss();
	}

	@Override // ITargetable
	public int getTransferCost()
	{
		return isRabbit() || isBoss() ? 0 : feature.getSecurity();
	}

	@Override // Entity
	protected void onSetVisible()
	{
		boolean visible = isVisible();
		if ( disruptorShield != null ) {
			disruptorShield.setVisible( visible );
		}
		if ( damagedEmitter != null ) {
			damagedEmitter.setVisible( visible );
		}
		if ( stunEmitter != null ) {
			stunEmitter.setVisible( visible );
		}
		if ( burnEmitter != null ) {
			burnEmitter.setVisible( visible );
		}
		if ( label != null ) {
			label.setVisible( visible );
		}
		if ( transferSprite != null ) {
			transferSprite.setVisible( visible );
		}
		if ( friendlySprite != null ) {
			friendlySprite.setVisible( visible );
		}
		if ( appendages != null ) {
			for ( Turret t : appendages ) {
				t.setVisible( visible );
			}
		}
	}

	@Override
	protected void doUpdate()
	{
		// With distortion effects on, gidrahs are always fully opaque. Otherwise visibility
		// follows the focused player's line of sight.
		if ( Distortions.isFancyPantsEffectsEnabled() && Distortions.isCurrentlySupported() ) {
			targetAlpha = 255;
			alpha = 255;
			if ( phase == PHASE_BEAMIN ) {
				// Alpha ramps from 0 to full as beaminTick goes from 0 to BEAMIN_TIME.
				setAlpha( (int) LinearInterpolator.instance.interpolate( 0, alpha, beaminTick / (float) BEAMIN_TIME ) );
			}
			else {
				setAlpha( alpha );
			}
		}
		else {
			// Is this Gidrah visible to the focused player and in the same area?
			Player player = Paradroid.getGameState().getPlayer( focusOnPlayer );
			if ( ( player != null && Paradroid.getGameState().getPlayer( focusOnPlayer ).canSee( this ) ) || Paradroid.getGameState().getVideoMode() ) {
				targetAlpha = 255;
			}
			else {
				targetAlpha = 0;
			}
			boolean inSameAreaAsPlayer = player != null && player.getArea() == getArea();
			// If the gidrah is in a different area from the focused player, it is hidden at once
			// instead of fading out.
			if ( !inSameAreaAsPlayer ) {
				alpha = 0;
				targetAlpha = 0;
			}
			if ( alpha == 0 ) {
				setVisible( false );
			}
			else {
				setVisible( true );
				if ( phase == PHASE_BEAMIN ) {
					setAlpha( (int) LinearInterpolator.instance.interpolate( 0, alpha, beaminTick / (float) BEAMIN_TIME ) );
				}
				else {
					setAlpha( alpha );
				}
			}
		}

		if ( disruptorShield != null ) {
			disruptorShield.setVisible( isVisible() && phase != PHASE_BEAMIN );
			disruptorShield.setLocation( getScreenX() + SHIELD_XOFFSET, getScreenY() + SHIELD_YOFFSET );
		}

		Point offset = feature.getSparksOffset();
		int ox, oy;
		if ( offset == null ) {
			ox = getCentreX();
			oy = getCentreY();
		}
		else {
			ox = offset.getX() + getCentreX();
			oy = offset.getY() + getCentreY();
		}
		if ( damagedEmitter != null ) {
			damagedEmitter.setVisible( isVisible() && phase != PHASE_BEAMIN );
			damagedEmitter.setLocation( getMapX() + ox + SPARKS_X_OFFSET, getMapY() + oy );
		}
		if ( stunEmitter != null ) {
			stunEmitter.setVisible( isVisible() && phase != PHASE_BEAMIN );
			stunEmitter.setLocation( getMapX() + ox + SPARKS_X_OFFSET, getMapY() + oy );
		}
		if ( burnEmitter != null ) {
			burnEmitter.setVisible( isVisible() && phase != PHASE_BEAMIN );
			burnEmitter.setLocation( getMapX() + ox, getMapY() + oy );
		}
		if ( label != null ) {
			label.setVisible( isVisible() );
			label.setLocation( getScreenX() + ox, getScreenY() + oy + LABEL_Y_OFFSET );
		}
		if ( transferSprite != null ) {
			transferSprite.setVisible( isVisible() );
			transferSprite.setLocation( getScreenX() + ox, getScreenY() + oy + TRANSFER_Y_OFFSET );
		}
		if ( friendlySprite != null ) {
			friendlySprite.setVisible( isVisible() );
			friendlySprite.setLocation( getScreenX() + getCentreX(), getScreenY() + getCentreY() );
		}
	}

	@Override
	public void setAlpha( int alpha )
	{
		super.setAlpha( alpha );
		if ( disruptorShield != null ) {
			disruptorShield.setAlpha( alpha );
		}
		if ( label != null ) {
			label.setAlpha( alpha );
		}
		if ( transferSprite != null ) {
			transferSprite.setAlpha( alpha );
		}
		if ( friendlySprite != null ) {
			friendlySprite.setAlpha( alpha );
		}

		if ( appendages != null ) {
			for ( Turret t : appendages ) {
				t.setAlpha( alpha );
			}
		}
	}

	public void setStunned( int stun )
	{
		if ( !isActive() ) {
			return;
		}
		stunTick += stun;
		if ( stunEmitter == null ) {
			stunEmitter = Res.getBrainSparksEmitter().spawn( GameScreen.getPlayfield() );
			stunEmitter.setOffset( GameScreen.getSpriteOffset() );
			Point offset = feature.getSparksOffset();
			int ox, oy;
			if ( offset == null ) {
				ox = 0;
				oy = 0;
			}
			else {
				ox = offset.getX();
				oy = offset.getY();
			}
			stunEmitter.setLocation( getMapX() + getCentreX() + ox, getMapY() + getCentreY() + oy );
			setAnimation( getStillAnimation() );
		}
	}

	/**
	 * @return An ITargetable that we're trying to shoot at
	 */
	private ITargetable acquireTarget()
	{
		// Find candidate targets in range in this area
		Player player = Paradroid.getGameState().getPlayer( focusOnPlayer );
		// Rabbits search twice the feature range.
		ArrayList<ITargetable> targets = TARGET_FINDER.getTargets( getMapX() + getCentreX(), getMapY() + getCentreY(), getArea(), isRabbit() ? feature.getMaxRange() * 2 : feature.getMaxRange(), isRabbit() ? RABBIT_FILTER : GIDRAH_FILTER );

		// The first target found that meets all our requirements will do
		int n = targets.size();

		if ( isRabbit() ) {
			// If we're a Rabbit, check for Gidrahs whose armour our weapon can beat. Don't auto-target the Player
			for ( int i = 0; i < n; i++ ) {
				ITargetable newTarget = targets.get( i );
				int targetArmour = Math.max( 0, newTarget.getArmour() - getArmourPiercing() );
				// A flame weapon is not checked against the target's armour.
				if ( targetArmour < getDamage() || getWeapon().getFeature().isFlames() ) {
					if ( feature.isXray() || canSee( newTarget, true ) ) {
						return newTarget;
					}
				}
			}
			return null;
		}

		// If we're not a Rabbit, go after Rabbits whose armour our weapon can beat
		ITargetable ret = null;
		for ( int i = 0; i < n; i++ ) {
			ITargetable newTarget = targets.get( i );
			int targetArmour = Math.max( 0, newTarget.getArmour() - getArmourPiercing() );
			if ( targetArmour < getDamage() && !newTarget.isHarmless() ) {
				if ( feature.isXray() || canSee( newTarget, true ) ) {
					ret = newTarget;
					break;
				}
			}
		}

		// The player is preferred when it is closer than any other acceptable target and shares
		// our area.
		if ( !player.isHarmless() && ( ret == null || getDistanceTo( player.getMapX(), player.getMapY() ) < getDistanceTo( ret.getMapX(), ret.getMapY() ) ) ) {
			if ( player.getArea() == getArea() ) {
				if ( feature.isXray() || canSee( player, true ) ) {
					// Prefer the player if closer than any other target
					ret = player;
				}
			}
		}

		return ret;
	}

	/**
	 * Beam this gidrah in
	 */
	public void beamin()
	{
		phase = PHASE_BEAMIN;
		// A random delay of 1-120 ticks staggers beam-ins. The effect fires at tick 0, and the
		// gidrah becomes normal at BEAMIN_TIME.
		beaminTick = Util.random( -BEAMIN_RANDOM, -1 );
	}

	/**
	 * Continue beaming this gidrah in
	 */
	private void doBeamin()
	{
		beaminTick ++;
		if ( beaminTick == 0 ) {
			SFX.beamIn();
			Emitter e = Res.getBeamoutEmitter().spawn( GameScreen.getPlayfield() );
			e.setOffset( GameScreen.getSpriteOffset() );
			e.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
		}
		if ( beaminTick == BEAMIN_TIME ) {
			phase = PHASE_NORMAL;
		}
	}

	@Override // Entity
	protected void doTick()
	{
		// Reset vx/vy
		vx = vy = 0;

		if ( phase == PHASE_BEAMIN ) {
			doBeamin();
			return;
		}

		DroidGameState gs = Paradroid.getGameState();

		// Decide on a player to focus on
		if ( --playerFocusTick <= 0 ) {
			playerFocusTick = 100;

			if ( !gs.isTwoPlayer() ) {
				focusOnPlayer = 1;
			}
			else {
				if ( focusOnPlayer == 0 ) {
					// Pick one player
					focusOnPlayer = 1 + (int) ( Math.random() * 2 );
				}
				else {
					int otherPlayer = focusOnPlayer == 1 ? 2 : 1;
					if ( !gs.getPlayer( otherPlayer ).isDead() ) {
						if ( gs.getPlayer( focusOnPlayer ).isDead() ) {
							// Chase the other player
							focusOnPlayer = otherPlayer;
						}
						else {
							// Chase PSYCHO players!
							if ( gs.getPlayer( otherPlayer ).isPsychotic() ) {
								focusOnPlayer = otherPlayer;
							}
							else {
								// Don't go after invulnerable targets
								if ( gs.getPlayer( focusOnPlayer ).isInvulnerable() ) {
									focusOnPlayer = otherPlayer;
								}
								else {
									// Perform a shortest distance check
									float d1 = gs.getPlayer( focusOnPlayer ).getDistanceTo( this );
									float d2 = gs.getPlayer( otherPlayer ).getDistanceTo( this );

									// If the focused player can't see us, it's as if they're much further away
									if ( !gs.getPlayer( focusOnPlayer ).canSee( this ) ) {
										d1 *= 10;
									}

									// If the other player can't see us, it's as if they're much further away
									if ( !gs.getPlayer( otherPlayer ).canSee( this ) ) {
										d2 *= 10;
									}
									if ( !( d1 < d2 ) ) {
										focusOnPlayer = otherPlayer;
									}
								}
							}
						}
					}
				}
			}
		}

		// Update alpha
		if ( targetAlpha > alpha ) {
			alpha = Math.min( targetAlpha, alpha + ALPHA_FADE );
		}
		else if ( targetAlpha < alpha ) {
			alpha = Math.max( targetAlpha, alpha - ALPHA_FADE );
		}
		if ( startleTick > 0 ) {
			--startleTick;
		}
		if ( immuneTick > 0 ) {
			--immuneTick;
		}
		if ( transferImmunityTick > 0 ) {
			--transferImmunityTick;
		}
		if ( disruptorShield != null && disruptorShield.getEvent() == 1 ) {
			disruptorShield.deallocate();
			disruptorShield = null;
		}
		if ( rabbitObjective != null && !rabbitObjective.isEffectActive() ) {
			rabbitObjective.remove();
			rabbitObjective = null;
		}
		// Burning and the immunity timers keep running even when the gidrah is inactive,
		// hibernating or dormant.
		tickBurn();

		if ( !isActive() ) {
			return;
		}

		if ( hibernated ) {
			// Check if we can wake up
			if ( !gs.isAnyPlayerInArea( getArea() ) ) {
				return;
			}
			hibernated = false;
		}
		else {
			// Check if it's time to hibernate
			if ( !gs.isAnyPlayerInArea( getArea() ) ) {
				++hibernateTick;
				if ( hibernateTick >= HIBERNATE_TIME ) {
					hibernated = true;
					return;
				}
			}
			else {
				hibernateTick = 0;
			}
		}

		if ( isDormant() ) {
			// Dormant gidrahs wake up when a harmful player comes close enough,
			// unless the level or this area has been shut down
			if ( gs.isShutdown() || gs.isAreaShutdown( getArea() ) ) {
				return;
			}
			// Dormant gidrahs stay asleep until a harmful player is within 4 tiles.
			if ( !( gs.getShortestDistanceToHarmfulPlayer( this ) < DORMANT_DISTANCE_WAKEUP * MapRenderer.TILE_SIZE ) ) {
				return;
			}
			awaken();
		}

		if ( noiseEffect != null ) {
			float gain = Paradroid.calcGain( getMapX(), getMapY() );
			if ( !noiseEffect.isOwnedBy( this ) ) {
				noiseEffect = Game.allocateSound( feature.getNoise(), gain, 1.0f, this );
			}
			else {
				noiseEffect.setGain( Game.getSFXVolume() * gain * feature.getNoise().getGain(), this );
				noiseEffect.setPriority( (int) ( feature.getNoise().getPriority() * gain * feature.getNoise().getGain() ) );
			}
		}
		else {
			maybeMakeNoise();
		}

		// While stunned, the gidrah neither moves, thinks nor shoots.
		if ( stunTick > 0 ) {
			--stunTick;
			if ( stunTick == 0 ) {
				// Remove stun emitter
				if ( stunEmitter != null ) {
					stunEmitter.remove();
					stunEmitter = null;
				}
			}
			updateAnimation();
			return;
		}
		// THINK!
		if ( ( isRabbit() || !gs.areGidrahsFrozen() || isBoss() ) && pauseTick == 0 ) {
			if ( isMoving() ) {
				// Set correct heading whilst we're moving
				heading = Heading.calcHeading( vx = getDX(), vy = getDY(), heading );
				doMove();
			}
			else {
				if ( brain != null ) {
					if ( isRabbit() ) {
						brain.think();
					}
					else {
						brain.think();
					}
				}
			}
		}

		// Shoot, if armed
		if ( gs.getHost( 1 ) != Res.getDefaultGidrah() ) {
			if ( feature.getWeapon() != null ) {
				thinkAboutShooting();
			}
		}
		updateAnimation();
	}

	/**
	 * @return 8-way move vx
	 */
	public int getVX()
	{
		return vx;
	}

	/**
	 * @return 8-way move vy
	 */
	public int getVY()
	{
		return vy;
	}

	/**
	 * Predict where to aim at the target
	 */
	private void predictTargetLocation()
	{
		int targetX, targetY;
		targetX = target.getMapX()+target.getCentreX();
		targetY = target.getMapY()+target.getCentreY();
		// Only intelligent brains with security 6 or more lead their shots. Lasers and disruptors
		// always aim straight at the target.
		if ( !feature.getBrain().isIntelligent() || feature.getSecurity() < 6 || weapon.getFeature().isLaser() || weapon.getFeature().isDisruptor() ) {
			predictedX = targetX;
			predictedY = targetY;
			return;
		}

		// Distance to target
		float actualDistanceToTarget = getDistanceTo( target );
		// Within 32 px, leading the shot is not worth it, so we aim directly at the target.
		if ( actualDistanceToTarget < 32 ) {
			predictedX = targetX;
			predictedY = targetY;
			return;
		}

		// Target position
		float px1 = targetX;
		float py1 = targetY;

		// Our position
		float px2 = getMapX() + getCentreX();
		float py2 = getMapY() + getCentreY();

		// How fast the bullet is
		float bulletSpeed = Bullet.getSpeed( this, weapon.getFeature().getBullet() );

		// Where the target has been previously
		px[pred] = target.getMapX();
		py[pred] = target.getMapY();
		float vvx = 0;
		float vvy = 0;

		// Calculate the average past velocity
		if ( pred == px.length-1 ) {
			vvx = px[pred] - px[0];
			vvy = py[pred] - py[0];
		}
		else {
			vvx = px[pred] - px[pred + 1];
			vvy = py[pred] - py[pred + 1];
		}
		++pred;
		if ( pred == px.length ) {
			pred = 0;
		}
		vvx /= px.length;
		vvy /= px.length;

		float sx = px1 - px2;
		float sy = py1 - py2;

		// Solves |S + V*t| = bulletSpeed*t for the tick count t at which a bullet fired now meets
		// the target, where S is the offset from us to the target and V is the target's velocity
		// per tick. Expanding gives a*t^2 + b*t + c = 0 with the a, b and c below. For a
		// stationary target 100 px away with bullet speed 4: a = -16, b = 0, c = 10000, so t = 25
		// and the aim point is the target itself.
		float c = sx * sx + sy * sy;
		float b = ( 2 * sx * vvx + 2 * sy * vvy );
		float a = ( vvx * vvx + vvy * vvy ) - bulletSpeed * bulletSpeed;

		// A negative discriminant means the bullet can never catch the target, so we fall back to
		// aiming at where it is now.
		float d = b * b - 4 * a * c;

		float t;
		if (d < 0) {
			predictedX = targetX;
			predictedY = targetY;
			return;
		}
		if (d == 0) {
			// 1 solution
			t = -(b / (2 * a));
		}
		else {
			// 2 solutions
			float t1 = (float) ( -b + Math.sqrt( d ) ) / ( 2 * a );
			float t2 = (float) ( -b - Math.sqrt( d ) ) / ( 2 * a );

			// A negative root is an intercept in the past. Take the smallest non-negative root, or
			// aim at the current position if both are negative.
			if ( t1 < 0 && t2 < 0 ) {
				t = 0;
			}
			else if ( t1 < 0 && t2 >= 0 ) {
				t = t2;
			}
			else if ( t2 < 0 && t1 >= 0 ) {
				t = t1;
			}
			else {
				// Either t1 or t2 is correct. pick smallest.
				t = Math.min( t1, t2 );
			}
		}
		predictedX = (int) ( targetX + vvx * t );
        predictedY = (int) ( targetY + vvy * t );
	}

	/**
	 * For Gidrahs, decide whether to shoot at the target. For Rabbits, decide whether to automatically shoot at any Gidrahs in the vicinity
	 */
	private void thinkAboutShooting()
	{
		if (target != null && !target.isActive()) {
			target = null;
		}

		DroidGameState gameState = Paradroid.getGameState();

		// Don't shoot while being transferred
		if ( beingTransferred ) {
			// The flag is cleared after one tick, and this tick neither shoots nor ticks the
			// weapon. getMoveSpeed reads it earlier in the same tick, so it must be set again
			// every tick to keep the gidrah slowed.
			beingTransferred = false;
		}
		else if ( weapon != null ) {
			if ( !gameState.isSafetyModeOn() || isRabbit() ) {
				// Rabbits drop targets that are being transferred or are Rabbits themselves
				if ( isRabbit() && target != null && ( ( (Gidrah) target ).isBeingTransferred() || ( (Gidrah) target ).isRabbit() ) ) {
					target = null;
				}

				boolean canSeeTarget;
				// Targets and visibility are recomputed once every RETHINK_DURATION + 1 ticks. The
				// ticks in between reuse the last result.
				if ( rethinkTick > 0 ) {
					// Re-use previous result
					canSeeTarget = lastCanSeeTarget;
					--rethinkTick;
				}
				else {
					// It may result in a new target
					boolean cleverBrain = isRabbit() || feature.getBrain().isIntelligent() || feature.getSecurity() > 4;
					ITargetable newTarget = acquireTarget();

					// New setup targeting info if target changed, rabbits only
					if (newTarget != target && newTarget != null) {
						target = newTarget;
						if (isRabbit()) {
							setupTargeting();
						}
					}

					canSeeTarget = canSee( target, cleverBrain );
					lastCanSeeTarget = canSeeTarget;
					rethinkTick = RETHINK_DURATION;
				}

				if ( target != null ) {
					predictTargetLocation();
					double dist = getDistanceTo( predictedX, predictedY );

					if ( isRabbit() || !gameState.areGidrahsFrozen() ) {
						// Once a flamethrower fires, it keeps firing every tick for
						// FLAMETHROWER_DURATION ticks while the target is visible, bypassing
						// shootTick.
						if ( flameThrowerTick > 0 && canSeeTarget ) {
							shoot( predictedX, predictedY );
							--flameThrowerTick;
						}
						else if ( !canSeeTarget ) {
							// If we can no longer see the target then forget about it
							angry = false;
							if ( shootTick == 0 ) {
								initShootTick();
							}
							flameThrowerTick = 0;
						}
						else if ( angry ) {
							// Once out of range of the target, the gidrah calms down
							if ( dist < Math.min( weapon.getFeature().getMaxRange(), feature.getMaxRange() + feature.getSecurity() * 32 ) ) {
								if ( shootTick > 0 ) {
									--shootTick;
								}
								else {
									if ( shoot( predictedX, predictedY ) && weapon.getFeature().isFlames() ) {
										flameThrowerTick = FLAMETHROWER_DURATION;
									}
								}
							}
							else {
								angry = false;
								if ( shootTick == 0 ) {
									initShootTick();
								}
							}
						}
						else if ( dist < feature.getMinRange() + feature.getSecurity() * 32 ) {
							angry = true;
							// The startle sound plays at most once every STARTLE_DURATION ticks.
							// It is skipped when the target is the focused player and that player
							// is unarmed.
							if ( !isRabbit() && feature.getStartle() != null && startleTick == 0 && ( target != gameState.getPlayer( focusOnPlayer ) || gameState.getPlayer( focusOnPlayer ).getWeapon() != null ) ) {
								Game.allocateSound( feature.getStartle(), Paradroid.calcGain( getMapX(), getMapY() ), 1 );
								startleTick = STARTLE_DURATION;
							}
						}
					}
				}
				weapon.tick();
			}
		}
	}

	/**
	 * @return the weapon
	 */
	public WeaponFeature.WeaponInstance getWeapon()
	{
		return weapon;
	}

	/**
	 * Fire at the specified location
	 * @param tx Target x
	 * @param ty Target y
	 * @return true if it fired
	 */
	public boolean shoot( int tx, int ty )
	{
		return weapon.fire( tx, ty );
	}

	@Override // IEntity
	public boolean canStepOnExclude( Exclude exclude, int heading )
	{
		// Ordinary gidrahs cannot cross excludes unless armour is weakened, the alert is
		// triggered, or rabbits*2 reaches the remaining bots. With 3 rabbits and 7 bots remaining,
		// 6 < 7 keeps them out.
		if ( !isRabbit() && !feature.isBoss() && !Paradroid.getGameState().isDroidArmourWeakened() && !Paradroid.getGameState().isSecurityAlertTriggered() && Paradroid.getGameState().getNumRabbits() * 2 < Paradroid.getGameState().getRemainingBots() ) {
			return false;
		}
		return true;
	}

	@Override // IEntity
	public boolean canStepOnSpace( SpaceTile space )
	{
		return feature.isAntigrav();
	}

	@Override // IEntity
	public void onSteppedOnMine( Mine mine )
	{
		// Ordinary gidrahs don't set off mines that are dangerous to the player
		if ( mine.isDangerousToPlayer() && !isRabbit() ) {
			return;
		}

		// Erase the current item
		eraseCurrentItem( mine );

		// If we can snaffle the mine, nothing else happens. Otherwise mine damage.
		if ( feature.isBombDisposal() ) {
			SFX.slurpIn( Paradroid.calcGain( getMapX(), getMapY() ) );
		}
		else {
			damage( Mine.DAMAGE, 8, true, CauseOfDeath.GENERAL, false );

			// Make explosions
			Emitter e = Res.getCrateExplosionEmitter().spawn( GameScreen.getPlayfield() );
			e.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
			e.setOffset( GameScreen.getSpriteOffset() );

			BlastEffect blast = new BlastEffect( getMapX() + getCentreX(), getMapY() + getCentreY(), 10, 10, 96, 32, Res.getBlastTexture() );
			blast.setFadeWhenExpanding( true );
			blast.spawn( GameScreen.getPlayfield() );
			blast.setOffset( GameScreen.getSpriteOffset() );

			// Screenshake!
			GameScreen.shake( 16 );

			// Damage everything in the area
			ArrayList<Entity> entities = new ArrayList<Entity>( Paradroid.getGameState().getEntities() );
			for ( int i = 0; i < entities.size(); i++ ) {
				Entity entity = entities.get( i );
				if ( entity != this && entity.canCollide() && entity.isSolid() && entity.isActive() ) {
					if ( getDistanceTo( entity ) <= 96f ) {
						entity.explosionDamage( new Explosion() {

							@Override // Explosion
							public int getDamage()
							{
								return EXPLODING_MINE_DAMAGE;
							}

							@Override // Explosion
							public IEntity getSource()
							{
								return null;
							}
						} );
					}
				}
			}
		}
	}

	@Override
	public float getRadius()
	{
		return feature.getRadius();
	}

	@Override
	public boolean canBeTargeted()
	{
		return canCollide();
	}

	@Override
	public void explosionDamage( Explosion source )
	{
		damage( source.getDamage(), 8, true, CauseOfDeath.GENERAL, source.getSource() instanceof Player );
	}

	/**
	 * @return the feature
	 */
	public GidrahFeature getFeature()
	{
		return feature;
	}

	@Override // PixelBasedEntity
	public int getMoveSpeed()
	{
		// While being transferred, a rabbit or a gidrah below security 3 stands still. Security
		// 3-5 moves at quarter speed, and security 6 or more at a third.
		if ( beingTransferred ) {
			return isRabbit() ? 0 : feature.getSecurity() < 3 ? 0 : feature.getSecurity() < 6 ? feature.getSpeed() / 4 : feature.getSpeed() / 3;
		}

		// Speed depends on how many are left and what the game type is
		DroidGameState gameState = Paradroid.getGameState();
		switch ( DroidGameState.getGameMode() ) {

			case ARCADE: {
				int diff = gameState.getTotalGidrahs() - gameState.getGidrahsKilled();
				int boost;
				// The fewer gidrahs are left, the faster they go: +8 with 3-4 left, +16 with 2,
				// and +24 with 1 or none.
				if ( diff > 4 ) {
					boost = 0;
				}
				else if ( diff > 2 ) {
					boost = 8;
				}
				else if ( diff == 2 ) {
					boost = 16;
				}
				else {
					boost = 24;
				}
				int level = gameState.getLevel();
				// On arcade levels 0-4, ordinary gidrahs run at a fixed fraction of feature speed
				// and ignore boost and powerups.
				if ( !isRabbit() ) {
					if ( level == 0 ) {
						return (int) ( feature.getSpeed() * 0.33f );
					}
					if ( level == 1 ) {
						return (int) ( feature.getSpeed() * 0.50f );
					}
					if ( level == 2 ) {
						return (int) ( feature.getSpeed() * 0.66f );
					}
					if ( level == 3 ) {
						return (int) ( feature.getSpeed() * 0.80f );
					}
					if ( level == 4 ) {
						return (int) ( feature.getSpeed() * 0.90f );
					}
				}
				// From level 10, speed rises by 1 every 5 levels. Level 25 adds 4.
				boost += Math.max( 0, level - 5 ) / 5;
				return feature.getSpeed() + boost + powerupStats.getExtraSpeedAmount();
			}

			case RPG:
			case XMAS: {
				// Which area are we in?
				int area = getArea();
				int areaObjectives = gameState.getObjectives( area );
				int diff = areaObjectives - gameState.getCompleted( area );
				int boost;
				// Areas with fewer than 5 objectives never get the end-of-area boost.
				if ( diff > 4 || areaObjectives < 5 ) {
					boost = 0;
				}
				else if ( diff > 2 ) {
					boost = 8;
				}
				else if ( diff == 2 ) {
					boost = 16;
				}
				else {
					boost = 24;
				}
				// Ordinary gidrahs speed up from 33% to 100% of feature speed as objectives are
				// completed. Rabbits always use the full value.
				float ratio = isRabbit() ? 1 : (float) gameState.getCompletedObjectives() / gameState.getTotalObjectives();
				return (int) LinearInterpolator.instance.interpolate( feature.getSpeed() * 0.33f, feature.getSpeed() * 1.0f, ratio ) + boost + powerupStats.getExtraSpeedAmount();
			}
		}

		assert false;
		return 0;
	}

	@Override // IEntity
	public Animation getMoveAnimation()
	{
		return isRabbit() ? feature.getPlayerMoveAnimation( playerAllegiance ) : feature.getMoveAnimation();
	}

	@Override // IEntity
	public Animation getStillAnimation()
	{
		return isRabbit() ? feature.getPlayerStillAnimation( playerAllegiance ) : feature.getStillAnimation();
	}

	@Override
	public void setBeingTransferred( boolean beingTransferred )
	{
		this.beingTransferred = beingTransferred;
		if ( beingTransferred ) {
			setShowLabel( false );
			transferImmunityTick = TRANSFER_IMMUNITY;
		}
	}

	@Override
	public void disruptorDamage( int amount, IEntity source )
	{
		boolean direct = source instanceof Player;
		// Disruptor-proof rabbits always resist. Other gidrahs resist only while armour is not
		// weakened.
		if ( isDisruptorProof() && ( isRabbit() || !isRabbit() && !Paradroid.getGameState().isDroidArmourWeakened() ) ) {

			if ( disruptorShield == null ) {
				disruptorShield = GameScreen.getPlayfield().allocateSprite( this );
				disruptorShield.setLayer( 6 );
				disruptorShield.setScale( FPMath.HALF );
			}
			disruptorShield.setAlpha( 255 );
			disruptorShield.setAnimation( Res.getDisruptorShieldAnimation() );

			// Inflict 1 damage
			damage( Math.min( 1, amount ), amount, true, CauseOfDeath.DISRUPTOR, direct );
		}
		else {
			// Inflict full damage
			damage( amount, amount, true, CauseOfDeath.DISRUPTOR, direct );
		}
	}

	@Override
	public void laserDamage( int amount, IEntity source )
	{
		boolean direct = source instanceof Player;
		if ( isLaserProof() ) {
			// Laser-proof: 1 damage with ap = armour - 1 leaves an armour save of 1, so each hit
			// is absorbed and falls through to the glancing rule. With armour 4, every fifth laser
			// hit does 1 damage. With armour 0 the save is 0 and each hit does 1.
			int damage, ap;
			if ( isRabbit() ) {
				damage = Math.min( 1, amount );
				ap = Math.max( 0, getArmour() - 1 );
			}
			else {
				if ( Paradroid.getGameState().isDroidArmourWeakened() ) {
					damage = amount;
					ap = getArmour();
				}
				else {
					damage = Math.min( 1, amount );
					ap = Math.max( 0, getArmour() - 1 );
				}
			}
			damage( damage, ap, true, CauseOfDeath.LASER, direct );
		}
		else {
			// Inflict full damage
			damage( amount, 0, true, CauseOfDeath.LASER, direct );
		}
	}

	@Override
	public boolean isLaserProof()
	{
		if ( !feature.isLaserProof() && !powerupStats.isLaserProof() ) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isDisruptorProof()
	{
		if ( !feature.isDisruptorProof() && !powerupStats.isDisruptorProof() ) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isFlameProof()
	{
		if ( !feature.isFlameProof() && !powerupStats.isFlameProof() ) {
			return false;
		}
		return true;
	}

	@Override // ITargetable
	public void setShowLabel( boolean show )
	{
		// Bosses always show their label.
		if ( isBoss() ) {
			show = true;
		}
		if ( show && isActive() ) {
			if ( label == null || label.isFinished() ) {
				label = new LabelEffect( feature.isNano() ? net.puppygames.applet.Res.getTinyFont() : net.puppygames.applet.Res.getSmallFont(), "????????", ReadableColor.CYAN, ReadableColor.CYAN, 0, 20 ) {
					private static final long serialVersionUID = 1L;
				};
				label.setAlpha( LABEL_ALPHA );
				label.setLayer( 12 );
				if ( isRabbit() ) {
					label.spawn( GameScreen.getPlayfield(), GameScreen.getPlayfield().getEffectsEngine() );
				}
				else {
					label.spawn( GameScreen.getPlayfield() );
				}
			}
			BlurbFeature blurb = getFeature().getBlurb();
			if ( blurb != null ) {
				label.setText( blurb.getNumber() );
			}
			else {
				label.setText( "" );
			}
		}
		else if ( beingTransferred && label != null ) {
			label.remove();
		}
		else if ( label != null && !label.isFinished() ) {
			label.finish();
		}
	}

	public IEntity getTarget()
	{
		return target;
	}

	@Override
	public int getHeading()
	{
		return heading;
	}

	@Override
	public boolean isBouncyBullets()
	{
		return powerupStats.isBouncyBullets();
	}

	@Override
	public boolean isSlurpyBullets()
	{
		return powerupStats.isSlurpyBullets();
	}

	@Override
	public int getExtraDamage()
	{
		return powerupStats.getExtraDamage();
	}

	@Override
	public int getExtraBattery()
	{
		return powerupStats.getExtraBattery();
	}

	@Override
	public int getExtraRecharge()
	{
		return powerupStats.getExtraRecharge();
	}

	/**
	 * @return the powerupStats
	 */
	public PowerupStats getPowerupStats()
	{
		return powerupStats;
	}

	public boolean isShowingLabel()
	{
		if ( label != null && !label.isFinished() ) {
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( "Gidrah[" ).append( feature ).append( ' ' ).append( isRabbit() ? "(Rabbit)" : feature.isBoss() ? "(Boss)" : "" ).append( ' ' ).append( getTileX() ).append( ", " ).append( getTileY() ).append( ']' ).toString();
	}

	@Override // ITargetable
	public boolean canTransfer()
	{
		if ( canCollide() && !isBoss() && !isDormant() && !feature.isNano() ) {
			if ( isRabbit() || Paradroid.getGameState().getMoney() >= getTransferCost() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * gidrah armour is defined by the feature plus an optional power pack
	 */
	@Override //IEntity
	public int getArmour()
	{
		if ( isRabbit() ) {
			return feature.getArmour() + powerupStats.getExtraArmour();
		}
		// Weakened armour only affects non-rabbits.
		if ( Paradroid.getGameState().isDroidArmourWeakened() ) {
			return 0;
		}
		return feature.getArmour() + powerupStats.getExtraArmour();
	}

	@Override // IAggressor
	public int getArmourPiercing()
	{
		if ( weapon != null ) {
			return weapon.getFeature().getArmourPiercing();
		}
		return 0;
	}

	@Override // IAggressor
	public int getDamage()
	{
		if ( weapon != null ) {
			return weapon.getFeature().getDamage();
		}
		return 0;
	}

	@Override // IAggressor
	public boolean isHarmless()
	{
		return false;
	}

	public void burn( int amount, int extraDamage, IEntity source )
	{
		if ( !isActive() ) {
			return;
		}

		// If flameproof, don't burn
		if ( isFlameProof() ) {
			return;
		}
		burnTick += amount;
		// Burn damage keeps the strongest source until the burn ends. Each new flame adds to the
		// remaining duration.
		burnDamage = Math.max( burnDamage, extraDamage );
		burnSource = source;
		if ( burnEmitter == null ) {
			burnEmitter = Res.getBurningEmitter().spawn( GameScreen.getPlayfield() );
			burnEmitter.setOffset( GameScreen.getSpriteOffset() );
			burnEmitter.setLocation( getMapX() + getCentreX(), getMapY() + getCentreY() );
		}
	}

	public int getBurnAmount()
	{
		return burnTick;
	}

	public int getBurnDamage()
	{
		return burnDamage;
	}

	/**
	 * Tick the burn process
	 */
	private void tickBurn()
	{
		if ( burnTick <= 0 ) {
			burnDamage = 0;
			return;
		}

		--burnTick;
		// Damage lands each time the remaining ticks hit a multiple of 10. burn(20) hits twice,
		// for 1 + burnDamage each, with ap 10.
		if ( burnTick % 10 == 0 ) {
			// Burn damage every 10 ticks
			damage( 1 + burnDamage, 10, false, CauseOfDeath.BURN, burnSource instanceof Player );
		}
		if ( burnTick == 0 ) {
			if ( burnEmitter != null ) {
				burnEmitter.remove();
				burnEmitter = null;
			}
		}
	}

	/**
	 * @param gidrah
	 * @return will this Gidrah damage that Gidrah (given it's armour and stuffs)?
	 */
	public boolean canDamage( Gidrah gidrah )
	{
		if ( weapon == null ) {
			return false;
		}

		WeaponFeature weaponFeature = weapon.getFeature();
		if ( weaponFeature.isDisruptor() ) {
			return !gidrah.isDisruptorProof();
		}
		if ( weaponFeature.isLaser() ) {
			return !gidrah.isLaserProof();
		}
		if ( weaponFeature.isFlames() ) {
			return !gidrah.isFlameProof();
		}
		int ap = weaponFeature.getArmourPiercing();
		// Unlike acquireTarget, this counts the powerup extra damage.
		int amount = weaponFeature.getDamage() + getExtraDamage();

		// Armour left after armour piercing
		int armourSave = Math.max( 0, gidrah.getArmour() - ap );
		int damage = Math.max( 0, amount - armourSave );
		if ( damage > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * @param dontDropPowerup The dontDropPowerup to set.
	 */
	public void setDontDropPowerup( boolean dontDropPowerup )
	{
		this.dontDropPowerup = dontDropPowerup;
		if ( dontDropPowerup ) {
			// A short damage immunity accompanies dontDropPowerup.
			immuneTick = SURPRISE_IMMUNITY_DURATION;
		}
	}

	/**
	 * @return Returns the dontDropPowerup.
	 */
	public boolean getDontDropPowerup()
	{
		return dontDropPowerup;
	}

	@Override
	public int getTransferTime()
	{
		// Transfer time grows with security. Security 5 takes 100 ticks, and rabbits always take
		// 20.
		return isRabbit() ? TRANSFER_TIME : feature.getSecurity() * TRANSFER_TIME;
	}

	@Override
	protected void onAwakened()
	{
		setAnimation( feature.getStillAnimation() );
		initShootTick();

		Paradroid.getGameState().onGidrahActivated( this );
	}

	@Override
	public boolean isPrimaryObjective()
	{
		return DroidGameState.getGameMode() != GameMode.XMAS && !isRabbit();
	}

	@Override
	public boolean isTargetableByRabbit()
	{
		return !isRabbit() && !isDormant() && !hibernated;
	}

	/**
	 * Persist to preferences
	 * @param node
	 */
	public void saveCheckPoint( Preferences node )
	{
		node.put( "feature", feature.getName() );
		node.putInt( "wounds", wounds );
		powerupStats.saveCheckPoint( node );
	}

}
