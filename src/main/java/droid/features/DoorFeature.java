package droid.features;

import com.shavenpuppy.jglib.resources.Feature;
import com.shavenpuppy.jglib.sprites.Appearance;

import droid.EntitySpawningFeature;

import java.util.ArrayList;

/**
 * A kind of door: its looks and decals per state, security clearance, lock and opening time.
 */
public class DoorFeature extends Feature implements EntitySpawningFeature {

	private static final long serialVersionUID = 1L;

	private String closed, opening, open, closing, colored;
	/**
	 * Opening or closing takes 10 ticks unless the resource sets a duration.
	 */
	private int security, duration = 10;
	private boolean doorLocked;
	private ArrayList<DecalFeature> closedDecals, openingDecals, openDecals, closingDecals;

	/**
	 * The transient fields are not serialized with the feature.
	 */
	private transient Appearance closedResource, openingResource, openResource, closingResource;

	public DoorFeature() {
	}

	public DoorFeature(String name) {
		super(name);
	}

	public Appearance getClosedAppearance() {
		return closedResource;
	}

	public Appearance getOpeningAppearance() {
		return openingResource;
	}

	public Appearance getOpenAppearance() {
		return openResource;
	}

	public Appearance getClosingAppearance() {
		return closingResource;
	}

	public ArrayList<DecalFeature> getClosedDecals() {
		return closedDecals;
	}

	public ArrayList<DecalFeature> getOpeningDecals() {
		return openingDecals;
	}

	public ArrayList<DecalFeature> getOpenDecals() {
		return openDecals;
	}

	public ArrayList<DecalFeature> getClosingDecals() {
		return closingDecals;
	}

	/** @return the level colour key, or null */
	public String getColored() {
		return colored;
	}

	/** @return the clearance a droid needs to open it */
	public int getSecurity() {
		return security;
	}

	public boolean isDoorLocked() {
		return doorLocked;
	}

	/** @return the ticks it takes to open or close */
	public int getDuration() {
		return duration;
	}

	/**
	 * For spawning, the decals used are the closed-state ones.
	 */
	@Override
	public ArrayList<DecalFeature> getDecals() {
		return closedDecals;
	}
}
