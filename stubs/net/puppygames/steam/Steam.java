/* Stand-in for the engine's Steam, written from the game's calls. */
package net.puppygames.steam;

/** Steam: never running here. */
public final class Steam {

	/** The Steam friends API (only the persona name). */
	public static final class Friends {
		/** @return the player's persona name */
		public String getPersonaName() {
			// This stub gives the operating system's user name, where Steam's friends API gives
			// the name the player chose in Steam.
			return System.getProperty("user.name");
		}
	}

	private static final Friends FRIENDS = new Friends();

	/** @return false */
	public static boolean isSteamRunning() {
		return false;
	}

	/** @return the friends API */
	public static Friends getFriends() {
		return FRIENDS;
	}
}
