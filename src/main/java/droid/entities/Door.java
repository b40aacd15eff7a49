package droid.entities;

import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;

import droid.Colored;
import droid.DroidGameState;
import droid.Entity;
import droid.ITargetable;
import droid.Paradroid;
import droid.Res;
import droid.SFX;
import droid.features.DecalFeature;
import droid.features.DoorFeature;
import droid.screens.GameScreen;
import droid.tiles.ClosedDoor;

import java.util.ArrayList;

import net.puppygames.applet.Game;

/**
 * Sliding doors in the landscape
 */
public class Door extends Entity implements Colored, ITargetable {
	
	private static final long serialVersionUID = 1L;
	
	private static final int TRANSFER_TIME = 90;

	/** Distance that player must be from door before it opens */
	private static final float DOOR_THRESHOLD = 64.0f;
	
	/** X offset of the transfer indicator positioning */
	private static final int TRANSFER_X_OFFSET = 0;

	/** Y offset of the transfer indicator positioning */
	private static final int TRANSFER_Y_OFFSET = 16;

	/** X coordinate (map block) */
	private int tileX;
	
	/** Y coordinate (map block) */
	private int tileY;
	
	/** Current state */
	private State state = State.CLOSED;
	
	/** Updated decals */
	private DecalThing [] decal;

	/** Updated decals for shadow engine */
	private DecalThing [] shadowDecal;

	/** Type of door */
	private DoorFeature feature;
	
	/** Explodey bullets we've touched */
	private ArrayList<Bullet> explodingBullets;
	
	/** Rabbit flag */
	private boolean rabbit;
	
	/** Sprite used when being transferred */
	private Sprite transferSprite;
	
	/** Being transferred flag */
	private boolean beingTransferred;

	/** Friendly indicator */
	private Sprite friendlySprite;

	/** Current tick */
	private int tick;
	
	public Door(DoorFeature feature, int tileX, int tileY) {
		this.feature = feature;
		this.tileX = tileX;
		this.tileY = tileY;
		// For example, tile (3, 2) is placed at pixel (96, 64).
		setLocation(tileX << 5, tileY << 5); // Tiles are 32x32
		
	}
	
	/* (non-Javadoc)
	 * @see droid.Entity#doSpawn()
	 */
	protected void doSpawn() {
		setLayer(5);
		setAppearanceForState();
		setScale(FPMath.HALF);
		// The door starts CLOSED, so the closed-door tile is written into the map to block the
		// cell.
		ClosedDoor.getInstance().toMap(Paradroid.getGameState().getMap(), tileX, tileY, false);
	}
	
	/**
	 * Set our appearance to the appropriate one for our current state 
	 */
	private void setAppearanceForState() {
		switch (state) {
		case CLOSED :
			setAppearance(feature.getClosedAppearance());
			getShadowedSprite().setAppearance(feature.getClosedAppearance());
			initDecals(feature.getClosedDecals());
			break;
		case OPENING :
			setAppearance(feature.getOpeningAppearance());
			getShadowedSprite().setAppearance(feature.getOpeningAppearance());
			initDecals(feature.getOpeningDecals());
			break;
		case OPEN :
			setAppearance(feature.getOpenAppearance());
			getShadowedSprite().setAppearance(feature.getOpenAppearance());
			initDecals(feature.getOpenDecals());
			break;
		case CLOSING :
			setAppearance(feature.getClosingAppearance());
			getShadowedSprite().setAppearance(feature.getClosingAppearance());
			initDecals(feature.getClosingDecals());
			break;
		}
	}
	
	private void initDecals(ArrayList<DecalFeature> decs) {
		
		// Old decals are removed first so that decals from different states never pile up.
		removeDecals();

		if (decs != null) {
			decal = new DecalThing[decs.size()];
			shadowDecal = new DecalThing[decs.size()];
			for (int i = 0; i < decs.size(); i++) {
				DecalFeature df = decs.get(i);
				
				decal[i] = new DecalThing(this, df, 0, GameScreen.getPlayfield());
				decal[i].setDisableColors(rabbit);
				if (rabbit) {
					decal[i].setColors(Res.CYAN);
				}
				// Each new decal is ticked and angled straight away so it is correct on its first
				// frame. Rabbit decals are fixed to cyan with colour updates turned off, which
				// matches doTick() skipping colour updates in rabbit mode.
				decal[i].tick();
				decal[i].setAngle(getAngle());
				
				shadowDecal[i] = new DecalThing(this, df, 0, GameScreen.getPlayfield().getShadowEngine());
				shadowDecal[i].setDisableColors(rabbit);
				if (rabbit) {
					shadowDecal[i].setColors(Res.CYAN);
				}
				shadowDecal[i].tick();
				shadowDecal[i].setAngle(getAngle());
			}
		}

	}
	
