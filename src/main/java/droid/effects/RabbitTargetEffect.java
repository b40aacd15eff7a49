package droid.effects;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteAllocator;
import com.shavenpuppy.jglib.util.FPMath;

import droid.IEntity;
import droid.entities.Gidrah;

import net.puppygames.applet.Screen;
import net.puppygames.applet.effects.Effect;

/**
 * A marker over the target of a friendly droid; it fades out after finish() or when the droid goes.
 */
public class RabbitTargetEffect extends Effect {

	private static final long serialVersionUID = 1L;

	/** Ticks of the fade */
	private static final int FADE = 15;

	private final Gidrah gidrah;
	private transient SpriteAllocator allocator;
	private transient Sprite sprite;
	/**
	 * -1 means not fading, at full alpha. FADE down to 1 means fading. 0 means faded out, hidden
	 * and no longer active.
	 */
	private int fadeTick = -1;

	/** Makes a marker for the droid's target. */
	public RabbitTargetEffect(Gidrah gidrah) {
		this.gidrah = gidrah;
	}

	/** Starts it on the screen, with its sprite from the allocator. */
	public void spawn(Screen screen, SpriteAllocator allocator) {
		this.allocator = allocator;
		spawn(screen);
	}

	@Override
	protected void doSpawn() {
		// The allocator is set only by spawn(Screen, SpriteAllocator), so the plain spawn(Screen)
		// would leave it null here.
		sprite = allocator.allocateSprite(gidrah);
		sprite.setLayer(9);
		sprite.setScale(FPMath.HALF);
		sprite.setAnimation(Resources.<Animation> get("animation.rabbittarget"));
	}

	/** Starts the fade out. */
	public void finish() {
		// Only the first call starts the fade. Later calls do not restart it.
		if (fadeTick < 0) {
			fadeTick = FADE;
		}
	}

	/** @return true until it has faded out */
	public boolean isEffectActive() {
		return isActive() && fadeTick != 0;
	}

	@Override
	public void tick() {
		// The droid has gone or is no longer a rabbit: fade out even if finish() was never called.
		if (!gidrah.isActive() || !gidrah.isRabbit()) {
			finish();
		}
		if (fadeTick > 0) {
			fadeTick --;
		}
	}

	@Override
	public void update() {
		IEntity t = gidrah.getTarget();
		boolean show = t != null && t.isActive() && fadeTick != 0;
		sprite.setVisible(show);
		if (show) {
			sprite.setLocation(t.getMapX() + t.getCentreX() + getOffset().getX(), t.getMapY() + t.getCentreY() + getOffset().getY());
			// Multiplying before dividing keeps integer precision. For example, fadeTick 5 gives
			// 255 * 5 / 15 = 85.
			sprite.setAlpha(fadeTick < 0 ? 255 : 255 * fadeTick / FADE);
		}
	}

	@Override
	protected void doRemove() {
		sprite.deallocate();
	}

	@Override
	protected void render() {
	}
}
