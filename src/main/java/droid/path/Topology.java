package droid.path;

import com.shavenpuppy.jglib.util.IntList;

/**
 * The graph a PathFinder searches. Nodes are ints (the brains pack tile x | y << 16).
 */
public interface Topology {

	/** @return the width of the node space */
	int getWidth();

	/** @return the height of the node space */
	int getHeight();

	/** @return the cost of the step from one node to the next; negative means impassable */
	int getCost(int from, int to);

	/** @return the estimated cost between two nodes (the heuristic) */
	int getDistance(int from, int to);

	/** Clears dest and fills it with the neighbours of node, leaving out parent. */
	void getNeighbours(int node, int parent, IntList dest);
}
