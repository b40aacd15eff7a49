package droid.features;

import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Animation;

import droid.Brain;
import droid.entities.Gidrah;

/**
 * A kind of droid AI; spawn() makes the running brain for a droid.
 */
public abstract class BrainFeature extends Feature {

	private static final long serialVersionUID = 1L;

	/** Shown to the player */
	private String description;

	public BrainFeature() {
	}

	public BrainFeature(String name) {
		super(name);
	}

	/** @return a new brain for the droid */
	public abstract Brain spawn(Gidrah gidrah);

	/** @return the description */
	public String getDescription() {
		return description;
	}

	/** @return true if droids with it aim ahead of their targets */
	public boolean isIntelligent() {
		// Plain brains never lead their targets; a subclass returns true to do so.
		return false;
	}

	/**
	 * A running brain: it drives its droid with tile-sized moves.
	 */
	public abstract static class BrainInstance implements Brain {

		private static final long serialVersionUID = 1L;

		/** Pixels per move */
		private static final int MOVE = 32;

		private final Gidrah gidrah;

		protected BrainInstance(Gidrah gidrah) {
			this.gidrah = gidrah;
		}

		/** @return the droid */
		protected Gidrah getGidrah() {
			return gidrah;
		}

		/** @return the droid's map x */
		public int getMapX() {
			return gidrah.getMapX();
		}

		/** @return the droid's map y */
		public int getMapY() {
			return gidrah.getMapY();
		}

		/** Marks the droid as walking or standing (standing shows its still animation). */
		public void setMoving(boolean moving) {
			Animation a = gidrah.getStillAnimation();
			// Only stopping changes the animation, and only when the still animation exists and
			// isn't already set, so it isn't set again on every call; starting to move leaves the
			// animation alone here.
			if (!moving && a != null && gidrah.getAnimation() != a) {
				gidrah.setAnimation(a);
			}
		}

		/** @return the length of one move, in pixels */
		public int getMove() {
			return MOVE;
		}

		/** @return -1, 0 or 1 */
		public static int signum(int v) {
			return Integer.signum(v);
		}

		/** Decides the droid's next move. */
		protected abstract void doThink();

		@Override
		public void think() {
			// The brain's work is done entirely by doThink.
			doThink();
		}

		@Override
		public void remove() {
		}
	}
}
