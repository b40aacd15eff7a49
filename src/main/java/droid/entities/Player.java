package droid.entities;

import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;

import droid.Action;
import droid.DroidGameState;
import droid.Entity;
import droid.Explosion;
import droid.GameMap;
import droid.IEntity;
import droid.ITargetable;
import droid.Paradroid;
import droid.Rabbit;
import droid.Res;
import droid.SFX;
import droid.TeleportAction;
import droid.features.GidrahFeature;
import droid.features.Tile;
import droid.powerups.PowerupFeature;
import droid.screens.GameScreen;
import droid.tiles.ColorTile;
import droid.tiles.Mine;
import droid.tiles.Recharge;
import droid.tiles.Teleport;
import droid.tiles.Upgrade;
import droid.util.Facing;
import droid.util.Heading;
import droid.weapons.WeaponFeature;

import java.util.ArrayList;

import net.puppygames.applet.Game;
import net.puppygames.applet.effects.Emitter;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.ReadablePoint;
import org.lwjgl.util.Rectangle;

/**
 * A player (1 or 2), inside a host droid (the game state's host, whose feature gives range, security and weapon).
 * Player 1 moves with the arrow keys or WASD, aims with the mouse (or auto-aims) and shoots with the left button; the
 * right button on a droid, turret or door transfers into it when the money covers its cost. A player whose control (on
 * the options screen) is a controller moves with its stick and shoots with its button the way it last moved.
 */
public class Player extends PixelBasedEntity implements ITargetable {

	private static final long serialVersionUID = 1L;

	/** Margin of the player's box inside its 32x32 footprint */
	private static final int INSET = 8;

	/** Immunity after spawning, transferring or gaining hit points */
	private static final int IMMUNITY = 60;

	/** Ticks between repairs on a recharge tile */
	private static final int RECHARGE_TIME = 10;

	/** Slowest speed, in sixteenths of a pixel a tick */
	private static final int MIN_SPEED = 16;

	/** Start of a test game, in tiles (from the editor's selection) */
	private static Rectangle spawnPoint;

	private final int playerNumber;
	private boolean dead, showLabel, rightWasDown, teleportLock, left;
	/**
	 * heading is -1 until the first move. vx and vy are only this tick's direction.
	 */
	private int heading = -1, vx, vy, sub, immuneTick, rechargeTick, transferTick;
	/** The control: 0 the keys and mouse, else controller control - 1 */
	private int control;
	private WeaponFeature.WeaponInstance weapon;
	private GidrahFeature weaponHost;
	private Recharge recharge;
	private ITargetable transferTarget;
	/** Exploding and flaming bullets in play that have hit the player: they hit only once */
	private final ArrayList<Bullet> hitBy = new ArrayList<Bullet>();

	/** Makes player 1 or 2. */
	public Player(int playerNumber) {
		super(false);
		this.playerNumber = playerNumber;
	}

	/** Sets where a test game starts (tile rectangle), or null. */
	public static void setSpawnPoint(Rectangle r) {
		// A copy, so later changes to the caller's rectangle do not move the spawn.
		spawnPoint = r == null ? null : new Rectangle(r);
	}

	/** @return the droid the player is in */
	private Rabbit host() {
		return Paradroid.getGameState().getHost(playerNumber);
	}

	/** @return the host's feature */
	private GidrahFeature hostFeature() {
		Rabbit h = host();
		return h == null ? Res.getDefaultGidrah() : h.getFeature();
	}

	@Override
	protected void doSpawn() {
		if (DroidGameState.isTest() && spawnPoint != null) {
			// Uses the middle tile of the selection. For example, the rectangle (10, 4, 3, 2)
			// gives tile (11, 5), which is pixel (352, 160).
			setLocation((spawnPoint.getX() + spawnPoint.getWidth() / 2) * 32, (spawnPoint.getY() + spawnPoint.getHeight() / 2) * 32);
		}
		// No host yet: the default droid is made at the player's spot and becomes both a rabbit
		// and the host.
		if (host() == null) {
			// Start in the default droid: a rabbit the player is in, not a fresh take-over
			Gidrah g = new Gidrah(Res.getDefaultGidrah(), false);
			g.setLocation(getMapX(), getMapY());
			g.setRabbit(playerNumber, Paradroid.getGameState().getLevelColors());
			g.setHost(playerNumber, Paradroid.getGameState().getLevelColors());
		}
		// As on the options screen: p1control is 0 (keys and mouse) unless set, p2control 1; keys where it names no controller
		int c = Game.getRoamingPreferences().getInt("p" + playerNumber + "control", playerNumber - 1);
		// A control above the controller count falls back to the keys and mouse. control - 1 is
		// the controller index, so with 2 controllers, controls 1 and 2 use indexes 0 and 1.
		control = c <= Game.getControllerCount() ? c : 0;
		immuneTick = IMMUNITY;
		setLayer(5);
		updateLook();
	}

