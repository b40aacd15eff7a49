/*
 * Runs an A* search a batch at a time. findPath resets the shared cost and parent maps and seeds
 * the open queue with the start. Each nextStep call then polls up to 64 entries, expanding the
 * cheapest, until it reaches the goal, empties the queue or passes the node cap. The finished path
 * is rebuilt by walking parents back from the goal. Before any findPath, nextStep only returns
 * NOT_STARTED, and cancel empties the queue.
 */
package droid.path;

import com.shavenpuppy.jglib.util.IntList;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * A* search over a Topology, a batch of nodes per step.
 */
public class AStar implements PathFinder {

	private static final long serialVersionUID = 1L;

	/** Nodes expanded per nextStep() */
	private static final int BATCH = 64;

	/** Nodes expanded before giving up */
	private static final int MAX_NODES = 4096;

	private final Topology topology;
	private final IntList neighbours = new IntList(true, 8);
	private final HashMap<Integer, Integer> parent = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> cost = new HashMap<Integer, Integer>();
	/** Open nodes as {f, g, node} */
	private final PriorityQueue<int[]> open = new PriorityQueue<int[]>(64, new Order());
	private int goal, expanded, state = NOT_STARTED;
	private IntList dest;

	/** Lowest f first, then highest g */
	private static final class Order implements Comparator<int[]>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(int[] a, int[] b) {
			// Equal f favours the larger g, the node further along its path.
			return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(b[1], a[1]);
		}
	}

	/** Makes a path finder over the topology. */
	public AStar(Topology topology) {
		this.topology = topology;
	}

	@Override
	public void findPath(int start, int goal, IntList dest) {
		this.goal = goal;
		this.dest = dest;
		parent.clear();
		cost.clear();
		open.clear();
		expanded = 0;
		parent.put(start, -1);
		cost.put(start, 0);
		// At the start g is 0, so f is just the heuristic distance.
		open.add(new int[] {topology.getDistance(start, goal), 0, start});
		state = SEARCHING;
	}

	@Override
	public int nextStep() {
		for (int i = 0; i < BATCH && state == SEARCHING; i ++) {
			int[] n = open.poll();
			// The cap counts every poll, stale entries included.
			if (n == null || expanded ++ > MAX_NODES) {
				state = FAILED;
				break;
			}
			int node = n[2];
			// A node queued again at a cheaper g leaves its older entry behind. For example, if it
			// is queued at g 10 and then at 7, cost holds 7, so the g 10 entry is skipped.
			if (n[1] > cost.get(node)) {
				continue; // stale entry
			}
			if (node == goal) {
				IntList rev = new IntList(true, 64);
				// The start's parent is -1, which ends the walk.
				for (int p = node; p != -1; p = parent.get(p)) {
					rev.add(p);
				}
				dest.clear();
				for (int j = rev.size() - 1; j >= 0; j --) {
					dest.add(rev.get(j));
				}
				state = SUCCEEDED;
				break;
			}
			topology.getNeighbours(node, parent.get(node), neighbours);
			for (int j = 0; j < neighbours.size(); j ++) {
				int next = neighbours.get(j);
				int step = topology.getCost(node, next);
				if (step < 0) {
					continue;
				}
				int g = n[1] + step;
				Integer old = cost.get(next);
				if (old == null || g < old) {
					cost.put(next, g);
					parent.put(next, node);
					open.add(new int[] {g + topology.getDistance(next, goal), g, next});
				}
			}
		}
		return state;
	}

	@Override
	public void cancel() {
		if (state == SEARCHING) {
			state = CANCELLED;
		}
		open.clear();
	}
}
