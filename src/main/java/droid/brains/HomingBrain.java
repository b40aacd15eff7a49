/*
 * Gidrah movement brain that homes on a tile target. Each think first refreshes the target (flee
 * bosses, explicit target, nearest harmful player, or its own tile), stops when within 4 pixels,
 * and otherwise moves straight at the target when it can see it, or follows an A* path over the
 * tile map found one step per think. Blocked moves switch it into a short random wander, after
 * which it goes back to homing. Each gidrah gets its own instance holding path and wander state;
 * the Bresenham line helper is static and shared by all instances.
 */
package droid.brains;

import com.shavenpuppy.jglib.algorithms.Bresenham;
import com.shavenpuppy.jglib.util.IntList;
import com.shavenpuppy.jglib.util.Util;

import droid.Brain;
import droid.GameMap;
import droid.MapRenderer;
import droid.Paradroid;
import droid.entities.Gidrah;
import droid.entities.Player;
import droid.features.BrainFeature;
import droid.features.Tile;
import droid.path.AStar;
import droid.path.PathFinder;
import droid.path.Topology;
import droid.util.Facing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Behaviour for homing in on the player/target
 */
public class HomingBrain extends BrainFeature {
	private static final long serialVersionUID = 1L;

	/** Size of a path */
	private static final int PATH_SIZE = 512;

	public HomingBrain () {
	}
	
	public HomingBrain(String name) {
		super(name);
	}

	public class HomingBrainInstance extends BrainInstance {
		private static final long serialVersionUID = 1L;

		/** Reevaluation time */
		private static final int REEVALUATION_TIME = 600;
		
		/** Max distance to wander before trying to home again */
		private static final int MAX_WANDER_DISTANCE = 3;
		
		/** Think time */
		private static final int THINK_TIME = 1;
		
		/** Minimum number of moves between finds */
		private static final int MIN_FIND_MOVES = 32;
		
		/** Time to flee from bosses */
		private static final int FLEE_TIMER = 32;
		
		/**
		 * Tile where the current wander began; doWander measures the Manhattan distance from here.
		 */
		private int bumpX, bumpY;
		/**
		 * Manhattan tiles to wander, 1..MAX_WANDER_DISTANCE, before returning to homing.
		 */
		private int wanderDistance;
		/**
		 * Index 0..3 into Facing.DX and Facing.DY.
		 */
		private int wanderFacing;
		
		/** Current target */
		protected int targetX;
		/**
		 * Target coordinates are in tiles; doThink and doDirect scale them by TILE_SIZE to pixels.
		 */
		protected int targetY;
		
		/** The pathfinder which construcs a route to the target */
		private PathFinder pathFinder;
		
		/** The path */
		private final IntList path = new IntList(true, PATH_SIZE);
		
		/** The current position on the path */
		private int pathIndex;
		
		/** Steps since the path search was last restarted */
		private int tick;
		
		/** Countdown before a direct approach is tried again after a path was found */
		private int findTick;
		
		/** Use horizontal moves first */
		private boolean hfirst = Math.random() < 0.5;
		
		/** Rabbit (ie follow player at close quarters): Homing tick */
		private int rabbitHomingTick;
		
		/** Rabbit-hop offset from the player */
		private int rhx, rhy;
		
		/** Flee from boss ticker */
		private int fleeTick;
		
		/** Current phase */
		private int phase;
		
		/**
		 * Sets a target straight away so the first think has one.
		 */
		protected HomingBrainInstance(Gidrah gidrah) {
			super(gidrah);
			updateTarget();
		}

		/* (non-Javadoc)
		 * @see droid.Brain#remove()
		 */
		public void remove() {
			// Stops any running search; doFind builds a fresh pathfinder if this brain thinks
			// again.
			if (pathFinder != null) {
				pathFinder.cancel();
				pathFinder = null;
			}
		}
		
