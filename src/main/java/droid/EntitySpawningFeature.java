package droid;

import droid.features.DecalFeature;

import java.util.List;

/**
 * A feature an EntitySpawner tile spawns an entity from.
 */
public interface EntitySpawningFeature {

	/** @return the decals shown with the spawner tile; may be null */
	List<DecalFeature> getDecals();

}
