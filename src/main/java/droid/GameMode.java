package droid;

/**
 * The game modes.
 */
public enum GameMode {

    /** The game mode is not valid/set */
    NONE,

    /** The arcade version of the game */
    ARCADE,

    /** The role playing game */
    RPG,

    /** The christmas game */
    XMAS

}