		/**
		 * Flee bosses!
		 * @return true if target has been set
		 */
		protected boolean fleeBosses() {
			// For FLEE_TIMER calls after a flee target is chosen, it is kept without being
			// recomputed.
			if (fleeTick > 0) {
				fleeTick--;
				return true;
			}
			// Averages the tile positions of every boss in the gidrah's area; count is nonzero
			// whenever flee is set, so the division is valid.
			int midX = 0, midY = 0;
			ArrayList<Gidrah> bosses = Paradroid.getGameState().getBosses();
			int n = bosses.size();
			int count = 0;
			boolean flee = false;
			for (int i=0; i<n; i++) {
				Gidrah boss = bosses.get(i);
				if (boss.getArea() == getGidrah().getArea()) {
					flee = true;
					count ++;
					midX += boss.getTileX();
					midY += boss.getTileY();
				}
			}
			if (!flee) return false;
			
			midX /= count;
			midY /= count;
			
			int dx = getGidrah().getTileX() - midX;
			int dy = getGidrah().getTileY() - midY;
			// Standing exactly on the bosses' midpoint gives no direction to flee in.
			if (dx == 0 && dy == 0) {
				return false;
			}
			// Projects a point 16 tiles away from the midpoint. Example: gidrah at (10,5),
			// midpoint (10,2): dx=0, dy=3, angle is a quarter turn, so tx=10 and ty=21.
			double angle = Math.atan2(dy, dx);
			int tx = getGidrah().getTileX() + (int)(Math.cos(angle) * 16);
			int ty = getGidrah().getTileY() + (int)(Math.sin(angle) * 16);
			// The shared BRESENHAM holds its iteration state, so plot and the next loop must run
			// to completion here before any other instance uses it.
			if (BRESENHAM.plot(getGidrah().getTileX(), getGidrah().getTileY(), tx, ty) < 1) {
				return false;
			}
			boolean targetSet = false;
			// Walks the line outward and keeps the farthest tile steppable on layer 0, stopping at
			// the first that is not; if none is steppable no flee target is set.
			while (BRESENHAM.next()) {
				tx = BRESENHAM.getX();
				ty = BRESENHAM.getY();
				Tile tile = Paradroid.getGameState().getMap().getTile(tx, ty, 0);
				if (tile != null && tile.canStepOn(getGidrah(), 0)) {
					targetX = tx;
					targetY = ty;
					targetSet = true;
				} else {
					break;
				}
			}
			if (targetSet) {
				fleeTick = FLEE_TIMER;
				return true;
			}
			
			return false;
		}
		
		/**
		 * Update the current target location
		 */
		protected void updateTarget () {
			// Try to flee from bosses
			if (Paradroid.getGameState().getBosses().size() > 0) {
				if (fleeBosses()) return;
			}
			// Without an explicit target it homes on the nearest harmful player in its area,
			// otherwise on its own tile, which doThink treats as arrived.
			if (getGidrah().getTarget() == null) {
				if (Paradroid.getGameState().isAnyPlayerInArea(getGidrah().getArea())){
					// Get the nearest player
					Player player = Paradroid.getGameState().getNearestHarmfulPlayer(getGidrah());
					if (player != null) {
						if (getGidrah().isRabbit()) {
							// Rabbits keep a random offset of -2..2 tiles from the player,
							// re-rolled when this countdown drops below zero, then held for a
							// random multiple of 60 calls.
							rabbitHomingTick --;
							if (rabbitHomingTick < 0) {
								rabbitHomingTick = Util.random(1, 4) * 60;
								rhx = Util.random(-2, 2);
								rhy = Util.random(-2, 2);
							}
							targetX = player.getTileX() + rhx;
							targetY = player.getTileY() + rhy;
						} else {
							targetX = player.getTileX();
							targetY = player.getTileY();
						}
					} else {
						targetX = getGidrah().getTileX();
						targetY = getGidrah().getTileY();
					}
				} else {
					targetX = getGidrah().getTileX();
					targetY = getGidrah().getTileY();
				}
			} else {
				// A target in another area is not chased; aiming at its own tile halts movement.
				if (getGidrah().getTarget().getArea () != getGidrah().getArea()) {
					targetX = getGidrah().getTileX();
					targetY = getGidrah().getTileY();
				} else {
					targetX = getGidrah().getTarget().getTileX();
					targetY = getGidrah().getTarget().getTileY();
				}
			}
		}

