/*
 * Gidrah brain that aims at a tile ahead of its target along the target's heading, heading off
 * where the target is going; path following and movement come from HomingBrain. Boss fleeing takes
 * priority, and a target in another area makes it aim at its own tile.
 */
package droid.brains;

import droid.Brain;
import droid.GameMap;
import droid.IEntity;
import droid.Paradroid;
import droid.entities.Gidrah;
import droid.features.Tile;
import droid.util.Heading;

/**
 * Heads for the passable tiles ahead of the target, to ambush it.
 */
public class AmbushBrain extends HomingBrain {
	private static final long serialVersionUID = 1L;

	public class AmbushBrainInstance extends HomingBrainInstance {
		private static final long serialVersionUID = 1L;
		
		protected AmbushBrainInstance(Gidrah gidrah) {
			super(gidrah);
		}
		
		@Override
		protected void updateTarget () {
			if (getGidrah().getTarget() == null) return;
			
			// Try to flee from bosses
			if (Paradroid.getGameState().getBosses().size() > 0) {
				if (fleeBosses()) return;
			}
			IEntity target = getGidrah().getTarget();
			if (target == null) return;
			if (target.getArea () != getGidrah().getArea()) {
				targetX = getGidrah().getTileX();
				targetY = getGidrah().getTileY();
				return;
			}
			// How many tiles ahead to look
			int mul = 4;
			// Diagonal headings look one tile less ahead.
			if (Heading.isDiagonal(target.getHeading())) {
				mul = 3;
			}
			GameMap map = Paradroid.getGameState().getMap();
			int tx = target.getTileX();
			int ty = target.getTileY();
			if (target.getHeading() != -1) {
				// Steps outward tile by tile and stops at the first tile missing or impassable on
				// any layer, so the target ends on the farthest clear tile; three clear tiles then
				// a wall gives the third. If the first tile is already blocked, targetX and
				// targetY keep their earlier values.
				for (int i=1; i<=mul; i++) {
					tx = target.getTileX() + Heading.DX[target.getHeading()] * i;
					ty = target.getTileY() + Heading.DY[target.getHeading()] * i;
					for (int z=0; z<GameMap.LAYERS; z++) {
						Tile t = map.getTile(tx, ty, z);
						if (t == null || t.isImpassable()) {
							return;
						}
					}
	
					targetX = tx;
					targetY = ty;
				}
			} else {
				targetX = tx;
				targetY = ty;
			}
		}
	
	}
	
	@Override
	public Brain spawn(Gidrah gidrah) {
		return new AmbushBrainInstance(gidrah);
	}

}
