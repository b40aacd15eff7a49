package droid;

/**
 * The game's own sound effects. There is no sound: every call is silent.
 */
public final class SFX {

	/** A bullet bounced off armour */
	public static void armouredRicochet(float gain) {
	}

	/** A slurpy bullet left its target */
	public static void slurpOut(float gain) {
	}

	/** A slurpy bullet drained its target */
	public static void slurpIn(float gain) {
	}

	/** A bouncy bullet bounced */
	public static void boing(float gain) {
	}

	/** An enemy took damage */
	public static void enemyDamaged(float gain) {
	}

	/** A droid beamed in */
	public static void beamIn() {
	}
}