		/**
		 * Tile map graph for A*: a node packs x in the low 16 bits and y in the high bits, every
		 * step costs 1 or -1 for impassable, and the heuristic is Manhattan distance. The map is
		 * captured when the topology is built, in doFind.
		 */
		class MyTopology implements Topology, Serializable {
			private static final long serialVersionUID = 1L;

			final GameMap map = Paradroid.getGameState().getMap();
			
			@Override
			public int getWidth() {
				return map.getWidth();
			}

			@Override
			public int getHeight() {
				return map.getHeight();
			}

			@Override
			public int getCost(int from, int to) {
				// Unpacking recovers x only for 0..65535. Example: pack(3,5) = 3 | 327680 =
				// 327683; masking gives 3 and shifting gives 5.
				int fromX = from & 0xffff;
				int fromY = from >> 16;
				int toX = to & 0xffff;
				int toY = to >> 16;
				
				// A step for which calcFacing yields -1 is treated as impassable.
				int facing = Facing.calcFacing(toX - fromX, toY - fromY, -1);
				if (facing == -1) return -1;
				// The destination must be steppable with that facing on every layer.
				for (int i=0; i<GameMap.LAYERS; i++) {
					Tile floor = map.getTile(toX, toY, i);
					if (!floor.canStepOn(getGidrah(), facing)) {
						return -1;
					}
				}
				return 1;
			}

			@Override
			public int getDistance(int from, int to) {
				int fromX = from & 0xffff;
				int fromY = from >> 16;
				int toX = to & 0xffff;
				int toY = to >> 16;
				return Math.abs(fromX - toX) + Math.abs(fromY - toY);
			}
			
			private boolean check(GameMap map, int x, int y, int facing) {
				for (int i=0; i<GameMap.LAYERS; i++) {
					if (!map.getTile(x, y, i).canStepOn(getGidrah(), facing)) return false;
				}
				return true;
			}

			@Override
			public void getNeighbours(int node, int parent, IntList dest) {
				// Only the four orthogonal neighbours are offered, each checked with the facing
				// for moving into it; the parent is skipped so the search is not handed the node
				// it came from.
				dest.clear();
				
				int nodeX = node & 0xffff;
				int nodeY = node >> 16;
				int up = pack(nodeX, nodeY+1);
				int left = pack(nodeX-1, nodeY);
				int right = pack(nodeX+1, nodeY);
				int down = pack(nodeX, nodeY-1);		
				
				// Make sure we can actually step on them
				if (left != parent) {
					if (check (map, nodeX-1, nodeY, 2)) dest.add(left);
				}
				if (right != parent) {
					if (check (map, nodeX+1, nodeY, 0)) dest.add(right);
				}
				if (down != parent) {
					if (check (map, nodeX, nodeY-1, 3)) dest.add(down);
				}
				if (up != parent) {
					if (check (map, nodeX, nodeY+1, 1)) dest.add(up);
				}
			}
			
		}
		

		/**
		 * Pack the given tile x, y into an int
		 */
		private int pack(int x, int y) {
			// Inverse of the mask and shift used throughout MyTopology.
			return x | (y << 16);
		}
		
		@Override
		protected void doThink () {
			// The target is refreshed on every think before the arrival test.
			updateTarget();

			int dx = targetX * MapRenderer.TILE_SIZE - getMapX();
			int dy = targetY * MapRenderer.TILE_SIZE - getMapY();
			// Arrival is being within 4 pixels of the target tile's origin on both axes.
			if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
				setMoving(false);
				return;
			}
			