	@Override
	protected void doRemove() {
		cancelTransfer();
		if (weapon != null) {
			weapon.remove();
			weapon = null;
		}
	}

	/** Sets the scale and animation from the host. */
	private void updateLook() {
		float f = hostFeature().getScale();
		// Scale 1 gives half size. Other scales give 0.5 * f, so 1.5 gives 0.75 in fixed point.
		setScale(f == 1 ? FPMath.HALF : FPMath.fpValue(0.5 * f));
		Animation a = vx != 0 || vy != 0 ? getMoveAnimation() : getStillAnimation();
		if (a != null && a != getAnimation()) {
			setAnimation(a);
		}
		// Uses the player's own left flag, set in move(), not the committed-move flag.
		setMirrored(isMovingLeft());
	}

	@Override
	protected void doTick() {
		// Cleared every tick, so updateLook() shows the still animation unless move() ran this
		// tick.
		vx = vy = 0;
		if (dead) {
			return;
		}
		if (immuneTick > 0) {
			immuneTick --;
		}
		// weaponHost starts null, so the first tick makes the weapon. After that, the weapon is
		// replaced whenever the host's feature changes, compared by identity.
		if (hostFeature() != weaponHost) {
			weaponHost = hostFeature();
			if (weapon != null) {
				weapon.remove();
			}
			weapon = weaponHost.getWeapon() == null ? null : weaponHost.getWeapon().spawn(this);
		}
		if (weapon != null) {
			weapon.tick();
		}
		tickRecharge();
		// The lock stays until the player is off every teleport tile. This keeps a teleport at the
		// destination from sending the player straight on.
		if (teleportLock && !onTeleport()) {
			teleportLock = false;
		}
		// While a transfer runs, the player neither moves nor shoots.
		if (transferTarget != null) {
			tickTransfer();
		} else if (control > 0) {
			controllerControl(control - 1);
		} else if (playerNumber == 1 && Keyboard.isCreated() && Mouse.isCreated()) {
			control();
		}
		updateLook();
	}

