package droid.entities;

import com.shavenpuppy.jglib.sprites.Animation;

import droid.Entity;
import droid.GameMap;
import droid.IPixelBasedEntity;
import droid.Paradroid;
import droid.features.Tile;
import droid.util.Facing;

import org.lwjgl.util.Rectangle;

/**
 * An entity that moves a pixel at a time over the map, kept off tiles it cannot step on. A committed move
 * (calcMove(dx, dy, false), which other solid pixel-based entities block) runs over the following ticks at getMoveSpeed() sixteenths of a pixel a tick.
 */
public abstract class PixelBasedEntity extends Entity implements IPixelBasedEntity {

	private static final long serialVersionUID = 1L;

	/** Speed units per pixel */
	private static final int SUBPIXELS = 16;

	/** The committed move, the part of it still to go, and the sub-pixel remainder */
	private int moveX, moveY, remainX, remainY, sub;

	private boolean movingLeft;

	/** Makes an entity, maybe dormant. */
	protected PixelBasedEntity(boolean dormant) {
		super(dormant);
	}

	/** @return the margin between the entity's box and its tile-sized footprint, in pixels */
	protected int getInset() {
		return 0;
	}

	@Override
	public Rectangle getBounds(Rectangle dest) {
		if (dest == null) {
			dest = new Rectangle();
		}
		int i = getInset();
		// The inset shrinks the box on every side. For example, 32x32 with inset 8 gives a 16x16
		// box at (mapX + 8, mapY + 8).
		dest.setBounds(getMapX() + i, getMapY() + i, getWidth() - 2 * i, getHeight() - 2 * i);
		return dest;
	}

	/**
	 * Tests (testOnly true) or commits (testOnly false) a move by the pixel amounts.
	 * @return true if the entity's box can stand at the destination
	 */
	@Override
	public boolean calcMove(int moveX, int moveY, boolean testOnly) {
		// The facing comes from the signs of the move, so tiles can judge entry by direction.
		if (!canMoveTo(getMapX() + moveX, getMapY() + moveY, Facing.calcFacing(Integer.signum(moveX), Integer.signum(moveY), 0))
				|| isBlocked(getMapX() + moveX, getMapY() + moveY)) {
			return false;
		}
		if (!testOnly) {
			// The move is checked as a whole only here. doMove() steps along it without checking
			// tiles again.
			this.moveX = remainX = moveX;
			this.moveY = remainY = moveY;
			if (moveX != 0) {
				movingLeft = moveX < 0;
			}
			Animation a = getMoveAnimation();
			if (a != null) {
				setAnimation(a);
			}
		}
		return true;
	}

	/** @return true if the entity's box at map pixels x, y lies only on tiles it can step on, clear of turrets */
	public boolean canMoveTo(int x, int y, int facing) {
		GameMap map = Paradroid.getGameState().getMap();
		int i = getInset();
		// floorDiv maps negative pixels to negative tiles rather than 0. The -1 makes the right
		// and bottom edges the last pixel inside the box. For example, x 40, width 32, inset 8
		// gives x0 = 48 / 32 = 1 and x1 = 63 / 32 = 1: a single tile.
		int x0 = Math.floorDiv(x + i, 32), x1 = Math.floorDiv(x + getWidth() - i - 1, 32);
		int y0 = Math.floorDiv(y + i, 32), y1 = Math.floorDiv(y + getHeight() - i - 1, 32);
		for (int ty = y0; ty <= y1; ty ++) {
			for (int tx = x0; tx <= x1; tx ++) {
				for (int z = 0; z < GameMap.LAYERS; z ++) {
					Tile t = map.getTile(tx, ty, z);
					// Every layer of every covered tile must allow the step. A null tile blocks.
					if (t == null || !t.canStepOn(this, facing)) {
						return false;
					}
				}
			}
		}
		Rectangle box = new Rectangle(x + i, y + i, getWidth() - 2 * i, getHeight() - 2 * i);
		for (Entity e : Paradroid.getGameState().getEntities()) {
			// Only turrets block here. Other solid pixel-based entities are checked by isBlocked,
			// and only for committed moves.
			if (e instanceof Turret && e.isActive() && e.isSolid() && box.intersects(new Rectangle(e.getMapX(), e.getMapY(), e.getWidth(), e.getHeight()))) {
				return false;
			}
		}
		return true;
	}

	/** @return true if another solid pixel-based entity (not already overlapping this one) stands in the way at x, y */
	private boolean isBlocked(int x, int y) {
		Rectangle here = getBounds(null), there = new Rectangle(here), other = new Rectangle();
		there.translate(x - getMapX(), y - getMapY());
		for (Entity e : Paradroid.getGameState().getEntities()) {
			if (e != this && e instanceof PixelBasedEntity && e.isActive() && e.isSolid()) {
				((PixelBasedEntity) e).getBounds(other);
				// An entity already overlapping this one does not block it, so two entities stuck
				// together can move apart.
				if (other.intersects(there) && !other.intersects(here)) {
					return true;
				}
			}
		}
		return false;
	}

	/** @return true while a committed move is under way */
	public boolean isMoving() {
		return remainX != 0 || remainY != 0;
	}

	/** @return the x of the committed move */
	public int getDX() {
		return moveX;
	}

	/** @return the y of the committed move */
	public int getDY() {
		return moveY;
	}

	/** @return true if the last horizontal move was to the left */
	public boolean isMovingLeft() {
		return movingLeft;
	}

	/** Advances the committed move by this tick's speed. */
	protected void doMove() {
		sub += getMoveSpeed();
		// For example, speed 24 gives 1 pixel with 8 left over, then 32 gives 2 pixels with 0 left
		// over. Pixels beyond the end of the move are dropped, but the remainder still carries.
		int px = sub / SUBPIXELS;
		sub %= SUBPIXELS;
		for (; px > 0 && isMoving(); px --) {
			// Each step moves one pixel on each axis that still has distance left. So a diagonal
			// runs both axes together until the shorter one is done.
			int sx = Integer.signum(remainX), sy = Integer.signum(remainY);
			setLocation(getMapX() + sx, getMapY() + sy);
			remainX -= sx;
			remainY -= sy;
		}
	}

	/** @return the move speed, in sixteenths of a pixel a tick */
	public abstract int getMoveSpeed();

	/** @return the animation while moving */
	public abstract Animation getMoveAnimation();

	/** @return the animation while standing */
	public abstract Animation getStillAnimation();
}