			setMoving(true);
			
			// Only the wander phase is handled specially; the move and direct phases both go
			// through the approach below.
			if (phase == PHASE_WANDER) {
				doWander();
			} else {
				// Direct approach
				if (findTick == 0 && getGidrah().canSee(targetX * MapRenderer.TILE_SIZE + 16, targetY * MapRenderer.TILE_SIZE + 16)) {
					// Let's go!
					doDirect(targetX * MapRenderer.TILE_SIZE, targetY * MapRenderer.TILE_SIZE);
				} else {
					// Otherwise use pathfinder
					if (findTick > 0) {
						findTick --;
					}
					doFind();
				}
			}
		}

		/**
		 * Moves at most getMove() pixels along one axis per call, preferring the axis chosen by
		 * hfirst and switching to the other if the first is blocked. Example: dx=10, dy=-3, move=2
		 * with hfirst tries (2,0) and falls back to (0,-2). A calcMove call with true is used as
		 * the check before the call with false makes the move.
		 */
		private void doDirect (int tx, int ty) {
			int dx = tx - getGidrah().getMapX();
			int dy = ty - getGidrah().getMapY();
			
			int ddx, ddy;
			
			int move = getMove();
			int movePixelsX = Math.min (Math.abs(dx), move);
			int movePixelsY = Math.min (Math.abs(dy), move);

			if (hfirst) {
				if (dx != 0) {
					ddx = movePixelsX * signum(dx);
					ddy = 0;
					if (ddx != 0 && !getGidrah().calcMove (ddx, ddy, true)) {
						ddx = 0;
						ddy = movePixelsY * signum(dy);
					}
				} else {
					ddx = 0;
					ddy = movePixelsY * signum(dy);
					if (ddy != 0 && !getGidrah().calcMove (ddx, ddy, true)) {
						ddx = movePixelsX * signum(dx);
						ddy = 0;
					}
				}
			} else {
				if (dy != 0) {
					ddx = 0;
					ddy = movePixelsY * signum(dy);
					if (ddy != 0 && !getGidrah().calcMove (ddx, ddy, true)) {
						ddx = movePixelsX * signum(dx);
						ddy = 0;
					}
				} else {
					ddx = movePixelsX * signum(dx);
					ddy = 0;
					if (ddx != 0 && !getGidrah().calcMove (ddx, ddy, true)) {
						ddx = 0;
						ddy = movePixelsY * signum(dy);
					}
				}
			}
			// Stuck?
			if (ddx == 0 && ddy == 0) {
				wander();
			} else {
				// Try so far as we can
				if (getGidrah().calcMove (ddx, ddy, true)) {
					getGidrah().calcMove(ddx, ddy, false);
				} else {
					wander ();
				}
			}
		}

		/** Phase: moving towards target */
		private static final int PHASE_MOVE = 0;
		
		/** Phase: wandering */
		private static final int PHASE_WANDER = 1;

		/** Phase: direct approach */
		private static final int PHASE_DIRECT = 2;

		/**
		 * Once the wander has covered wanderDistance tiles, it returns to homing with the path
		 * search counter reset.
		 */
		private void doWander() {
			int dx = Math.abs(getGidrah().getTileX() - bumpX);
			int dy = Math.abs(getGidrah().getTileY() - bumpY);
			if (dx + dy >= wanderDistance) {
				phase = PHASE_DIRECT;
				tick = 0;
				return;
			}
			
			attemptMove(wanderFacing);
		}
		
		private void attemptMove(int facing) {
			// A facing of -1 means no move this think.
			if (facing == -1) {
				return;
			}
			// A blocked full step picks a new wander direction instead.
			if (getGidrah().calcMove(Facing.DX[facing] * getMove(), Facing.DY[facing] * getMove(), true)) {
				getGidrah().calcMove(Facing.DX[facing] * getMove(), Facing.DY[facing] * getMove(), false);
			} else {
				wander();
			}
		}

