package droid;

import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Appearance;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;

import droid.entities.Bullet;
import droid.entities.Door;
import droid.entities.Gidrah;
import droid.entities.Player;
import droid.entities.Turret;
import droid.features.Tile;
import droid.screens.GameScreen;
import droid.tiles.ColorTile;
import droid.tiles.Exclude;
import droid.tiles.Exit;
import droid.tiles.FloorTile;
import droid.tiles.Mine;
import droid.tiles.Obstacle;
import droid.tiles.Recharge;
import droid.tiles.SpaceTile;
import droid.tiles.Summon;
import droid.tiles.Teleport;
import droid.tiles.Upgrade;

import java.io.Serializable;

import net.puppygames.applet.Screen;

import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;

/**
 * Something on the map: spawned on a screen, ticked and updated each frame through the game state's entity list,
 * drawn with a sprite at its map position (pixels, y up) plus the view offset. It steps on and off tiles; the game state
 * collides the entities (onCollision both ways when their radii overlap).
 */
public abstract class Entity implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/** Steps of the line of sight test, in pixels */
	private static final int SIGHT_STEP = 8;

	private boolean active, dormant, visible = true, flash, mirrored;
	private int mapX, mapY, offsetX, offsetY, screenX, screenY;
	private int layer, scale = FPMath.fpValue(1f), angle, alpha = 255;
	private Animation animation;
	private Appearance appearance;
	private ReadableColor colors = ReadableColor.WHITE;

	/** The tile stepped on last, or Integer.MIN_VALUE */
	private int stepX = Integer.MIN_VALUE, stepY;

	/**
	 * Not serialized. After a restore these are null, and the null checks skip them until
	 * something allocates them again.
	 */
	private transient Sprite sprite, shadowedSprite;

	/** Makes an awake entity. */
	protected Entity() {
	}

	/** Makes an entity, maybe dormant. */
	protected Entity(boolean dormant) {
		this.dormant = dormant;
	}

	/** Starts the entity on the screen and adds it to the game state's entities. Does nothing if already active. */
	public void spawn(Screen screen) {
		if (active) {
			return;
		}
		active = true;
		// Reset so the first tick after spawning fires onSteppedOn for the start tile, with no
		// onSteppedOff before it.
		stepX = Integer.MIN_VALUE;
		sprite = screen.allocateSprite(this);
		if (appearance != null) {
			sprite.setAppearance(appearance);
		}
		// Registered before doSpawn(). The screen position is computed after it, because doSpawn()
		// may move the entity.
		Paradroid.getGameState().addEntity(this);
		doSpawn();
		calculateScreenPosition();
		applySprite(sprite);
	}

	/** Ends the entity; repeated calls do nothing. */
	public void remove() {
		if (!active) {
			return;
		}
		// Cleared before doRemove(), so a remove() called again from the hook returns at once.
		active = false;
		doRemove();
		if (sprite != null) {
			sprite.deallocate();
			sprite = null;
		}
		if (shadowedSprite != null) {
			shadowedSprite.deallocate();
			shadowedSprite = null;
		}
	}

	/** One game tick: doTick(), then the tile stepping callbacks. */
	public void tick() {
		if (!active) {
			return;
		}
		doTick();
		// doTick() may have removed the entity; a removed entity triggers no tile callbacks.
		if (active) {
			checkTiles();
		}
	}

	/** One frame update: screen position, area visibility, doUpdate(), then the sprites. */
	public void update() {
		if (!active) {
			return;
		}
		calculateScreenPosition();
		if (hideIfInDifferentArea()) {
			setVisible(isInPlayersArea());
		}
		doUpdate();
		if (sprite != null) {
			applySprite(sprite);
		}
		if (shadowedSprite != null) {
			applySprite(shadowedSprite);
		}
	}

	/** @return true if a player is in this entity's area */
	private boolean isInPlayersArea() {
		// Dead players count too; only their area is compared.
		DroidGameState gs = Paradroid.getGameState();
		int area = getArea();
		for (int i = 1; i <= 2; i ++) {
			Player p = gs.getPlayer(i);
			if (p != null && p.getArea() == area) {
				return true;
			}
		}
		return false;
	}

	/** Copies the entity's look to a sprite. */
	private void applySprite(Sprite s) {
		s.setLocation(screenX + offsetX, screenY + offsetY);
		s.setLayer(layer);
		// A negative x scale mirrors the sprite horizontally.
		s.setScale(mirrored ? -scale : scale, scale);
		s.setAngle(angle);
		s.setAlpha(alpha);
		// While flashing, the colours are overridden with white.
		s.setColors(flash ? ReadableColor.WHITE : colors);
		s.setVisible(visible);
	}

	/** Calls the tiles' step callbacks when the entity's tile changes. */
	private void checkTiles() {
		int tx = getTileX(), ty = getTileY();
		if (tx == stepX && ty == stepY) {
			return;
		}
		GameMap map = Paradroid.getGameState().getMap();
		// On the first step there is no previous tile to step off.
		if (stepX != Integer.MIN_VALUE) {
			for (int z = 0; z < GameMap.LAYERS; z ++) {
				Tile t = map.getTile(stepX, stepY, z);
				if (t != null) {
					t.onSteppedOff(this, stepX, stepY);
				}
			}
		}
		// Recorded before the on callbacks, so a callback that moves the entity, such as a
		// teleport, shows up as a new step next tick.
		stepX = tx;
		stepY = ty;
		// A tile callback, such as a mine, can remove the entity; later layers are then skipped.
		// onTileChanged still runs.
		for (int z = 0; z < GameMap.LAYERS && active; z ++) {
			Tile t = map.getTile(tx, ty, z);
			if (t != null) {
				t.onSteppedOn(this, getHeading());
			}
		}
		onTileChanged(tx, ty);
	}

	/** Called after the entity entered a new tile and the tiles were told. */
	protected void onTileChanged(int tileX, int tileY) {
	}

	/** Hook: the entity starts (it is already active). */
	protected abstract void doSpawn();

	/** Hook: rebuild transient state after a restore. */
	protected void doRespawn() {
	}

	/** Hook: the entity ends. */
	protected abstract void doRemove();

	/** Hook: one game tick. */
	protected abstract void doTick();

	/** Hook: one frame update. */
	protected abstract void doUpdate();

	/** Hook: visibility changed. */
	protected void onSetVisible() {
	}

	/** Hook: the entity woke from dormancy. */
	protected void onAwakened() {
	}

	/** Works out the screen position from the map position and the view offset. */
	protected void calculateScreenPosition() {
		ReadablePoint o = GameScreen.getSpriteOffset();
		screenX = mapX + o.getX();
		screenY = mapY + o.getY();
	}

	/** @return true to hide the entity while no player is in its area */
	protected boolean hideIfInDifferentArea() {
		return false;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/** @return true if dormant */
	public boolean isDormant() {
		return dormant;
	}

	/** Wakes a dormant entity (does nothing otherwise). */
	public void awaken() {
		if (dormant) {
			dormant = false;
			onAwakened();
		}
	}

	@Override
	public int getMapX() {
		return mapX;
	}

	@Override
	public int getMapY() {
		return mapY;
	}

	/** Moves the entity to map pixels. */
	public void setLocation(int x, int y) {
		mapX = x;
		mapY = y;
	}

	/** Sets the sprite's offset from the entity's position. */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	@Override
	public int getTileX() {
		// floorDiv rounds negatives down, so a centre at pixel -1 is tile -1, not 0. The tile is
		// taken from the centre, not the corner.
		return Math.floorDiv(mapX + getCentreX(), MapRenderer.TILE_SIZE);
	}

	@Override
	public int getTileY() {
		return Math.floorDiv(mapY + getCentreY(), MapRenderer.TILE_SIZE);
	}

	@Override
	public int getScreenX() {
		return screenX;
	}

	@Override
	public int getScreenY() {
		return screenY;
	}

	@Override
	public int getCentreX() {
		return getWidth() / 2;
	}

	@Override
	public int getCentreY() {
		return getHeight() / 2;
	}

	@Override
	public int getWidth() {
		return MapRenderer.TILE_SIZE;
	}

	@Override
	public int getHeight() {
		return MapRenderer.TILE_SIZE;
	}

	@Override
	public int getArea() {
		return Paradroid.getGameState().getMap().getArea(getTileX(), getTileY());
	}

	/** @return the collision radius in pixels */
	public abstract float getRadius();

	/** @return the distance between the centres, in pixels */
	public float getDistanceTo(IEntity e) {
		return getDistanceTo(e.getMapX() + e.getCentreX(), e.getMapY() + e.getCentreY());
	}

	/** @return the distance from the centre to the map point, in pixels */
	public float getDistanceTo(int x, int y) {
		float dx = x - mapX - getCentreX(), dy = y - mapY - getCentreY();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean canSee(IEntity e) {
		return canSee(e, false);
	}

	/** @return true if nothing on the map blocks the line to the entity's centre (false for null) */
	public boolean canSee(IEntity e, boolean accurate) {
		// The accurate flag has no effect here.
		return e != null && canSee(e.getMapX() + e.getCentreX(), e.getMapY() + e.getCentreY());
	}

	@Override
	public boolean canSee(int x, int y) {
		GameMap map = Paradroid.getGameState().getMap();
		int sx = mapX + getCentreX(), sy = mapY + getCentreY();
		int startX = Math.floorDiv(sx, MapRenderer.TILE_SIZE), startY = Math.floorDiv(sy, MapRenderer.TILE_SIZE);
		int endX = Math.floorDiv(x, MapRenderer.TILE_SIZE), endY = Math.floorDiv(y, MapRenderer.TILE_SIZE);
		// One sample every 8 pixels along the longer axis. At 40 pixels apart that is 5 steps,
		// sampled at 8, 16, 24 and 32. Under 16 pixels there are no samples, so sight is always
		// clear.
		int steps = (int) (Math.max(Math.abs(x - sx), Math.abs(y - sy)) / SIGHT_STEP);
		for (int i = 1; i < steps; i ++) {
			int tx = Math.floorDiv(sx + (x - sx) * i / steps, MapRenderer.TILE_SIZE), ty = Math.floorDiv(sy + (y - sy) * i / steps, MapRenderer.TILE_SIZE);
			// The start and end tiles are skipped so the looker's own tile and the target's tile
			// never block.
			if (tx == startX && ty == startY || tx == endX && ty == endY) {
				continue;
			}
			for (int z = 0; z < GameMap.LAYERS; z ++) {
				Tile t = map.getTile(tx, ty, z);
				// Every layer must let bullets through; a null tile on any layer blocks sight.
				if (t == null || !t.isBulletThrough()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int getVX() {
		return 0;
	}

	@Override
	public int getVY() {
		return 0;
	}

	/** Runs an animation on the sprite. */
	public void setAnimation(Animation animation) {
		this.animation = animation;
		// An animation is also the appearance. setAppearance() with an image clears the animation.
		this.appearance = animation;
		// With no sprite yet it is only stored; spawn() applies the appearance later.
		if (sprite != null && animation != null) {
			sprite.setAnimation(animation);
		}
	}

	/** @return the animation last set */
	public Animation getAnimation() {
		return animation;
	}

	/** Sets the sprite's appearance (an image or an animation). */
	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
		this.animation = appearance instanceof Animation ? (Animation) appearance : null;
		if (sprite != null && appearance != null) {
			sprite.setAppearance(appearance);
		}
	}

	/** @return a second sprite for the entity in the playfield's shadow engine */
	public Sprite getShadowedSprite() {
		if (shadowedSprite == null) {
			// Allocated on first call in the shadow engine and freed by remove().
			shadowedSprite = GameScreen.getPlayfield().getShadowEngine().allocateSprite(this);
			applySprite(shadowedSprite);
		}
		return shadowedSprite;
	}


	public void setLayer(int layer) {
		this.layer = layer;
	}

	/** Sets the scale, 16.16 fixed point. */
	public void setScale(int scale) {
		// fpValue(1f), the default, is 1.0. In 16.16 that is 65536, so 131072 doubles the size.
		this.scale = scale;
	}

	/** Sets the angle (65536 a turn). */
	public void setAngle(int angle) {
		// A quarter turn is 16384.
		this.angle = angle;
	}

	public int getAngle() {
		return angle;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
	}

	@Override
	public boolean isFlashing() {
		return flash;
	}

	/** Shows or hides the entity; onSetVisible() runs on a change. */
	public void setVisible(boolean visible) {
		// onSetVisible() runs only on a real change.
		if (this.visible != visible) {
			this.visible = visible;
			if (sprite != null) {
				sprite.setVisible(visible);
			}
			onSetVisible();
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/** Sets the alpha, 0..255. */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** Sets the sprite colour. */
	public void setColors(ReadableColor colors) {
		this.colors = colors;
	}

	/** @return true if it takes part in collisions */
	public abstract boolean canCollide();

	@Override
	public boolean isSolid() {
		return false;
	}

	/** @return true if it can be targeted */
	public abstract boolean canBeTargeted();

	/** Collided with another entity: double-dispatches to other.onCollisionWithXxx(this). */
	public abstract void onCollision(Entity other);

	public void onCollisionWithGidrah(Gidrah gidrah) {
	}

	public void onCollisionWithBullet(Bullet bullet) {
	}

	public void onCollisionWithTurret(Turret turret) {
	}

	public void onCollisionWithDoor(Door door) {
	}

	public void onCollisionWithPlayer(Player player) {
	}

	/** Hit by an explosion. */
	public void explosionDamage(Explosion explosion) {
	}

	/** Hit by a disruptor. */
	public void disruptorDamage(int amount, IEntity source) {
	}

	/** Hit by a laser. */
	public void laserDamage(int amount, IEntity source) {
	}

	public boolean isLaserProof() {
		return false;
	}

	public boolean isFlameProof() {
		return false;
	}

	public int getExtraDamage() {
		return 0;
	}

	public boolean isBouncyBullets() {
		return false;
	}

	public boolean isSlurpyBullets() {
		return false;
	}

	public int getExtraBattery() {
		return 0;
	}

	public int getExtraRecharge() {
		return 0;
	}

	public boolean canStepOnExclude(Exclude exclude, int heading) {
		return true;
	}

	public boolean canStepOnMine(Mine mine) {
		return true;
	}

	public boolean canStepOnObstacle(Obstacle obstacle, int heading) {
		return false;
	}

	public boolean canStepOnSpace(SpaceTile space) {
		return false;
	}

	public boolean canStepOnTeleport(Teleport teleport) {
		return true;
	}

	public void onSteppedOnColor(ColorTile tile) {
	}

	public void onSteppedOnExit(Exit exit) {
	}

	public void onSteppedOnFloor(FloorTile floor) {
	}

	public void onSteppedOnMine(Mine mine) {
	}

	public void onSteppedOnRecharge(Recharge recharge) {
	}

	public void onSteppedOffRecharge(Recharge recharge) {
	}

	public void onSteppedOnSpace(SpaceTile space) {
	}

	public void onSteppedOnSummon(Summon summon) {
	}

	public void onSteppedOffSummon(Summon summon) {
	}

	public void onSteppedOnTeleport(Teleport teleport) {
	}

	public void onSteppedOffTeleport(Teleport teleport) {
	}

	public void onSteppedOnUpgrade(Upgrade upgrade) {
	}

	/** Clears the item layers of the tile the entity stands on (e.g. a mine it set off). */
	public void eraseCurrentItem(Tile item) {
		// The item argument is not used; the item layers at the entity's current tile are cleared.
		Paradroid.getGameState().getMap().clearItem(getTileX(), getTileY());
	}
}
