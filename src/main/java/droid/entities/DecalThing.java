package droid.entities;

import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteAllocator;
import com.shavenpuppy.jglib.util.FPMath;

import droid.Entity;
import droid.Paradroid;
import droid.features.DecalFeature;
import droid.features.LevelColorsFeature;

import java.io.Serializable;

import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.ReadablePoint;

/**
 * A decal sprite that sticks to an entity: at its screen position plus the decal's offset, coloured from the level
 * colours unless disabled.
 */
public class DecalThing implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Entity owner;
	private final DecalFeature feature;
	/**
	 * Transient, so it is null after deserialisation, and it is set to null by remove(). Every
	 * method checks for null, so calls then do nothing.
	 */
	private transient Sprite sprite;
	private boolean disableColors;

	/**
	 * @param owner the entity
	 * @param feature the decal
	 * @param layerOffset added to the decal's layer
	 * @param allocator where the sprite comes from (a screen or a sprite engine)
	 */
	public DecalThing(Entity owner, DecalFeature feature, int layerOffset, SpriteAllocator allocator) {
		this.owner = owner;
		this.feature = feature;
		sprite = allocator.allocateSprite(owner);
		sprite.setAppearance(feature.getAppearance());
		sprite.setLayer(feature.getLayer() + layerOffset);
		sprite.setSubLayer(feature.getSubLayer());
		sprite.setYSortOffset(feature.getYSortOffset());
		// Decals marked dontScale keep full size. Others are drawn at half scale.
		if (!feature.dontScale()) {
			sprite.setScale(FPMath.HALF);
		}
		// Placed at the owner at once, not only on the first update() call.
		update();
	}

	/** Stops (or restarts) taking colours from the level. */
	public void setDisableColors(boolean disableColors) {
		this.disableColors = disableColors;
	}

	/** Sets the colour. */
	public void setColors(ReadableColor colors) {
		if (sprite != null) {
			sprite.setColors(colors);
		}
	}

	/** Takes the decal's level colour, unless disabled. */
	public void tick() {
		LevelColorsFeature lc = Paradroid.getGameState().getLevelColors();
		// Only decals with a colour key take level colours. A key missing from the level colours
		// leaves the current colour as it is.
		if (!disableColors && feature.getColored() != null && sprite != null) {
			ReadableColor c = lc.getColors().get(feature.getColored());
			if (c != null) {
				sprite.setColors(c);
			}
		}
	}

	/** Sets the angle (65536 a turn). */
	public void setAngle(int angle) {
		if (sprite != null) {
			sprite.setAngle(angle);
		}
	}

	/** Turns the decal to the owner's new angle. */
	public void adjustAngle(int angle) {
		// Only sets the angle. No offset is added to the owner's angle.
		setAngle(angle);
	}

	public void setVisible(boolean visible) {
		if (sprite != null) {
			sprite.setVisible(visible);
		}
	}

	public void setAlpha(int alpha) {
		if (sprite != null) {
			sprite.setAlpha(alpha);
		}
	}

	/** Moves the sprite to the owner. */
	public void update() {
		if (sprite != null) {
			ReadablePoint o = feature.getOffset();
			sprite.setLocation(owner.getScreenX() + o.getX(), owner.getScreenY() + o.getY());
		}
	}

	/** Frees the sprite. */
	public void remove() {
		if (sprite != null) {
			sprite.deallocate();
			sprite = null;
		}
	}
}