		private void wander() {
			// Tries a random facing and up to three more by rotating through 0..3, testing 1-pixel
			// moves; if all four fail the last one tried is kept. Flipping hfirst makes the next
			// direct approach prefer the other axis, and restart begins a new path search from
			// here.
			wanderFacing = Util.random(0, 3);
			int tries = 0;
			while (tries < 3) {
				if (getGidrah().calcMove(Facing.DX[wanderFacing], Facing.DY[wanderFacing], true)) {
					break;
				}
				wanderFacing = (wanderFacing + 1) % 4;
				tries ++;
			}

			bumpX = getGidrah().getTileX();
			bumpY = getGidrah().getTileY();
			wanderDistance = Util.random(1, MAX_WANDER_DISTANCE);
			phase = PHASE_WANDER;
			hfirst = !hfirst;
			restart();
		}
		
		private void doFind() {
			
			// Maintain pathfinder object
			if (pathFinder == null) {
				// Created lazily; wander and restart may run before this exists, which is why
				// restart checks for null.
				pathFinder = new AStar(new MyTopology());
			}
			
			tick ++;
			// A search or path older than REEVALUATION_TIME steps is dropped and restarted toward
			// the current target.
			if (tick > REEVALUATION_TIME) {
				restart ();
			}
			
			// Advances the search THINK_TIME steps per think, spreading A* work across frames.
			for (int i=0; i<THINK_TIME; i++) {
				// Try to run towards target
				int status = pathFinder.nextStep();
				switch (status) {
				case PathFinder.SUCCEEDED:
					if (findTick == 0) {
						// Arms the countdown only once per found path, not on every step along it.
						findTick = MIN_FIND_MOVES;
					}
					doMove();
					return;
				case PathFinder.FAILED:
					// No route: wandering also restarts the search from wherever the wander ends.
					wander();	// Better than nothing!
					return;
				case PathFinder.NOT_STARTED:
				case PathFinder.CANCELLED:
					// A search that was never started or was cancelled is restarted, and the loop
					// goes on.
					restart ();
					break;
				case 4:
					assert false : (this + " SEARCH_STATE_INVALID");
					return;
				case PathFinder.SEARCHING:
					break;
				default:
					assert false;
				}
			}
		}

		private void restart() {
			// Clears the old path and refreshes the target before starting a search from the
			// gidrah's current tile, which fills path as it runs.
			tick = 0;
			path.clear();
			pathIndex = 0;
			updateTarget ();
			if (pathFinder != null) {
				pathFinder.findPath (pack(getGidrah().getTileX(), getGidrah().getTileY()), pack(targetX, targetY), path);
			}
		}
		
		private void doMove() {
			// Are we moving towards the next point?
			int tx = ((path.get(pathIndex) & 0xffff) * MapRenderer.TILE_SIZE);
			int ty = ((path.get(pathIndex) >> 16) * MapRenderer.TILE_SIZE);
			
			// Skips every path point the gidrah already stands on exactly; reaching the end
			// switches to the move phase and starts a new search.
			while (getMapX() == tx && getMapY() == ty) {
				pathIndex ++;
				if (pathIndex == path.size()) {
					phase = PHASE_MOVE;
					restart ();	// Done!
					return;
				}
				tx = ((path.get(pathIndex) & 0xffff) * MapRenderer.TILE_SIZE);
				ty = ((path.get(pathIndex) >> 16) * MapRenderer.TILE_SIZE);
			}
			tick ++;

			// Heads for the next path tile using the same one-axis stepping as the direct
			// approach.
			doDirect(tx, ty);
		}

	}
	
	/** Shared between all instances */
	private static final Bresenham BRESENHAM = new Bresenham();
	
	@Override
	public Brain spawn(Gidrah gidrah) {
		return new HomingBrainInstance(gidrah);
	}

	@Override
	public String getDescription() {
		return "MULTICORE";
	}

	@Override
	public boolean isIntelligent() {
		return true;
	}

}
