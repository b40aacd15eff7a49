package droid;

/**
 * Sprite layers of the game objects.
 */
public interface Layers {

    /** The player layer. */
    public static final int PLAYER = 5;

    /** The player's radar. */
    public static final int RADAR = 8;

    /** The gidrahs. */
    public static final int GIDRAH = 5;

    /** The turrets */
    public static final int TURRET = 5;

    /** The doors. */
    public static final int DOOR = 5;

    /** The crates. */
    public static final int CRATE = 5;

    /** The powerups. */
    public static final int POWERUP = 5;

    /** The bullets. */
    public static final int BULLET = 7;

    /** The mines. */
    public static final int MINE = 4;

    /** The transfer target. */
    public static final int TARGET = 8;

    /** The security label. */
    public static final int SECURITY_LABEL = 9;

    /** All rabbits HUD stuff. */
    public static final int RABBITS_HUD = 12;

}
