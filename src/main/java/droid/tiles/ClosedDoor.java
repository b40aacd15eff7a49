package droid.tiles;

import droid.features.Tile;

/**
 * A closed door
 */
public class ClosedDoor extends Tile {

	/** Singleton instance */
	private static ClosedDoor instance;
	
	/**
	 * @return ClosedDoor
	 */
	public static ClosedDoor getInstance() {
		return instance;
	}
	
	/** Constructor */
	public ClosedDoor() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public ClosedDoor(String name) {
		super(name);
	}

	
	/**
	 * Handle registration 
	 */
	@Override
	protected void doRegister() {
		super.doRegister();
		// Only one ClosedDoor is expected to register. getInstance returns null until one has.
		assert instance == null;
		instance = this;
	}

	@Override
	public boolean isSolid() {
		return true;
	}

}