	private void maybeSpawnFriendlySprite() {
		if (isActive()) {
			// The friendly indicator is created once, and only for an active rabbit door.
			if (friendlySprite == null && isRabbit()) {
				friendlySprite = GameScreen.getPlayfield().allocateSprite(this);
				friendlySprite.setLayer(8);
				friendlySprite.setScale(FPMath.fpValue(0.675f));
				friendlySprite.setAppearance(Res.getFriendlyIndicator());
			} 
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#doRemove()
	 */
	protected void doRemove() {
		// The decals and both sprites are released here so none are left on the playfield after
		// the door goes.
		removeDecals();
		if (friendlySprite != null) {
			friendlySprite.deallocate();
			friendlySprite = null;
		}
		if (transferSprite != null) {
			transferSprite.deallocate();
			transferSprite = null;
		}
	}
	
	private void removeDecals() {
		if (decal != null) {
			for (DecalThing element : decal) {
				element.remove();
			}
			// The arrays are set to null so later calls do nothing.
			decal = null;
		}
		if (shadowDecal != null) {
			for (DecalThing element : shadowDecal) {
				element.remove();
			}
			shadowDecal = null;
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#canCollide()
	 */
	public boolean canCollide() {
		// Only a fully open door lets things through. Opening and closing doors still collide.
		return state != State.OPEN;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#onCollision(droid.Entity)
	 */
	public void onCollision(Entity entity) {
		entity.onCollisionWithDoor(this);
	}

	/* (non-Javadoc)
	 * @see droid.Entity#onCollisionWithPlayer(droid.entities.Player)
	 */
	public void onCollisionWithPlayer(Player player) {
		// Door opens right now.
		forceOpen();
	}

	/* (non-Javadoc)
	 * @see droid.Entity#onCollisionWithGidrah(droid.entities.Gidrah)
	 */
	public void onCollisionWithGidrah(Gidrah gidrah) {
		// Rabbit and big gidrahs open doors
		if (gidrah.isRabbit() || gidrah.isBoss()) {
			forceOpen();
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#onCollisionWithBullet(droid.entities.Bullet)
	 */
	public void onCollisionWithBullet(Bullet bullet) {
		
		// Only closed doors stop bullets
		if (state != State.CLOSED) {
			return;
		}
		
		// An exploding or flaming bullet is recorded the first time it hits, so later contacts
		// with the same bullet are ignored. The list is only ever added to.
		if (bullet.isExploding() || bullet.isFlames()) {
			// If this bullet has previously hit the door, abort!
			if (explodingBullets != null && explodingBullets.contains(bullet)) {
				return;
			}
			// Add the bullet to the list so we don't check multiple times
			if (explodingBullets == null) {
				explodingBullets = new ArrayList<Bullet>(8);
			}
			explodingBullets.add(bullet);
		}
		
		// Bounce it!
		if (!bullet.isFlames()) {
			SFX.armouredRicochet(Paradroid.calcGain(getMapX(), getMapY()));
			bullet.bounce(this);
		} else {
			bullet.onHit();
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#isFlameProof()
	 */
	public boolean isFlameProof() {
		return true;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#doTick()
	 */
	protected void doTick() {
		// Update colours
		// Do not update colours in rabbit mode
		if (feature.getColored() != null && !rabbit) {
			GameScreen.getInstance().updateColors(this, feature.getColored());
		}
		if (decal != null) {
			for (DecalThing element : decal) {
				element.tick();
			}
		}
		if (shadowDecal != null) {
			for (DecalThing element : shadowDecal) {
				element.tick();
			}
		}
		// Decals keep animating while the door is inactive. Only the player interaction needs an
		// active door.
		if (!isActive()) {
			return;
		}
		interactWithPlayer();
	}
	
	/**
	 * Implements the interactions with the players: do we open or close, and
	 * show the security indicator while any player is transferring
	 */
	private void interactWithPlayer() {
		// Compute open/closed
		DroidGameState gameState = Paradroid.getGameState();
		Player player1 = gameState.getPlayer(1);
		Player player2 = gameState.getPlayer(2);
		// In one-player games player 2 is ignored, and dead players never hold a door open.
		if (!gameState.isTwoPlayer()) {
			player2 = null;
		}
		if (player1.isDead()) {
			player1 = null;
		}
		if (player2 != null && player2.isDead()) {
			player2 = null;
		}
		
		// A player opens the door only when alive, within 64 units, and hosting a droid whose
		// security is at least the transfer cost. Rabbit doors cost 0 and are never locked, so any
		// living nearby player opens them. Player 1 is checked first, and either player is enough.
		if (player1 != null && getDistanceTo(player1) < DOOR_THRESHOLD && gameState.getHost(1).getFeature().getSecurity() >= getTransferCost() && !isDoorLocked()) {
			open();
		} else if (player2 != null && getDistanceTo(player2) < DOOR_THRESHOLD && gameState.getHost(2).getFeature().getSecurity() >= getTransferCost() && !isDoorLocked()) {
			open();
		} else {
			close();
		}
		
		// The security indicator exists only while some player is transferring, and only for
		// non-rabbit doors with security above 0. It shows the invalid image when the cost is more
		// than the current money.
		if (gameState.isAnyPlayerTransferring()) {
			if (!isRabbit() && feature.getSecurity() > 0) {
				if (transferSprite == null) {
					transferSprite = GameScreen.getPlayfield().getEffectsEngine().allocateSprite(this);
					transferSprite.setLayer(9);
					transferSprite.setScale(FPMath.HALF);
				}
				int clearance = getTransferCost();
				if (clearance > gameState.getMoney()) {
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
	
	private boolean isDoorLocked() {
		return isRabbit() ? false : feature.isDoorLocked();
	}
	
	/**
	 * Used on collision: the open appearance shows at once and the map cell is cleared, but the
	 * state is left OPENING with a full countdown, so the door still collides and counts as solid
	 * until the countdown reaches zero and doOpen() runs.
	 */
	private void forceOpen() {
		// Door opens immediately
		state = State.OPEN;
		setAppearanceForState();
		state = State.OPENING;
		tick = feature.getDuration();
		Paradroid.getGameState().getMap().clearItem(tileX, tileY);
	}
	
	/**
	 * The door opens!
	 */
	private void open() {
		switch (state) {
		case CLOSED:
			state = State.OPENING;
			tick = feature.getDuration();
			setAppearanceForState();
			Paradroid.getGameState().getMap().clearItem(tileX, tileY);
			Game.allocateSound(Res.getDoorOpenedSound(), Paradroid.calcGain(tileX << 5, tileY << 5), 1);
			break;
		case OPENING:
			// An opening door keeps counting down here and in close(), so once started it always
			// finishes opening, even if the player walks away.
			tick--;
			if (tick == 0) {
				doOpen();
			}
			break;
		case OPEN:
			break;
		case CLOSING:
			// A closing door keeps counting down even while a player stands near, so it finishes
			// closing and only then starts opening again.
			tick--;
			if (tick == 0) {
				doClose();
			}
			break;
		default:
			assert false : this + " " + state;
			break;
		}
	}
	
	/**
	 * The door finishes opening
	 */
	private void doOpen() {
		state = State.OPEN;
		setAppearanceForState();		
	}
	
	/**
	 * The door closes!
	 */
	private void close() {
		switch (state) {
		case CLOSED:
			break;
		case OPENING : 
			tick--;
			if (tick == 0) {
				doOpen();
			}
			break;
		case OPEN : 
			state = State.CLOSING;
			// The countdown restarts from the full duration for each opening or closing run,
			// counted in ticks of interactWithPlayer().
			tick = feature.getDuration();
			setAppearanceForState();
			break;
		case CLOSING : 
			tick--;
			if (tick == 0) {
				doClose();
			}
			break;
		default:
			assert false : this + " " + state;
			break;
		}
	}
	
	/**
	 * The door finishes closing
	 */
	private void doClose() {
		state = State.CLOSED;
		setAppearanceForState();
		ClosedDoor.getInstance().toMap(Paradroid.getGameState().getMap(), tileX, tileY, false);
		Game.allocateSound(Res.getDoorClosedSound(), Paradroid.calcGain(tileX << 5, tileY << 5), 1);
	}

	/**
	 * @see droid.Colored#isRabbit()
	 */
	public boolean isRabbit() {
		return rabbit;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#getTransferCost()
	 */
	public int getTransferCost() {
		return isRabbit() ? 0 : feature.getSecurity();
	}
	
	/**
	 * Event that is thrown when our visibility changes
	 */
	protected void onSetVisible() {
		if (decal != null) {
			for (DecalThing element : decal) {
				element.setVisible(isVisible());
			}
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#setAlpha(int)
	 */
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		if (decal != null) {
			for (DecalThing element : decal) {
				element.setAlpha(alpha);
			}
		}
		if (shadowDecal != null) {
			for (DecalThing element : shadowDecal) {
				element.setAlpha(alpha);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see droid.Entity#doUpdate()
	 */
	protected void doUpdate() {
		if (isVisible()) {
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setVisible(true);
					element.update();
				}
			}
			if (shadowDecal != null) {
				for (DecalThing element : shadowDecal) {
					element.setVisible(true);
					element.update();
				}
			}
			if (transferSprite != null) {
				transferSprite.setVisible(true);
				// The indicator sits at the door centre, moved 16 in y by TRANSFER_Y_OFFSET.
				transferSprite.setLocation(getScreenX() + getCentreX() + TRANSFER_X_OFFSET, getScreenY() + getCentreY() + TRANSFER_Y_OFFSET);
			}
			if (friendlySprite != null) {
				friendlySprite.setVisible(true);
				friendlySprite.setLocation(getScreenX() + getCentreX(), getScreenY() + getCentreY());
			}
		} else {
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setVisible(false);
				}
			}
			if (shadowDecal != null) {
				for (DecalThing element : shadowDecal) {
					element.setVisible(false);
				}
			}
			if (transferSprite != null) {
				transferSprite.setVisible(false);
			}
			if (friendlySprite != null) {
				friendlySprite.setVisible(false);
			}
		}
	}

	/* (non-Javadoc)
	 * @see droid.Entity#getRadius()
	 */
	public float getRadius() {
		return 16;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#getWidth()
	 */
	public int getWidth() {
		return 32;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#getHeight()
	 */
	public int getHeight() {
		return 32;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#isSolid()
	 */
	public boolean isSolid() {
		return state != State.OPEN;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#canBeTargeted()
	 */
	public boolean canBeTargeted() {
		return true;
	}

	/* (non-Javadoc)
	 * @see droid.Entity#getHeading()
	 */
	public int getHeading() {
		return -1;
	}

	/**
	 * State of the door
	 */
	private enum State {
		
		/** Closed, no chance of anything going through */
		CLOSED,
		
		/** Opening */
		OPENING,
		
		/** Open */
		OPEN,
		
		/** Closing */
		CLOSING,
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Door[("+tileX+", "+tileY+") "+state+"]";
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#canTransfer()
	 */
	public boolean canTransfer() {
		// A door can be transferred only while not fully open, not already rabbit, with security
		// above 0 and enough money for its cost.
		return canCollide() && !isRabbit() && feature.getSecurity() > 0 && Paradroid.getGameState().getMoney() >= getTransferCost();
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#setBeingTransferred(boolean)
	 */
	public void setBeingTransferred(boolean beingTransferred) {
		this.beingTransferred = beingTransferred;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#setShowLabel(boolean)
	 */
	public void setShowLabel(boolean showLabel) {
	}

	/**
	 * Sets the rabbit flag
	 * @param rabbit
	 */
	public void setRabbit(boolean rabbit) {
		this.rabbit = rabbit;
		// Only the main decals are recoloured here. Shadow decals take the rabbit colours the next
		// time initDecals() rebuilds them. Turning rabbit off does not restore colours.
		if (rabbit) {
			maybeSpawnFriendlySprite();
			if (decal != null) {
				for (DecalThing element : decal) {
					element.setDisableColors(true);
					element.setColors(Res.CYAN);
				}
			}
			setColors(Res.CYAN);
		}
		
		// Any transfer in progress is cancelled whenever the rabbit flag is set.
		beingTransferred = false;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#isBeingTransferred()
	 */
	public boolean isBeingTransferred() {
		return beingTransferred;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#isHarmless()
	 */
	public boolean isHarmless() {
		return true;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#isDisruptorProof()
	 */
	public boolean isDisruptorProof() {
		return true;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#getTransferTime()
	 */
	public int getTransferTime() {
		// For example, security 2 gives 2 * 90 = 180.
		return feature.getSecurity() * TRANSFER_TIME;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#getArmour()
	 */
	public int getArmour() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#isPrimaryObjective()
	 */
	public boolean isPrimaryObjective() {
		return false;
	}

	/* (non-Javadoc)
	 * @see droid.ITargetable#isTargetableByRabbit()
	 */
	public boolean isTargetableByRabbit() {
		return false;
	}
	
	
	
}
