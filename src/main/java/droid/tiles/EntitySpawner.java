package droid.tiles;

import com.shavenpuppy.jglib.Resources;

import droid.EntitySpawningFeature;
import droid.MapProcessor;
import droid.features.DecalFeature;
import droid.features.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entity spawning tile
 */
public class EntitySpawner extends Tile {

	public EntitySpawner() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public EntitySpawner(String name) {
		super(name);
	}

	@Override
	protected void doCreate() {
		super.doCreate();
		// The entity feature is looked up by name when the tile is created. getDecals and process
		// both need it, so neither works before creation or after destruction.
		entityFeature = (EntitySpawningFeature) Resources.get(entity);
	}
	
	@Override
	protected void doDestroy() {
		super.doDestroy();
		entityFeature = null;
	}
	
	/** True if we've assembled the definitive list */
	private transient boolean gotDecals;
	/** The decals we are interested in */
	private transient List<DecalFeature> allDecals;

	@Override
	public List<DecalFeature> getDecals() {
		// Built once: this tile's decals first, then the entity's, wrapped read-only. The result
		// stays null if neither has any.
		if (!gotDecals) {
			List<DecalFeature> tileDecals = super.getDecals();
			if (tileDecals != null) {
				allDecals = new ArrayList<>(tileDecals);
			}
			List<DecalFeature> entityDecals = entityFeature.getDecals();
			if (entityDecals != null) {
				if (allDecals == null) {
					allDecals = new ArrayList<>(entityDecals);
				} else {
					allDecals.addAll(entityDecals);
				}
			}
			// Set even when the result is null, so an empty result is not rebuilt on every call.
			gotDecals = true;
			if (allDecals != null) {
				allDecals = Collections.unmodifiableList(allDecals);
			}
		}
		return allDecals;
	}
	
	@Override
	public void process(MapProcessor processor, int x, int y, int z) {
		processor.spawnEntity(entityFeature, x, y, z, dormant);
	}
	
	/** The entity associated herewith */
	private String entity;
	/** True if the entity is spawned dormant */
	private boolean dormant;
	/** The loaded EntityFeature */
	private transient EntitySpawningFeature entityFeature;
	
	/**
	 * @return the Entity (feature)
	 */
	public EntitySpawningFeature getEntityFeature() {
		return entityFeature;
	}

	/**
	 * @return true
	 */
	@Override
	public boolean isSolid() {
		return true;
	}

	private static final long serialVersionUID = 7850686539256491969L;

}