	/** Keyboard movement, mouse aim, shooting and starting transfers. */
	private void control() {
		int dx = 0, dy = 0;
		if (Keyboard.isKeyDown(Keyboard.KEY_LEFT) || Keyboard.isKeyDown(Keyboard.KEY_A)) {
			dx --;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT) || Keyboard.isKeyDown(Keyboard.KEY_D)) {
			dx ++;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_UP) || Keyboard.isKeyDown(Keyboard.KEY_W)) {
			dy ++;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_DOWN) || Keyboard.isKeyDown(Keyboard.KEY_S)) {
			dy --;
		}
		move(dx, dy);

		// Mouse position in map pixels: the view is centred on the sprite offset's negation
		int mx = mouseMapX(), my = mouseMapY();
		if (Mouse.isButtonDown(0) && weapon != null) {
			shoot(mx, my);
		}
		boolean right = Mouse.isButtonDown(1);
		// Triggers on the press, so holding the button starts one transfer, not one a tick.
		if (right && !rightWasDown) {
			startTransfer(mx, my);
		}
		rightWasDown = right;
	}

	/** Stick movement, and shooting with the button the way the player last moved (right at first). */
	private void controllerControl(int index) {
		float x = Game.getControllerX(index), y = Game.getControllerY(index);
		// Dead zone of 0.5 on each axis. Stick y runs opposite to map y here: y above 0.5 moves by
		// -1.
		move(x > 0.5f ? 1 : x < -0.5f ? -1 : 0, y > 0.5f ? -1 : y < -0.5f ? 1 : 0);
		if (Game.isControllerButtonDown(index) && weapon != null) {
			// A heading of -1, before any move, is used as heading 0.
			int h = Math.max(0, heading);
			shoot(getMapX() + getCentreX() + Heading.DX[h] * 32, getMapY() + getCentreY() + Heading.DY[h] * 32);
		}
	}

	/** Fires at the auto-aim target when auto-aim is on and one is in sight, else at the map point. */
	void shoot(int x, int y) {
		ITargetable t = Paradroid.isAutoAimEnabled() ? findAutoAimTarget() : null;
		if (t != null) {
			weapon.fire(t.getMapX() + t.getCentreX(), t.getMapY() + t.getCentreY());
		} else {
			weapon.fire(x, y);
		}
	}

	/** @return the mouse x in map pixels */
	private int mouseMapX() {
		// r runs from -0.5 to 0.5 across the window. For example, mouse x 960 of 1920 gives 0, the
		// view centre. The max keeps a zero width from dividing by zero.
		float r = Mouse.getX() / (float) Math.max(1, Game.getPhysicalWidth()) - 0.5f;
		return (int) (-GameScreen.getSpriteOffset().getX() + r * GameScreen.getPlayfield().getWidth());
	}

	/** @return the mouse y in map pixels */
	private int mouseMapY() {
		float r = Mouse.getY() / (float) Math.max(1, Game.getPhysicalHeight()) - 0.5f;
		return (int) (-GameScreen.getSpriteOffset().getY() + r * GameScreen.getPlayfield().getHeight());
	}

	/** Moves by this tick's speed in the direction, sliding along walls. */
	void move(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			// Standing still drops the carried fraction, so the next move starts fresh.
			sub = 0;
			return;
		}
		heading = Heading.calcHeading(dx, dy, heading);
		vx = dx;
		vy = dy;
		sub += getMoveSpeed();
		// Each 16 speed units is one pixel step. x and y are tried separately, so a blocked axis
		// does not stop the other, which lets the player slide along walls. The facings passed are
		// 0 for +x, 1 for +y, 2 for -x and 3 for -y.
		for (; sub >= 16; sub -= 16) {
			if (dx != 0 && canMoveTo(getMapX() + dx, getMapY(), dx > 0 ? 0 : 2)) {
				setLocation(getMapX() + dx, getMapY());
			}
			if (dy != 0 && canMoveTo(getMapX(), getMapY() + dy, dy > 0 ? 1 : 3)) {
				setLocation(getMapX(), getMapY() + dy);
			}
		}
		if (dx != 0) {
			left = dx < 0;
		}
	}

	/** @return the nearest enemy in range the player can see, or null */
	private ITargetable findAutoAimTarget() {
		TargetFinder.Filter f = t -> t.isTargetableByRabbit() && !t.isRabbit() && !t.isHarmless() && canSee(t);
		ArrayList<ITargetable> l = AIM_FINDER.getTargets(getMapX() + getCentreX(), getMapY() + getCentreY(), getArea(), hostFeature().getMaxRange(), f);
		// Takes the first entry of the finder's list.
		return l.isEmpty() ? null : l.get(0);
	}

	private static final TargetFinder AIM_FINDER = new TargetFinder(64);

	/** Starts transferring into the droid, turret or door under the mouse, if allowed. */
	void startTransfer(int mx, int my) {
		for (Entity e : new ArrayList<Entity>(Paradroid.getGameState().getEntities())) {
			// A click counts within the entity's radius plus 8 pixels.
			if (e instanceof ITargetable && e != this && e.isActive() && e.getDistanceTo(mx, my) <= e.getRadius() + 8) {
				ITargetable t = (ITargetable) e;
				if (t.canTransfer() && !t.isRabbit() && Paradroid.getGameState().getMoney() >= t.getTransferCost()
						&& getDistanceTo(e) <= hostFeature().getMaxRange() && canSee(e)) {
					transferTarget = t;
					transferTick = 0;
					t.setBeingTransferred(true);
					return;
				}
			}
		}
	}

	/** Continues a transfer: done after the target's transfer time, dropped if the target goes or the button is let go. */
	private void tickTransfer() {
		Entity e = (Entity) transferTarget;
		// && binds tighter than ||. So letting go of the button cancels only for player 1 with a
		// mouse. Anyone else loses the transfer only when the target goes or moves out of range.
		if (!e.isActive() || playerNumber == 1 && Mouse.isCreated() && !Mouse.isButtonDown(1) || getDistanceTo(e) > hostFeature().getMaxRange()) {
			cancelTransfer();
			return;
		}
		// A transfer time of 0 or 1 completes on the first tick.
		if (++ transferTick < transferTarget.getTransferTime()) {
			return;
		}
		transferTarget = null;
		if (e instanceof Gidrah) {
			Gidrah g = (Gidrah) e;
			Rabbit old = host();
			// The old tile is read before moving into the new host, so the old droid respawns
			// where the player was.
			int tx = getTileX(), ty = getTileY();
			g.setBeingTransferred(false);
			g.setHost(playerNumber, Paradroid.getGameState().getLevelColors());
			setLocation(g.getMapX(), g.getMapY());
			if (old != null && old != host()) {
				old.setPlayerNumber(-1);
				// The default droid is removed rather than respawned.
				if (old.getFeature() == Res.getDefaultGidrah()) {
					Paradroid.getGameState().removeRabbit(old);
				} else {
					old.respawn(tx, ty);
				}
			}
		} else if (e instanceof Turret) {
			((Turret) e).setRabbit(true);
		} else if (e instanceof Door) {
			((Door) e).setRabbit(true);
		}
		immuneTick = IMMUNITY;
	}

	/** Drops a transfer under way. */
	private void cancelTransfer() {
		if (transferTarget != null) {
			transferTarget.setBeingTransferred(false);
			transferTarget = null;
		}
	}

	/** Repairs the host while on a charged recharge tile; a full host uses the charge up. */
	private void tickRecharge() {
		Rabbit h = host();
		// Repairs every RECHARGE_TIME (10) ticks while on the tile. Stepping on resets the count.
		if (recharge == null || h == null || ++ rechargeTick < RECHARGE_TIME) {
			return;
		}
		rechargeTick = 0;
		if (h.getHitPoints() < h.getAttenuatedMaxHitPoints()) {
			h.addHitPoints(recharge.getCharge());
			h.getPowerupStats().recharge(1);
		} else if (recharge.getDischarge() != null) {
			Paradroid.getGameState().getMap().setTile(getTileX(), getTileY(), recharge.getLayer(), recharge.getDischarge());
			recharge = null;
		}
	}

	/** @return true if the player's tile holds a teleport */
	private boolean onTeleport() {
		GameMap map = Paradroid.getGameState().getMap();
		for (int z = 0; z < GameMap.LAYERS; z ++) {
			Tile t = map.getTile(getTileX(), getTileY(), z);
			if (t != null && t.isTeleport()) {
				return true;
			}
		}
		return false;
	}

	/** Takes damage through the host's armour; the player dies when the host has no hit points left. */
	private boolean damage(int amount, int ap) {
		Rabbit h = host();
		// Returning true means the hit landed, so a bullet is spent instead of bouncing. That
		// happens when dead, immune or without a host.
		if (dead || immuneTick > 0 || h == null) {
			return true;
		}
		// Armour less piercing, never below 0, is taken off the damage. For example, 10 damage
		// against armour 6 and piercing 2 hurts 6. 3 damage against armour 6 and piercing 0 hurts
		// 0, so it returns false and the bullet bounces.
		int hurt = Math.max(0, amount - Math.max(0, h.getArmour() - ap));
		if (hurt == 0) {
			return false;
		}
		h.addHitPoints(-hurt);
		h.getPowerupStats().decBattery();
		SFX.enemyDamaged(Paradroid.calcLoudGain(getMapX(), getMapY()));
		if (h.getHitPoints() <= 0) {
			die();
		}
		return true;
	}

	/** The host is destroyed and the player with it (it leaves play but stays the game state's player). */
	private void die() {
		dead = true;
		cancelTransfer();
		Emitter e = hostFeature().getDeathEmitter().spawn(GameScreen.getPlayfield());
		e.setOffset(GameScreen.getSpriteOffset());
		e.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
		// host() is not null here: die() is reached only from damage() after its null check.
		Paradroid.getGameState().onRabbitKilled(host().getGidrah());
		remove();
	}

	@Override
	public void onCollision(Entity other) {
		other.onCollisionWithPlayer(this);
	}

	@Override
	public void onCollisionWithBullet(Bullet bullet) {
		Object s = bullet.getSource();
		// Pass through the player: its own bullets, bullets not dangerous to it, bullets from
		// friendly droids unless exploding, and bullets from friendly turrets.
		if (dead || s == this || !bullet.isDangerousToPlayer(this) || s instanceof Gidrah && ((Gidrah) s).isRabbit() && !bullet.isExploding()
				|| s instanceof Turret && ((Turret) s).isRabbit()) {
			return;
		}
		// Spent bullets are pruned first, so the list holds only bullets still in play.
		hitBy.removeIf(b -> !b.isActive());
		if (bullet.isExploding() || bullet.isFlames()) {
			if (hitBy.contains(bullet)) {
				return;
			}
			hitBy.add(bullet);
		}
		// Flames always count as a hit and deal 1 more at armour piercing 10.
		if (damage(bullet.getDamage(), bullet.getArmourPiercing()) || bullet.isFlames()) {
			if (bullet.isFlames()) {
				damage(1, 10);
			}
			bullet.onHit();
		} else {
			SFX.armouredRicochet(Paradroid.calcGain(getMapX(), getMapY()));
			bullet.bounce(this);
		}
	}

	@Override
	public void explosionDamage(Explosion explosion) {
		damage(explosion.getDamage(), 8);
	}

	@Override
	public void laserDamage(int amount, IEntity source) {
		if (!isLaserProof()) {
			damage(amount, 0);
		}
	}


	@Override
	public void onSteppedOnMine(Mine mine) {
		if (!mine.isDangerousToPlayer() || dead) {
			return;
		}
		// The mine is erased before the damage, so it can go off only once.
		eraseCurrentItem(mine);
		damage(Mine.DAMAGE, 8);
		Emitter e = Res.getCrateExplosionEmitter().spawn(GameScreen.getPlayfield());
		e.setOffset(GameScreen.getSpriteOffset());
		e.setLocation(getMapX() + getCentreX(), getMapY() + getCentreY());
		GameScreen.shake(8);
	}

	@Override
	public void onSteppedOnRecharge(Recharge recharge) {
		this.recharge = recharge;
		rechargeTick = 0;
	}

	@Override
	public void onSteppedOffRecharge(Recharge recharge) {
		this.recharge = null;
	}

	@Override
	public void onSteppedOnUpgrade(Upgrade upgrade) {
		PowerupFeature p = PowerupFeature.getPowerup();
		if (p != null && host() != null) {
			eraseCurrentItem(upgrade);
			p.apply(host());
		}
	}

	@Override
	public void onSteppedOnColor(ColorTile tile) {
		Paradroid.getGameState().setLevelColors(tile.getColors());
	}

	@Override
	public void onSteppedOnTeleport(Teleport teleport) {
		if (teleportLock) {
			return;
		}
		GameMap map = Paradroid.getGameState().getMap();
		Action a = map.getAction(getTileX(), getTileY());
		ReadablePoint d = a instanceof TeleportAction ? ((TeleportAction) a).getDestination() : null;
		if (d == null) {
			return;
		}
		// Set before moving, so landing on a teleport tile does not send the player on again.
		teleportLock = true;
		setLocation(d.getX() * 32, d.getY() * 32);
		for (int z = 0; z < GameMap.LAYERS; z ++) {
			Tile t = map.getTile(d.getX(), d.getY(), z);
			if (t != null) {
				t.onTeleportedOn(this);
			}
		}
	}

	@Override
	protected void onTileChanged(int tileX, int tileY) {
		// Tell the tiles around (e.g. teleports that come when called)
		GameMap map = Paradroid.getGameState().getMap();
		for (int f = 0; f < 4; f ++) {
			int x = tileX + Facing.DX[f], y = tileY + Facing.DY[f];
			for (int z = 0; z < GameMap.LAYERS; z ++) {
				Tile t = map.getTile(x, y, z);
				if (t != null) {
					t.onPlayerAdjacent(x, y);
				}
			}
		}
	}

	@Override
	protected void doUpdate() {
	}

	@Override
	public boolean isMovingLeft() {
		return left;
	}

	@Override
	protected int getInset() {
		return INSET;
	}

	@Override
	public int getMoveSpeed() {
		Rabbit h = host();
		// Never below MIN_SPEED, which is 1 pixel a tick, even without a host.
		return Math.max(MIN_SPEED, h == null ? 0 : h.getGidrah().getMoveSpeed());
	}

	@Override
	public Animation getMoveAnimation() {
		return hostFeature().getPlayerMoveAnimation(playerNumber);
	}

	@Override
	public Animation getStillAnimation() {
		return hostFeature().getPlayerStillAnimation(playerNumber);
	}

	@Override
	public float getRadius() {
		return hostFeature().getRadius();
	}

	@Override
	public int getHeading() {
		return heading;
	}


	@Override
	public boolean canCollide() {
		return !dead;
	}

	@Override
	public boolean isSolid() {
		return !dead;
	}

	@Override
	public boolean canBeTargeted() {
		return !dead;
	}

	@Override
	public boolean isBouncyBullets() {
		return host() != null && host().isBouncyBullets();
	}

	@Override
	public boolean isSlurpyBullets() {
		return host() != null && host().isSlurpyBullets();
	}

	@Override
	public int getExtraDamage() {
		return host() == null ? 0 : host().getExtraDamage();
	}

	/** @return the player number, 1 or 2 */
	public int getPlayerNumber() {
		return playerNumber;
	}

	/** @return true once the host is destroyed */
	public boolean isDead() {
		return dead;
	}

	/** @return false: no psycho mode */
	public boolean isPsychotic() {
		return false;
	}

	/** @return true while immune to damage */
	public boolean isInvulnerable() {
		return immuneTick > 0;
	}

	/** @return true while transferring into something */
	public boolean isTransferring() {
		return transferTarget != null;
	}

	/** @return true if the host's label shows */
	public boolean isShowingLabel() {
		return showLabel;
	}

	/** The host gained hit points: brief immunity. */
	public void gainedShieldImmunity() {
		// max keeps a longer immunity already running, such as the one after spawning.
		immuneTick = Math.max(immuneTick, IMMUNITY);
	}

	/** The host lost hit points: immunity ends. */
	public void lostShieldImmunity() {
		immuneTick = 0;
	}

	/** @return the player's weapon, or null */
	public WeaponFeature.WeaponInstance getWeapon() {
		return weapon;
	}

	/** @return the map x the view follows */
	public int getZoomCurrentX() {
		return getMapX();
	}

	/** @return the map y the view follows */
	public int getZoomCurrentY() {
		return getMapY();
	}

	/** @return the view offset: minus the map x of the view centre */
	public int getXScreenOffset() {
		return -(getMapX() + getCentreX());
	}

	/** @return the view offset: minus the map y of the view centre */
	public int getYScreenOffset() {
		return -(getMapY() + getCentreY());
	}

	@Override
	public boolean isRabbit() {
		return false;
	}

	@Override
	public int getTransferCost() {
		return 0;
	}

	@Override
	public int getTransferTime() {
		return 0;
	}

	@Override
	public void setShowLabel(boolean on) {
		showLabel = on;
	}

	@Override
	public boolean canTransfer() {
		return false;
	}

	@Override
	public void setBeingTransferred(boolean transferred) {
	}

	@Override
	public boolean isBeingTransferred() {
		return false;
	}

	@Override
	public int getArmour() {
		return host() == null ? 0 : host().getArmour();
	}

	@Override
	public boolean isHarmless() {
		return dead || !isActive();
	}

	@Override
	public boolean isDisruptorProof() {
		return host() != null && host().isDisruptorProof();
	}

	@Override
	public boolean isLaserProof() {
		return host() != null && host().isLaserProof();
	}

	@Override
	public boolean isFlameProof() {
		return host() != null && host().isFlameProof();
	}

	@Override
	public boolean isPrimaryObjective() {
		return false;
	}

	@Override
	public boolean isTargetableByRabbit() {
		return false;
	}
}
