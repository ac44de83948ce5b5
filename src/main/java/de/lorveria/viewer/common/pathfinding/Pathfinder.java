package de.lorveria.viewer.common.pathfinding;

import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.log.LogDispatcher;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.PriorityQueue;

import javax.imageio.ImageIO;

public class Pathfinder
{

	public static int TILE_SIZE = 100;
	public static int MAX_DEGREE_LONGITUDE = 360;
	public static int MAX_DEGREE_LATITUDE = 180;
	/**
	 * worldSize is computed once, when the class loads, from the three fields above. Changing
	 * TILE_SIZE or the degree limits later does not resize worldSize, codeGrid or any tile array.
	 * With the values shown it is 36000 x 18000 points, 100 points per degree.
	 */
	public static RasterPoint worldSize =  new RasterPoint(MAX_DEGREE_LONGITUDE * TILE_SIZE, MAX_DEGREE_LATITUDE * TILE_SIZE);
	/**
	 * Shared scratch buffer for fillNeighbourCodes, one byte per neighbour offset pair. findPath
	 * passes this same array to every search, so two searches must not run at the same time.
	 */
	public static byte[] neighbourCodes = new byte[8];
	public static BitGrid[] tileMasks = null;
	public static HashMap<RasterPoint, Byte> pointToCode = null;
	public static HashMap<Byte, RasterPoint> codeToPoint = null;
	

	/**
	 * One entry per world point: 36000 * 18000 = 648,000,000 entries. This still fits in an int
	 * (at most 2,147,483,647), so flat indices y * width + x cannot overflow. The array is
	 * allocated when the class loads, before init runs.
	 */
	public static NibbleArray codeGrid = new NibbleArray(  worldSize.x *worldSize.y);
	public static HashMap<RasterPoint, RasterPoint> cameFrom = new HashMap<>();
	public static HashMap<Integer,WeightedByte> bestCosts = new HashMap<>();
	


	

	public enum SearchMode {
	    GEOGRAPHIC,
	    GEOMETRIC,
	    
	}
	


/**
 * Initialize the pathfinder.
 * Builds the code maps, loads the tile masks and marks uniform and polar tiles.
 */
	public static void init()
	{
		System.out.println("Pathfinder.init()");
		// The code maps must exist first, because fillNeighbourCodes and the searches read the
		// static pointToCode and codeToPoint.
		pointToCode = buildPointToCodeMap();
		codeToPoint = buildCodeToPointMap();

		tileMasks = loadTileMasks(worldSize.x, worldSize.y);
		// markOceanTiles reads every bit of every tile, so it needs the full 100 x 100 grids that
		// loadTileMasks creates. Afterwards uniform tiles hold a single bit, and only isLandTile,
		// isWaterTile and isMixedTile may be asked about them.
		markOceanTiles(tileMasks);

		// Runs last and replaces the polar tiles with one-bit grids, whatever markOceanTiles
		// decided for them.
		markPolarRows(tileMasks, worldSize.x, worldSize.y);

		System.out.println("Pathfinder.init(): habe fertig");
	}

	/**
	 * Requires init to have run. The path is built from element 0 of the search result, comes back
	 * ordered from start to goal, and is then pruned in place.
	 */
	public 	static ArrayList<RasterPoint> findPath(RasterPoint start, RasterPoint goal, SearchMode mode)
	{
		System.out.println("pathfinding start");
		RasterPoint searchStart = snapToCoarseRaster(start);
		RasterPoint searchGoal = snapToCoarseRaster(goal);
		ArrayList<Object> tileFrontierResult =hierarchicalSearch(searchStart, searchGoal, tileMasks, neighbourCodes, RasterPoint.NEIGHBOR_OFFSETS, pointToCode, mode);
		System.out.println("pathfinding fertig");
		// The walk back ends only when it lands exactly on start, so it needs an unbroken code
		// chain from goal to start as written by the search.
		ArrayList<RasterPoint> path = Pathfinder.reconstructPath(searchStart, searchGoal, (NibbleArray[]) tileFrontierResult.get(0), codeToPoint, worldSize, tileMasks);
		if (!searchStart.equals(start)) path.add(0, start);
		if (!searchGoal.equals(goal)) path.add(goal);
		System.out.println("calc path fertig, length=" + path.size());
		pruneSmoothPathBackward(path, tileMasks);
		System.out.println("smooth path fertig, length=" + path.size());
		return path;

	}

	private static RasterPoint snapToCoarseRaster(RasterPoint point)
	{
		if (isLandTile(point, tileMasks))
		{
			return new RasterPoint((point.x / 10) * 10, (point.y / 10) * 10);
		}
		return point;
	}


/**
 * Trace path back by following recorded 'cameFrom' parent pointers.
 *
 * @param start Start point
 * @param goal End point
 * @return list of points from goal to start
 */
	private ArrayList<RasterPoint> traceBackCameFrom(RasterPoint start, RasterPoint goal)
	{
		ArrayList<RasterPoint> path = new ArrayList<>();
		RasterPoint current =  goal;

		// Ends only on start. The searches map start to itself in cameFrom, and every other
		// reached point has a parent.
		while (!current.equals(start))
		{
			path.add(current);
			current = cameFrom.get(current);
		}
		path.add(start);
		
		return path;

	}






/**
 * Trace back using bestCosts map and point deltas.
 * Uses absolute deltas from codeToPoint.
 *
 * @param start Start point
 * @param goal End point
 * @return list of points from goal to start
 */
	private ArrayList<RasterPoint> traceBackCosts(RasterPoint start, RasterPoint goal)
	{
		ArrayList<RasterPoint> path = new ArrayList<>();
		RasterPoint current =  goal;

		while (!current.equals(start))
		{
			path.add(current);
			current = current.minusWrapped(codeToPoint.get(bestCosts.get(current)),   worldSize.x, worldSize.y);
		}
		path.add(start);
		
		return path;

	}
	

	
/**
 * Trace back using bestCosts map and neighbour byte codes.
 * Uses relative neighbour-codes from WeightedByte.value.
 *
 * @param start Start point
 * @param goal End point
 * @return list of points from goal to start
 */
	private ArrayList<RasterPoint> traceBackCodes(RasterPoint start, RasterPoint goal)
	{
		ArrayList<RasterPoint> path = new ArrayList<>();
		RasterPoint current =  goal;

		while (!current.equals(start))
		{
			path.add(current);
			byte byte1 = bestCosts.get(current.toIndex()).value;
			current = current.minusWrapped(codeToPoint.get(byte1),   worldSize.x, worldSize.y);
		}
		path.add(start);
		
		return path;

	}
	

/**
 * Trace back using codeGrid byte codes and point deltas.
 * Warning: codeGrid must be consistent for this to work.
 * @param start Start point
 * @param goal End point
 * @return list of points from goal to start
 */
	private ArrayList<RasterPoint> traceBackGrid(RasterPoint start, RasterPoint goal)
	{
		ArrayList<RasterPoint> path = new ArrayList<>();
		RasterPoint current =  goal;

		while (!current.equals(start))
		{
			path.add(current);
			byte byte1 = codeGrid.get(current.toIndex());
			
			if (0 > byte1 || byte1 > 9 )
			{
				System.out.println("current=" + current.x + "," + current.y + " byte1=" + byte1 + " bytedelta=" + codeToPoint.get(byte1));
			
			}
			current = current.minusWrapped(codeToPoint.get(byte1), worldSize.x, worldSize.y);
		}
		path.add(start);
		
		return path;

	}
	


/**
 * Flood-fill walkable area from a start position.
 *
 * @param start Start point
 * @param grid Walkable bitmap
 * @param neighbours Temporary neighbour buffer (filled with filtered neighbours)
 * @param neighbourOffsets Relative neighbour offsets (pairwise x,y)
 * @param visited Visited bitmap (must be sized exactly)
 * @return the emptied work queue
 */
	private LinkedList<RasterPoint> floodFill(RasterPoint start, BitGrid grid, int[] neighbours, int[] neighbourOffsets, BitGrid  visited )
	{
		// Clears all 648,000,000 bits on every call, so visited must cover the whole world.
		for (int i=0; i < worldSize.x*worldSize.y; i++)
			visited.set(i, false);

		LinkedList<RasterPoint> queue = new LinkedList<RasterPoint>();
		queue.add(start);
		// Points are marked when queued, not when popped, so each point enters the queue at most
		// once.
		visited.set(start.y * worldSize.x + start.x, true);
		
		while (!queue.isEmpty())
		{
			RasterPoint current = queue.pop();

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
			
			for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
			{
				if (!visited.get(neighbours[i+1] * worldSize.x + neighbours[i]))
				{
					RasterPoint neighbour = new RasterPoint( neighbours[i], neighbours[i + 1]);
					queue.add(neighbour);
					visited.set(neighbours[i+1] * worldSize.x+ neighbours[i], true);				
				}
			}
		}

		// The loop ends only on an empty queue, so the returned list is always empty; the result
		// is in visited.
		return queue;
	}



/**
 * Perform BFS pathfinding.
 * Records parents in the cameFrom map for reconstruction.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return remaining queue (not directly the path)
 */	
private LinkedList<RasterPoint> bfsPath(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)
{
	LinkedList<RasterPoint> queue = new LinkedList<RasterPoint>();
	queue.add(start);


	cameFrom.clear();
	// start maps to itself, which marks it reached. cameFrom doubles as the visited set and relies
	// on RasterPoint equality by coordinates.
	cameFrom.put(start, start);

	while (!queue.isEmpty())
	{
		RasterPoint current = queue.pop();

		if (current.equals(goal))
			break;

		filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

		for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
		{
			RasterPoint nextPoint = new RasterPoint(neighbours[i], neighbours[i + 1]);
			if (!cameFrom.containsKey(nextPoint))
			{
				queue.add(nextPoint);
				cameFrom.put(nextPoint, current);
			}
		}
	}

return queue;
	}
	

/**
 * Dijkstra point-based pathfinding (cost).
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue containing remaining nodes (not direct path)
 */
	private PriorityQueue<WeightedPoint> dijkstraCost(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)

	{
		PriorityQueue<WeightedPoint> queue = new PriorityQueue<WeightedPoint>();
		queue.add(new WeightedPoint(start, 0.0f));
		HashMap<RasterPoint, Float> costs = new HashMap<>();
		costs.put(start, 0.0f);
		
		cameFrom.clear();
		cameFrom.put(start, start);

		RasterPoint delta = new RasterPoint(0, 0);
		
		while (!queue.isEmpty())
		{
			WeightedPoint entry = queue.poll();
			RasterPoint current = entry.point;

			if (current.equals(goal))
				break;

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

			for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
			{
				RasterPoint nextPoint = new RasterPoint(neighbours[i], neighbours[i + 1]);
				float newCost = costs.get(current) + delta.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

				// A lower cost adds a second entry instead of updating the old one, so stale
				// entries are polled later and expanded again.
				if (!costs.containsKey(nextPoint) || newCost < costs.get(nextPoint))
				{
					costs.put(nextPoint, newCost);
					queue.add(new WeightedPoint(nextPoint, newCost));
					cameFrom.put(nextPoint, current);

				}   
			}
		}

		return queue;
	}



/**
 * Greedy point-based pathfinding ordered by the heuristic only.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue containing remaining nodes
 */
	private PriorityQueue<WeightedPoint> aStarSearch(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)

	{
		PriorityQueue<WeightedPoint> queue = new PriorityQueue<WeightedPoint>();
		queue.add(new WeightedPoint(start, 0.0f));
		
		cameFrom.clear();
		cameFrom.put(start, start);

		RasterPoint delta = new RasterPoint(0, 0);


		while (!queue.isEmpty())
		{
			WeightedPoint entry = queue.poll();
			RasterPoint current = entry.point;

			if (current.equals(goal))
				break;

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

			for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
			{
				RasterPoint nextPoint = new RasterPoint(neighbours[i], neighbours[i + 1]);

				if (!cameFrom.containsKey(nextPoint))
				{
					// Priority is the heuristic alone, and a point's parent is fixed by the first
					// expansion that reaches it, so the path found need not be the cheapest.
					queue.add(new WeightedPoint(nextPoint, delta.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
					cameFrom.put(nextPoint, current);
				}

			}
		}

		return queue;
	}
	

/**
 * A* point-based pathfinding (costs + heuristic).
 * Also computes the neighbour byte code of each step.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue containing remaining nodes
 */
private PriorityQueue<WeightedPoint> aStarSearchWithCodes(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)

{
	PriorityQueue<WeightedPoint> queue = new PriorityQueue<WeightedPoint>();
	queue.add(new WeightedPoint(start, 0.0f));
	
	HashMap<RasterPoint, Float> costs = new HashMap<>();
	costs.put(start, 0.0f);
	
	cameFrom.clear();
	cameFrom.put(start, start);

	RasterPoint delta = new RasterPoint(0, 0);
	RasterPoint cost = new RasterPoint(0, 0);


	while (!queue.isEmpty())
	{
		WeightedPoint entry = queue.poll();
		RasterPoint current = entry.point;

		if (current.equals(goal))
			break;

		filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

		for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
		{
			RasterPoint nextPoint = new RasterPoint(neighbours[i], neighbours[i + 1]);

			float newCost = costs.get(current) + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

			if (!costs.containsKey(nextPoint)  ||  newCost < costs.get(nextPoint))
			{
				costs.put(nextPoint, newCost);
				byte byte1 = Byte.MIN_VALUE;
				try
				{
					byte1 = pointToCode.get(delta.copy(nextPoint).subtract(current)).byteValue();
				}
				catch(Exception e)
				{
					System.out.println("current0=" + current + " next=" + nextPoint + " delta=" + delta.copy(nextPoint).subtract(current) + " code=" + byte1);
				}
				queue.add(new WeightedPoint(nextPoint, newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
				
				cameFrom.put(nextPoint, current);
			}

		}
	}

	return queue;
}




/**
 * A* search storing neighbour byte codes (not absolute points).
 * Populates 'bestCosts' and uses 'pointToCode' to encode each step.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue containing remaining nodes encoded as indices
 */
	private PriorityQueue<WeightedIndex> dijkstraSearchCodes(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)

	{
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		
		bestCosts.clear();
		bestCosts.put(start.toIndex(), new WeightedByte(pointToCode.get(new RasterPoint(0,0)).byteValue(), 0.0f));
		
	

		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint cost = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);


		while (!queue.isEmpty())
		{
			WeightedIndex entry = queue.poll();
			current.fromIndex(entry.index);

			if (current.equals(goal))
				break;

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

			for (int i = 0; i < neighbourOffsets.length && neighbours[i] != Integer.MIN_VALUE; i += 2)
			{
				nextPoint.x = neighbours[i];
				nextPoint.y = neighbours[i+1];
				int currentIndex = current.toIndex();
				int nextIndex = nextPoint.toIndex();

				float newCost = bestCosts.get(currentIndex).weight + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

				if (!bestCosts.containsKey(nextIndex)  ||  newCost < bestCosts.get(nextIndex).weight)
				{
					if (current == null || nextPoint == null) System.out.println("currentaaaa=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y));

					queue.add(new WeightedIndex(nextIndex, newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
					byte byte1 = Byte.MIN_VALUE;
					try
					{
						byte1 = pointToCode.get(delta.moveTo(current, nextPoint, worldSize.x, worldSize.y)).byteValue();
					}
					catch(Exception e)
					{
						System.out.println("current1=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y) + " code=" + worldSize.x*worldSize.y);
					}

					WeightedByte weightedCode = new WeightedByte(byte1, newCost);
					bestCosts.put(nextIndex, weightedCode);
				}
			}
		}

		return queue;
	}





/**
 * A* search using grid-encoded neighbour codes and an integer index in priority queue.
 * Populates the given code grid with neighbour codes for reconstruction.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param codes NibbleArray to store neighbour codes
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue with remaining nodes
 */
	private PriorityQueue<WeightedIndex> aStarGridSearch(RasterPoint start, RasterPoint goal, BitGrid grid, NibbleArray codes, int[] neighbours, int[] neighbourOffsets)
	{
		HashMap<Integer, Float> costs = new HashMap<>();
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		costs.clear();
		costs.put(start.toIndex(), 0.0f);
		// Rewrites all 648,000,000 code slots before every search.
		for (int i = 0; i < worldSize.x*worldSize.y; i++) codes.set(i, (byte) 4);
		codes.set(start.toIndex(), (byte) 4);
		

		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint cost = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);


		while (!queue.isEmpty())
		{
			WeightedIndex entry = queue.poll();
			current.fromIndex(entry.index);

			if (current.equals(goal))
				break;

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
			

		
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{
				if (neighbours[i] != Integer.MIN_VALUE)
				{
					nextPoint.x = neighbours[i];
					nextPoint.y = neighbours[i+1];
					int currentIndex = current.toIndex();
					int nextIndex = nextPoint.toIndex();

					float newCost = costs.get(currentIndex) + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

					if (!costs.containsKey(nextIndex)  ||  newCost < (float) costs.get(nextIndex))
					{
						if (current == null || nextPoint == null) 
						{
							System.out.println("currentaaaa=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y));
						}

						costs.put(nextIndex, newCost);

						queue.add(new WeightedIndex(nextIndex, newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
						byte byte1 = 4;
						try
						{
							byte1 = pointToCode.get(delta.moveTo(current, nextPoint, worldSize.x, worldSize.y)).byteValue();
						}
						catch(Exception e)
						{
							System.out.println("current1=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y) + " code=" + worldSize.x*worldSize.y);
						}

						if (byte1 == 4 || byte1 < 0 || byte1 > 9)
						{
							System.out.println("code invalid fehler");
						}

						codes.set(nextIndex, byte1);
					}
				}
				else
				{
					if (i == 0) System.out.println("111 kein nachbar !!!");
					break;
				}
			}
		}

		// der Weg kann über codes rekonstruiert werden
		return queue;
	}
	
	/**
 * A* search using grid-encoded neighbour codes and a flat cost array.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param codes NibbleArray to store neighbour codes
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return priority queue with remaining nodes
 */
	private PriorityQueue<WeightedIndex> dijkstraGridSearch(RasterPoint start, RasterPoint goal,  BitGrid grid, NibbleArray codes, int[] neighbours, int[] neighbourOffsets)
	{
		// initialize costs
		
		FloatArray costs = new FloatArray(worldSize.x*worldSize.y);
		// Float.MIN_VALUE marks "no cost yet". Only the start gets 0 before the loop.
		for (int i=0; i < worldSize.x*worldSize.y; i++) costs.set(i, Float.MIN_VALUE);
	
		
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		costs.set(start.toIndex(), 0.0f);
		for (int i = 0; i < worldSize.x*worldSize.y; i++) codes.set(i, (byte) 4);
		codes.set(start.toIndex(), (byte) 4);
		


		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint cost = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);


		while (!queue.isEmpty())
		{
			WeightedIndex entry = queue.poll();
			current.fromIndex(entry.index);

			if (current.equals(goal))
				break;


			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
		
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{
				
				if (neighbours[i] != Integer.MIN_VALUE)
				{
					nextPoint.x = neighbours[i];
					nextPoint.y = neighbours[i+1];
					int currentIndex = current.toIndex();
					int nextIndex = nextPoint.toIndex();

					float newCost = costs.get(currentIndex) + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

					if (costs.get(nextIndex) == Float.MIN_VALUE  ||  newCost < costs.get(nextIndex))
					{
						if (current == null || nextPoint == null) 
						{
							System.out.println("currentaaaa=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y));
						}

						costs.set(nextIndex, newCost);

						queue.add(new WeightedIndex(nextIndex, newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
						byte byte1 = 4;
						try
						{
							byte1 = pointToCode.get(delta.moveTo(current, nextPoint, worldSize.x, worldSize.y)).byteValue();
						}
						catch(Exception e)
						{
							System.out.println("current1=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y) + " code=" + worldSize.x*worldSize.y);
						}

						if (byte1 == 4 || byte1 < 0 || byte1 > 9)
						{
							System.out.println("code invalid fehler");
						}

						codes.set(nextIndex, byte1);
					}
				}
				else
				{
					if (i == 0) System.out.println("222 kein nachbar !!!");
					break;
				}
			}

		}

		// der Weg kann über codes rekonstruiert werden
		return queue;
	}


/**
 * Tile-based search variant storing parent indices per tile.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return ArrayList containing [tileCodes, queue]
 */
	public static ArrayList<Object> tileSearch(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)
	{
		IntGrid[] tileCodes = new IntGrid[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCodes[i] = null; } 
		
		FloatArray[] tileCosts = new FloatArray[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCosts[i] = null; } 
		
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		// Start is its own parent. hasLineOfSight from start to start returns true at once, since
		// dx = dy = 0, so the start keeps cost 0.
		tileCosts[start.wrapToTileIndex(worldSize.x, worldSize.y)] = new FloatArray(TILE_SIZE * TILE_SIZE);
		tileCosts[start.wrapToTileIndex(worldSize.x, worldSize.y)].set(start.wrapToLocalIndex(worldSize.x, worldSize.y), 0.0f);
		tileCodes[start.wrapToTileIndex(worldSize.x, worldSize.y)] = new IntGrid(TILE_SIZE * TILE_SIZE);
		tileCodes[start.wrapToTileIndex(worldSize.x, worldSize.y)].set(start.wrapToLocalIndex(worldSize.x, worldSize.y), start.toIndex());

		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint parent = new RasterPoint(0, 0);
		RasterPoint bestParent = new RasterPoint(0, 0);
		
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);
		
		int currentIndex = Integer.MIN_VALUE;
		int nextIndex  = Integer.MIN_VALUE;
		
		int currentTileIndex = Integer.MIN_VALUE;
		int currentLocalIndex = Integer.MIN_VALUE;
		
		int nextTileIndex = Integer.MIN_VALUE;
		int nextLocalIndex = Integer.MIN_VALUE;		
		
		int parentTileIndex = Integer.MIN_VALUE;
		int parentLocalIndex = Integer.MIN_VALUE;	
		
		float cost = Float.MIN_VALUE;
		float cost1 = Float.MIN_VALUE;

		
		RasterPoint goal1 = new RasterPoint(0, 0);
		// goal1 is the goal as set by setWrapped relative to start; the loop ends on goal1, not on
		// goal.
		goal1.setWrapped(start, goal, worldSize.x, worldSize.y);
		
		while (!queue.isEmpty())
		{
			current.fromIndex(queue.poll().index);
			currentIndex =  current.toIndex();
			
			currentTileIndex =  current.wrapToTileIndex(worldSize.x, worldSize.y);
			currentLocalIndex =  current.wrapToLocalIndex(worldSize.x, worldSize.y);
			
			// Every queued point had its tile's arrays created before it was queued: the start
			// above, neighbours further down. This lookup therefore finds an array.
			int code1 = tileCodes[currentTileIndex].get(currentLocalIndex);
			parent.fromIndex(code1);
			
			parentTileIndex =  parent.wrapToTileIndex(worldSize.x, worldSize.y);
			parentLocalIndex =  parent.wrapToLocalIndex(worldSize.x, worldSize.y);
						
			// create the arrays of the current tile if missing
			if (tileCosts[currentTileIndex] == null)  
			{
				tileCosts[currentTileIndex] =  new FloatArray(TILE_SIZE*TILE_SIZE);
			}

			if (tileCodes[currentTileIndex] == null) 
			{
				tileCodes[currentTileIndex] = new IntGrid(TILE_SIZE*TILE_SIZE);
			}

			// only if current cannot be seen from its parent, the cheapest already reached neighbour becomes its parent
			if (!hasLineOfSight(grid, parent.x, parent.y, current.x, current.y, worldSize.x, worldSize.y))
			{
				filterNeighboursWithCost(delta, grid, tileCosts, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);

				// Integer.MAX_VALUE as a float, about 2.1e9, so any reached neighbour is cheaper.
				cost1 = Integer.MAX_VALUE;

				for (int i = 0; i < neighbourOffsets.length; i += 2)
				{
					if (neighbours[i] != Integer.MIN_VALUE)
					{
						nextPoint.x = neighbours[i];
						nextPoint.y = neighbours[i+1];
						nextTileIndex = nextPoint.wrapToTileIndex(worldSize.x, worldSize.y);
						nextLocalIndex = nextPoint.wrapToLocalIndex(worldSize.x, worldSize.y);
					
						float parentCost = tileCosts[nextTileIndex].get(nextLocalIndex);
						float tempCost = parentCost +  delta.distanceFrom(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

						if (tempCost < cost1)
						{
							cost1 = tempCost;
							bestParent.x = nextPoint.x;
							bestParent.y = nextPoint.y;
						}
					}
					else 
					{
						if (i == 0) System.out.println("kein nachbar xxx !!!");
						break;
					}
				}

				tileCosts[currentTileIndex].set(currentLocalIndex, cost1);
				
				// store the index of the best parent of current
				int bestCode = Integer.MIN_VALUE;
				try
				{
					bestCode = bestParent.toIndex();
				}
				catch(Exception e)
				{
					System.out.println("current1=" + current + " next=" + nextPoint + " code=" + worldSize.x*worldSize.y);
				}

				if (bestCode == Integer.MIN_VALUE)
				{
					System.out.println("xxx code0 invalid fehler");
				}

				tileCodes[currentTileIndex].set(currentLocalIndex, bestCode);
			}
			
			
			if (current.equals(goal1))
			{
				break;
			}
			
			// lade parent
			code1 = tileCodes[currentTileIndex].get(currentLocalIndex);
			parent.fromIndex(code1);
			parentTileIndex =  parent.wrapToTileIndex(worldSize.x, worldSize.y);
			parentLocalIndex =  parent.wrapToLocalIndex(worldSize.x, worldSize.y);
	
			
			filterWalkableNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
			
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{
				if (neighbours[i] != Integer.MIN_VALUE)
				{
					nextPoint.x = neighbours[i];
					nextPoint.y = neighbours[i+1];
					nextIndex = nextPoint.toIndex();

					nextTileIndex =  nextPoint.wrapToTileIndex(worldSize.x, worldSize.y);
					nextLocalIndex =  nextPoint.wrapToLocalIndex(worldSize.x, worldSize.y);
					
					
					if (tileCosts[nextTileIndex] == null) 
					{
						tileCosts[nextTileIndex] =  new FloatArray(TILE_SIZE*TILE_SIZE);
					}

					if (tileCodes[nextTileIndex] == null  )
					{
						tileCodes[nextTileIndex] = new IntGrid(TILE_SIZE*TILE_SIZE);
					}


					// The stored cost is measured from current's parent; the queue priority below
					// is measured via current.
					float newCost = tileCosts[parentTileIndex].get(parentLocalIndex) + delta.distanceFrom(parent, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);
					if (tileCosts[nextTileIndex].get(nextLocalIndex) == Float.MIN_VALUE  ||  newCost < tileCosts[nextTileIndex].get(nextLocalIndex))
					{
						if (current == null || nextPoint == null) 
						{
							System.out.println("currentbbbb=" + current + " next=" + nextPoint);
						}

						tileCosts[nextTileIndex].set(nextLocalIndex, newCost);
						float combinedCost = tileCosts[currentTileIndex].get(currentLocalIndex) + delta.distanceFrom(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);
						queue.add(new WeightedIndex(nextIndex, combinedCost +  delta.estimateDistance(goal1, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
						int code = Integer.MIN_VALUE;
						try
						{
							code = parent.toIndex();
						}
						catch(Exception e)
						{
							System.out.println("current2=" + current + " next=" + nextPoint + " code=" + worldSize.x*worldSize.y);
						}
						
						if (code == Integer.MIN_VALUE)
						{
							System.out.println("code1 invalid fehler");
						}

						// The stored parent is current's parent as a full flat index, which
						// rebuildPath decodes.
						tileCodes[nextTileIndex].set(nextLocalIndex, code);
			
					}
				}
				else
				{
					if (i == 0) System.out.println("jgjhgjhg kein nachbar !!!");
					break;
				}
			}
		}
		ArrayList<Object> list = new ArrayList<>();
		list.add(tileCodes);
		list.add(queue);
		return list;
	}
	
	

	/**
 * Tile-based search variant simple version.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @return ArrayList containing [tileCodes, queue]
 */
	public static ArrayList<Object> tileSearchSimple(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets)
	{
		IntGrid[] tileCodes = new IntGrid[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCodes[i] = null; } 
		
		FloatArray[] tileCosts = new FloatArray[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCosts[i] = null; } 
		
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		tileCosts[start.wrapToTileIndex(worldSize.x, worldSize.y)] = new FloatArray(TILE_SIZE * TILE_SIZE);
		tileCosts[start.wrapToTileIndex(worldSize.x, worldSize.y)].set(start.wrapToLocalIndex(worldSize.x, worldSize.y), 0.0f);
		tileCodes[start.wrapToTileIndex(worldSize.x, worldSize.y)] = new IntGrid(TILE_SIZE * TILE_SIZE);
		tileCodes[start.wrapToTileIndex(worldSize.x, worldSize.y)].set(start.wrapToLocalIndex(worldSize.x, worldSize.y), start.toIndex());

		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint parent = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);
		
		int currentIndex = Integer.MIN_VALUE;
		int nextIndex  = Integer.MIN_VALUE;
		
		int currentTileIndex = Integer.MIN_VALUE;
		int currentLocalIndex = Integer.MIN_VALUE;
		
		int nextTileIndex = Integer.MIN_VALUE;
		int nextLocalIndex = Integer.MIN_VALUE;		
		
		int parentTileIndex = Integer.MIN_VALUE;
		int parentLocalIndex = Integer.MIN_VALUE;	
		
		float cost = Float.MIN_VALUE;

		
		RasterPoint goal1 = new RasterPoint(0, 0);
		goal1.setWrapped(start, goal, worldSize.x, worldSize.y);
		
		while (!queue.isEmpty())
		{
			current.fromIndex(queue.poll().index);
			
			// Tested before expansion, so goal1 itself is never expanded.
			if (current.equals(goal1))
			{
				break;
			}
			
			currentTileIndex =  current.wrapToTileIndex(worldSize.x, worldSize.y);
			currentLocalIndex =  current.wrapToLocalIndex(worldSize.x, worldSize.y);
			
			int code1 = tileCodes[currentTileIndex].get(currentLocalIndex);
			parent.fromIndex(code1);
			
			parentTileIndex =  parent.wrapToTileIndex(worldSize.x, worldSize.y);
			parentLocalIndex =  parent.wrapToLocalIndex(worldSize.x, worldSize.y);

			filterWalkableNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
			
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{
				if (neighbours[i] != Integer.MIN_VALUE)
				{
					nextPoint.x = neighbours[i];
					nextPoint.y = neighbours[i+1];
					nextIndex = nextPoint.toIndex();

					nextTileIndex =  nextPoint.wrapToTileIndex(worldSize.x, worldSize.y);
					nextLocalIndex =  nextPoint.wrapToLocalIndex(worldSize.x, worldSize.y);
					
					if (tileCosts[nextTileIndex] == null) 
					{
						tileCosts[nextTileIndex] =  new FloatArray(TILE_SIZE*TILE_SIZE);
						
					}

					if (tileCodes[nextTileIndex] == null  )
					{
						tileCodes[nextTileIndex] = new IntGrid(TILE_SIZE*TILE_SIZE);
					}


					// next is reached from current if the parent cannot see it, else directly from the parent
					if (!hasLineOfSight(grid, parent.x, parent.y, nextPoint.x, nextPoint.y, worldSize.x, worldSize.y))
					{
						float newCost = tileCosts[currentTileIndex].get(currentLocalIndex) + delta.distanceFrom(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);
						if (tileCosts[nextTileIndex].get(nextLocalIndex) == Float.MIN_VALUE  ||  newCost < tileCosts[nextTileIndex].get(nextLocalIndex))
						{
							if (current == null || nextPoint == null) 
							{
								System.out.println("currentaaaa=" + current + " next=" + nextPoint);
							}

							tileCosts[nextTileIndex].set(nextLocalIndex, newCost);
							queue.add(new WeightedIndex(nextIndex, newCost +  delta.estimateDistance(goal1, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
							int code = Integer.MIN_VALUE;
							try
							{
								code = current.toIndex();
							}
							catch(Exception e)
							{
								System.out.println("current1=" + current + " next=" + nextPoint + " code=" + worldSize.x*worldSize.y);
							}

							if (code == Integer.MIN_VALUE)
							{
								System.out.println("code0 invalid fehler");
							}


							tileCodes[nextTileIndex].set(nextLocalIndex, code);
						}


					}
					else
					{
						// Parent sees next: next is credited with the parent's cost plus the
						// direct distance, and the parent is stored as next's parent.
						float newCost = tileCosts[parentTileIndex].get(parentLocalIndex) + delta.distanceFrom(parent, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);
						if (tileCosts[nextTileIndex].get(nextLocalIndex) == Float.MIN_VALUE  ||  newCost < tileCosts[nextTileIndex].get(nextLocalIndex))
						{
							if (current == null || nextPoint == null) 
							{
								System.out.println("currentbbbb=" + current + " next=" + nextPoint);
							}

							tileCosts[nextTileIndex].set(nextLocalIndex, newCost);
							// The priority goes via current even though the stored cost goes via
							// the parent.
							float newCost1 = tileCosts[currentTileIndex].get(currentLocalIndex) + delta.distanceFrom(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);
							queue.add(new WeightedIndex(nextIndex, newCost1 +  delta.estimateDistance(goal1, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
							int code = Integer.MIN_VALUE;
							try
							{
								code = parent.toIndex();
							}
							catch(Exception e)
							{
								System.out.println("current2=" + current + " next=" + nextPoint + " code=" + worldSize.x*worldSize.y);
							}

							if (code == Integer.MIN_VALUE)
							{
								System.out.println("code1 invalid fehler");
							}

							tileCodes[nextTileIndex].set(nextLocalIndex, code);
			
						}
					}
				}
				else
				{
					if (i == 0) System.out.println("333 kein nachbar !!!");
					break;
				}
			}
		}
		ArrayList<Object> list = new ArrayList<>();
		list.add(tileCodes);
		list.add(queue);
		return list;
	}
	
	
	
	/**
 * Build per-tile code grids by running an A* search over the given grid.
 *
 * @param start Start point
 * @param goal End point
 * @param grid Walkable grid
 * @param neighbours Temporary neighbours buffer
 * @param neighbourOffsets Relative neighbour offsets
 * @param pointToCode Map from delta points to byte codes (not used, the shared map is used)
 * @return array of per-tile NibbleArray code grids
 */
	public static NibbleArray[] buildCodeGrids(RasterPoint start, RasterPoint goal, BitGrid grid, int[] neighbours, int[] neighbourOffsets, HashMap<RasterPoint, Byte> pointToCode)
	{
		NibbleArray[] codeGrids =  new NibbleArray[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { codeGrids[i] = null; } 
		
		HashMap<Integer, Float> costs = new HashMap<>();

		
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));
		costs.put(start.toIndex(), 0.0f);
		codeGrids[start.toTileIndex()] = new NibbleArray(TILE_SIZE*TILE_SIZE);
		codeGrids[start.toTileIndex()].set(start.toLocalIndex(), (byte) 4);
		


		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint cost = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);
		
		int currentIndex = Integer.MIN_VALUE;
		int nextIndex  = Integer.MIN_VALUE;
		
		int currentTileIndex = Integer.MIN_VALUE;
		int currentLocalIndex = Integer.MIN_VALUE;
		
		int nextTileIndex = Integer.MIN_VALUE;
		int nextLocalIndex = Integer.MIN_VALUE;
		
		float cost1 = Float.MIN_VALUE;
		int deleteCounter = 0;
		
		
		while (!queue.isEmpty())
		{
			current.fromIndex(queue.poll().index);
			
			if (current.equals(goal))
			{
				break;
			}
			currentIndex =  current.toIndex();
			currentTileIndex =  current.toTileIndex();
			currentLocalIndex =  current.toLocalIndex();

			filterVisibleNeighbours(grid, current.x, current.y, neighbourOffsets, neighbours, worldSize.x, worldSize.y);
			
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{

				if (neighbours[i] != Integer.MIN_VALUE)
				{
					nextPoint.x = neighbours[i];
					nextPoint.y = neighbours[i+1];
					nextIndex = nextPoint.toIndex();

					nextTileIndex =  nextPoint.toTileIndex();
					nextLocalIndex =  nextPoint.toLocalIndex();
					
					
					if (codeGrids[nextTileIndex] == null) 
					{
						codeGrids[nextTileIndex] = new NibbleArray(TILE_SIZE*TILE_SIZE);
					}

					float newCost = costs.get(currentIndex) + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC);

					if (!costs.containsKey(nextIndex)  ||  newCost < (float)  costs.get(nextIndex))
					{
						if (current == null || nextPoint == null) 
						{
							System.out.println("currentaaaa=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y));
						}

						costs.put(nextIndex, newCost);
						queue.add(new WeightedIndex(nextIndex, newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, SearchMode.GEOMETRIC)));
						byte byte1 = 4;
						try
						{
							byte1 = Pathfinder.pointToCode.get(delta.moveTo(current, nextPoint, worldSize.x, worldSize.y)).byteValue();
						}
						catch(Exception e)
						{
							System.out.println("current1=" + current + " next=" + nextPoint + " delta=" + delta.moveTo(current, nextPoint, worldSize.x, worldSize.y) + " code=" + worldSize.x*worldSize.y);
						}

						if (byte1 == 4 || byte1 < 0 || byte1 > 9) 
						{
							System.out.println("code invalid fehler");
						}

						codeGrids[nextTileIndex].set(nextLocalIndex, byte1);
					}
				}
				else
				{
					if (i == 0) System.out.println("444 kein nachbar !!!");
					break;
				}
			}

		}
		System.out.println("delcounter=" + deleteCounter);
		return codeGrids;
	}
	
	

	/**
 * A* search on the tile masks. Uniform tiles of the set type are searched on a coarse
 * raster (every 10th point), mixed tiles on the full raster. Parents are stored as
 * neighbour codes per tile.
 */
	public static ArrayList<Object> hierarchicalSearch(RasterPoint start, RasterPoint goal, BitGrid[] grids, byte[] neighbours, int[] neighbourOffsets, HashMap<RasterPoint, Byte> pointToCode, SearchMode mode)
	{
		NibbleArray[] tileCodes = new NibbleArray[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCodes[i] = null; } 
		
		FloatArray[] tileCosts = new FloatArray[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i <  MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++ ) { tileCosts[i] = null; } 
		
		// initialize queue with index and weight
		PriorityQueue<WeightedIndex> queue = new PriorityQueue<>();
		queue.add(new WeightedIndex(start.toIndex(), 0.0f));

		
		RasterPoint startPoint = new RasterPoint(start.x, start.y);
		int step;

		if (isLandTile(start, grids))
		{
			// Snapping for an isLandTile tile: the tile base plus the coarse cell coordinate 0..9.
			// Example: (12345, 5678) becomes (12300 + 4, 5600 + 7) = (12304, 5607) with step 10,
			// so that tile's arrays hold 10 * 10 = 100 entries.
			startPoint.set((startPoint.x / TILE_SIZE) * TILE_SIZE + (startPoint.x % TILE_SIZE) / 10, (startPoint.y / TILE_SIZE) * TILE_SIZE + (startPoint.y % TILE_SIZE) / 10);
			step = 10;
		}
		else
		{
			// Other tiles keep full resolution: step 100 and arrays of 10,000 entries.
			step = TILE_SIZE;
		}

		int startTileIndex =  startPoint.toTileIndex();
		int startLocalIndex =  startPoint.toLocalIndex(step);
		
		// Every tile's arrays are sized by the step of the first point that touches it. That step
		// follows from the tile's type, which does not change during the search, so the sizes stay
		// consistent.
		tileCosts[startTileIndex] = new FloatArray(step * step);
		tileCosts[startTileIndex].set(startLocalIndex, 0.0f);

		tileCodes[startTileIndex] = new NibbleArray(step * step);
		// The start's own code is never read back, because reconstructPath stops when it reaches
		// start.
		tileCodes[startTileIndex].set(startLocalIndex, (byte) 0);
		

		RasterPoint delta = new RasterPoint(0, 0);
		RasterPoint cost = new RasterPoint(0, 0);
		RasterPoint nextPoint = new RasterPoint(0, 0);
		RasterPoint current = new RasterPoint(0, 0);
		RasterPoint currentSnapped = new RasterPoint(0, 0);
		RasterPoint nextSnapped = new RasterPoint(0, 0);
		
		int nextTileIndex = Integer.MIN_VALUE;

		int currentTileIndex = Integer.MIN_VALUE;
		int currentLocalIndex = Integer.MIN_VALUE;

		byte byte1 = Byte.MIN_VALUE;

		float stepCost = Float.MIN_VALUE;
		
		int nextTileStep = 1;
		
		int deleteCounter = 0;
		
		while (!queue.isEmpty())
		{

			current.fromIndex(queue.poll().index);
			
			// The goal test compares the real, unsnapped point, so the search ends only when a
			// step lands exactly on goal.
			if (current.equals(goal))
			{
				break;
			}
			
			// Costs and codes are kept per snapped cell, while the queue holds real points. All
			// points of one coarse cell therefore share one cost and one code.
			currentSnapped.set(current);

			if (isLandTile(current, grids))
			{
				currentSnapped.set((currentSnapped.x / TILE_SIZE) * TILE_SIZE + (currentSnapped.x % TILE_SIZE) / 10, (currentSnapped.y / TILE_SIZE) * TILE_SIZE + (currentSnapped.y % TILE_SIZE) / 10);
				nextTileStep = 10;
			}
			else
			{
				nextTileStep = TILE_SIZE;
			}

			currentTileIndex = currentSnapped.toTileIndex();
			currentLocalIndex = currentSnapped.toLocalIndex(nextTileStep);


			// Neighbour codes are computed for the real point, not for the snapped one.
			fillNeighbourCodes(grids, current, neighbourOffsets, neighbours, worldSize);

			// Codes are packed from index 0, so the first Byte.MIN_VALUE ends the list.
			for (int i = 0; i < neighbours.length; i++)
			{

				byte1 = neighbours[i];
				if (byte1 != Byte.MIN_VALUE)
				{
					try
					{
						if (codeToPoint.containsKey(byte1) == false) System.out.println(" ccccc");
						// delta now refers to the RasterPoint stored in codeToPoint. It is only
						// read here; changing it would change the map.
						delta = codeToPoint.get(byte1);
					}
					catch(Exception e)
					{
						System.out.println("current1=" + current + " code=" + byte1 + " n=" + delta);
					}

					// Both coordinates wrap, so a step past x = 35999 continues at x = 0.
					nextPoint.set(RasterPoint.wrapIndex(current.x+delta.x, worldSize.x), RasterPoint.wrapIndex(current.y+delta.y, worldSize.y));

					nextSnapped.set(nextPoint);
					if (isLandTile(nextPoint, grids))
					{
						nextSnapped.set((nextSnapped.x / TILE_SIZE) * TILE_SIZE + (nextSnapped.x % TILE_SIZE) / 10, (nextSnapped.y / TILE_SIZE) * TILE_SIZE + (nextSnapped.y % TILE_SIZE) / 10);
						nextTileStep = 10;
						if (0 > nextSnapped.x % TILE_SIZE || nextSnapped.x % TILE_SIZE > 9 || 0 > nextSnapped.y % TILE_SIZE || nextSnapped.y % TILE_SIZE > 9)
						{
							System.out.println("fehler next.x,y=" + nextSnapped.x + "," + nextSnapped.y);
						}
					}
					else
					{
						nextTileStep = TILE_SIZE;
					}
					
					
					nextTileIndex = nextSnapped.toTileIndex();
					int nextLocalIndex = nextSnapped.toLocalIndex(nextTileStep);

					
					if (tileCosts[nextTileIndex] == null)
					{
						tileCosts[nextTileIndex] = new FloatArray(nextTileStep * nextTileStep);
					}

					if (tileCodes[nextTileIndex] == null)
					{
						tileCodes[nextTileIndex] = new NibbleArray(nextTileStep * nextTileStep);
					}

					
					// The step is measured between the real points with the requested mode and
					// added to the cost stored for current's snapped cell.
					float newCost = tileCosts[currentTileIndex].get(currentLocalIndex) + cost.distanceTo(current, nextPoint, worldSize.x, worldSize.y, mode);
					// A cell counts as unreached while it holds Float.MIN_VALUE. That is the
					// smallest positive float, not the most negative one, so it works only as an
					// equality marker.
					if (tileCosts[nextTileIndex].get(nextLocalIndex) == Float.MIN_VALUE || newCost < tileCosts[nextTileIndex].get(nextLocalIndex))
					{
						if (current == null || nextPoint == null)
						{
							System.out.println("fehler: currentaaaa=" + current + " next=" + nextPoint);
						}

						tileCosts[nextTileIndex].set(nextLocalIndex, newCost);
						// Priority is the cost so far plus the heuristic to goal. Older entries
						// stay in the queue when a cheaper one is added, so a point may be polled
						// more than once.
						queue.add(new WeightedIndex(nextPoint.toIndex(), newCost + cost.heuristicDistanceTo(goal, nextPoint, worldSize.x, worldSize.y, mode)));

						// The code is the direction from current to nextPoint; reconstructPath
						// subtracts it to step back.
						tileCodes[nextTileIndex].set(nextLocalIndex, byte1);
					}

				}
				else
				{
					if (i == 0) System.out.println("555 kein nachbar !!!");
					break;
				}

			}

		}

		// Element 0 is the NibbleArray[] of codes, element 1 the remaining queue.
		ArrayList<Object> list = new ArrayList<>();
		list.add(tileCodes);
		list.add(queue);
		return list;
	}
	
	
	/**
	 * Replaces every tile whose 10,000 bits are all equal with a one-bit grid: all unset goes to
	 * markLandTile, all set to markWaterTile. Mixed tiles keep their full grid. It must run while
	 * every tile still has its full grid.
	 */
	private static  void markOceanTiles(BitGrid[] tileMasks)
	{
		RasterPoint tilePoint  = new RasterPoint(0, 0);
		int cwasser = 0;
		int cland = 0;
		int cwasserland = 0;
				
		for (int x = 0; x < worldSize.x / TILE_SIZE; x++)
		{
			for (int y = 0; y < worldSize.y / TILE_SIZE; y++)
			{
				int watercount = 0;
				int landcount = 0;
				
				// 100 here equals TILE_SIZE; the loops depend on that.
				for (int localx = 0; localx < 100; localx++)
				{
					for (int localy = 0; localy < 100; localy++)
					{
						tilePoint.x = x * TILE_SIZE  + localx;
						tilePoint.y = y * TILE_SIZE  + localy;

						if (tileMasks[tilePoint.toTileIndex()].get(tilePoint.toLocalIndex()))
							watercount++;
						else
							landcount++;
					}
				}
				// The three counters only feed the log line. Their sum is always the 64,800 tiles
				// of the world.
				cwasser = watercount == 100*100? cwasser+1 : cwasser;
				cland = landcount == 100*100? cland+1 : cland;
				cwasserland =  watercount > 0 && watercount < 100*100? cwasserland+1 : cwasserland;

				if (landcount == TILE_SIZE*TILE_SIZE)
				{
					tilePoint.x = x * TILE_SIZE;
					tilePoint.y = y * TILE_SIZE;
					markLandTile(tileMasks, tilePoint);
				}

				if (watercount == TILE_SIZE*TILE_SIZE)
				{
					tilePoint.x = x * TILE_SIZE ;
					tilePoint.y = y * TILE_SIZE;
					markWaterTile(tileMasks, tilePoint);
				}
			}
		}

		System.out.println( " cwasser=" + cwasser + " cland=" + cland + " cwasserland=" + cwasserland + " c_all=" + (cwasser+cland+cwasserland) +" MAX_DEGREE_LONGITUDE*MAX_DEGREE_LATITUDE=" + MAX_DEGREE_LONGITUDE*MAX_DEGREE_LATITUDE);
	
	}


	/**
 * Writes the wrapped neighbours of (current_x, current_y) that are set in the grid
 * pairwise into neighbours; the remaining slots are filled with Integer.MIN_VALUE.
 */
		public static void filterVisibleNeighbours(BitGrid grid, int current_x, int current_y, int[] offx, int[] neighbours, int width, int height)
		{

			int count = 0;
			int next_x = Integer.MIN_VALUE;
			int next_y = Integer.MIN_VALUE;

			for (int i = 0; i < offx.length; i += 2)
			{
				next_x = RasterPoint.wrapIndex(current_x+offx[i], width);
				next_y = RasterPoint.wrapIndex(current_y+offx[i+1], height);
				if (grid.get(next_y*width + next_x) == true)
				{
					neighbours[count] = next_x;
					neighbours[count+1] = next_y;
					count += 2;
				}
			}

			// The Integer.MIN_VALUE fill is the end marker the callers test for. neighbours must
			// be at least offx.length long.
			for (int i = count; i < offx.length; i += 1)
			{
				neighbours[i] = Integer.MIN_VALUE;
			}
		}



		/**
		 * Writes at most one direction code per neighbour offset into neighbours, packed from
		 * index 0, then fills the rest with Byte.MIN_VALUE. Callers stop at the first
		 * Byte.MIN_VALUE. neighbours needs at least neighbourOffsets.length / 2 slots.
		 */
		public static void fillNeighbourCodes(BitGrid[] tileMasks, RasterPoint current, int[] neighbourOffsets, byte[] neighbours, RasterPoint worldSize )
		{

			int count = 0;
			byte byte1 =  Byte.MIN_VALUE;

			RasterPoint nextTile = new RasterPoint(0, 0);
			RasterPoint delta1 = new RasterPoint(0, 0);
			RasterPoint nextTileStepVector = new RasterPoint(0, 0);
			RasterPoint nextTileSteped = new RasterPoint(0, 0);
			
			for (int i = 0; i < neighbourOffsets.length; i += 2)
			{
				delta1.set(neighbourOffsets[i], neighbourOffsets[i+1]);

				nextTile.set(RasterPoint.wrapIndex(current.x+delta1.x, worldSize.x), RasterPoint.wrapIndex(current.y+delta1.y, worldSize.y));

				// A target in a tile that isWaterTile reports never yields a neighbour, neither a
				// fine nor a coarse one.
				if (isWaterTile(nextTile, tileMasks) == false)
				{
						// isLandTile is tested before get because a uniform tile holds a single
						// bit, so toLocalIndex would address past it. A set bit in a mixed tile
						// gives a one-point step.
						if (isLandTile(nextTile, tileMasks) == false && tileMasks[nextTile.toTileIndex()].get(nextTile.toLocalIndex()))
						{
							try
							{
							// If the lookup throws, the code left over from the previous offset,
							// or Byte.MIN_VALUE for the first, is written instead.
							byte1 =  pointToCode.get(delta1).byteValue();
							}
							catch(Exception e)
							{
								System.out.println(" ggg next=" + nextTile + " code=" + byte1);
							}

							neighbours[count] = byte1;
							count += 1;
						}
						else
						{
							// Reached for a target in an isLandTile tile or on an unset bit of a
							// mixed tile. A ten-point step in the same direction is tried first.
							// Example: offset (1,-1) from (12340, 5600) tries (12350, 5590).
							nextTileStepVector.set(neighbourOffsets[i]*10, neighbourOffsets[i+1]*10);
							nextTileSteped.set(RasterPoint.wrapIndex(current.x+nextTileStepVector.x, worldSize.x), RasterPoint.wrapIndex(current.y+nextTileStepVector.y, worldSize.y));

							// Into an isLandTile tile the coarse step is taken only onto points whose
							// coordinates are both multiples of 10, the only points its coarse raster
							// represents. From such a tile it may also land on a set bit of a mixed
							// tile. The cells passed over must be clear.
							if ((isLandTile(nextTileSteped, tileMasks) == true &&nextTileSteped.x % 10 == 0 && nextTileSteped.y % 10 == 0
									|| isLandTile(current, tileMasks) == true && isMixedTile(nextTileSteped, tileMasks) == true && tileMasks[nextTileSteped.toTileIndex()].get(nextTileSteped.toLocalIndex()))
									&& isSegmentClear(tileMasks, current, new RasterPoint(current.x + nextTileStepVector.x, current.y + nextTileStepVector.y), worldSize.x, worldSize.y))
							{
								try
								{
									byte1 =  pointToCode.get(nextTileStepVector).byteValue();
								}
								catch(Exception e)
								{
									
									System.out.println(" fff next=" + nextTileSteped + " code=" + byte1);
								}

								neighbours[count] = byte1;
								count += 1;
							}
							else if (isLandTile(nextTile, tileMasks) == true && nextTile.x % 10 == 0 && nextTile.y % 10 == 0)
							{

								
								// Fallback: a one-point step, again only onto a multiple-of-10
								// point inside an isLandTile tile.
								try
								{
									byte1 =  pointToCode.get(delta1).byteValue();
								}
								catch(Exception e)
								{
									System.out.println(" hhh next=" + nextTile + " code=" + byte1);
								}

								neighbours[count] = byte1;
								count += 1;
							}

					}
				}
			}

			for (int i = count; i < neighbours.length; i += 1)
			{
				neighbours[i] = Byte.MIN_VALUE;
			}

			

		}
		
		
		/**
		 * One bit, unset. isWaterTile matches this shape and isLandTile does not, so
		 * fillNeighbourCodes and isSegmentClear treat such a tile as blocked as a whole.
		 */
		public static void markLandTile(BitGrid[] tileMasks, RasterPoint nextTile)
		{
			tileMasks[nextTile.toTileIndex()] = new BitGrid(1);
			tileMasks[nextTile.toTileIndex()].set(0, false);
		}

		/**
		 * One bit, set. isLandTile matches this shape: the searches walk such tiles on the coarse
		 * 10-point raster, and isSegmentClear lets lines pass through them.
		 */
		public static void markWaterTile(BitGrid[] tileMasks, RasterPoint nextTile)
		{
			tileMasks[nextTile.toTileIndex()] = new BitGrid(1);
			tileMasks[nextTile.toTileIndex()].set(0, true);
		}

		/**
		 * Uniformity is read from the length of the backing bits array. This relies on full tile
		 * grids having a backing array longer than one element.
		 */
		public static boolean isWaterTile(RasterPoint nextTile, BitGrid[] tileMasks)
		{
			return tileMasks[nextTile.toTileIndex()].bits.length == 1 && tileMasks[nextTile.toTileIndex()].get(0) == false;
		}

	
	public static boolean isLandTile(RasterPoint nextTile, BitGrid[] tileMasks)
	{
		return tileMasks[nextTile.toTileIndex()].bits.length == 1 && tileMasks[nextTile.toTileIndex()].get(0) == true;
	}
		
	/**
	 * True for every tile that still holds a full grid; only such tiles may be read with
	 * toLocalIndex.
	 */
	public static boolean isMixedTile(RasterPoint nextTile, BitGrid[] tileMasks)
	{
		return tileMasks[nextTile.toTileIndex()].bits.length > 1;
	}
	


/**
 * Writes the neighbours of (x, y) that are set in the grid (looked up wrapped)
 * pairwise into neighbours, unwrapped; the remaining slots are filled with Integer.MIN_VALUE.
 */
	public static void filterWalkableNeighbours(BitGrid grid, int x, int y, int[] offx, int[] neighbours, int width, int height)
	{
		int count = 0;

		for (int i = 0; i < offx.length; i += 2)
		{
			
				if (grid.getWrapped(x + offx[i], y + offx[i+1], width, height)) 
				{
					// Stored unwrapped, so a neighbour left of x = 0 is written as -1; only the
					// lookup wraps.
					neighbours[count] = x + offx[i];
					neighbours[count+1] = y + offx[i+1];
					count += 2;
				}

		}

		for (int i = count; i < offx.length; i += 1)
		{
			neighbours[i] = Integer.MIN_VALUE;
		}

	}
	
	
	
/**
 * Like filterWalkableNeighbours, but keeps only neighbours that already have a cost.
 * Creates missing cost arrays of the touched tiles.
 */
	public static void filterNeighboursWithCost(RasterPoint next, BitGrid grid, FloatArray[] tileCosts, int x, int y, int[] offx, int[] neighbours, int width, int height)
	{
		int count = 0;
		
		for (int i = 0; i < offx.length; i += 2)
		{
			
			int next_x = x + offx[i];
			int next_y = y + offx[i+1];

			next.x = next_x;
			next.y = next_y;

			int nextTileIndex =  next.wrapToTileIndex(width, height);
			int nextLocalIndex =  next.wrapToLocalIndex(width, height);

			// Creates the cost array even for neighbours that are then skipped, so calling this
			// allocates tile arrays as a side effect.
			if (tileCosts[nextTileIndex] == null) 
			{
				tileCosts[nextTileIndex] =  new FloatArray(TILE_SIZE*TILE_SIZE);
			}

			// A neighbour qualifies only if it is walkable and its cost differs from the
			// Float.MIN_VALUE marker.
			if (grid.getWrapped(next_x, next_y, width, height) == true && tileCosts[nextTileIndex].get(nextLocalIndex) != Float.MIN_VALUE)
			{
				neighbours[count] = next_x;
				neighbours[count+1] = next_y;
				count += 2;
			}

		}

		for (int i = count; i < offx.length; i += 1)
		{
			neighbours[i] = Integer.MIN_VALUE;
		}
	}
	


	
	/**
 * Reconstruct path using tileCodes (NibbleArray[]), codeToPoint and tileMasks.
 * Uses tile-local coarse coordinates for uniform tiles.
 *
 * @param start Start point (absolute coordinates)
 * @param goal Goal point (absolute coordinates)
 * @param tileCodes Array of NibbleArray containing parent codes
 * @param codeToPoint Map code -> delta point
 * @param worldSize World size
 * @param tileMasks Mask to test tile types
 * @return List of RasterPoint from start to goal
 */
	public static ArrayList<RasterPoint> reconstructPath(RasterPoint start, RasterPoint goal, NibbleArray[] tileCodes, HashMap<Byte, RasterPoint> codeToPoint, RasterPoint worldSize, BitGrid[] tileMasks)
	{
		 ArrayList<RasterPoint>  path = new  ArrayList<RasterPoint>();
		
		RasterPoint current =  goal;
		RasterPoint currentSnapped = new RasterPoint(0, 0);
		
		int currentTileIndex = Integer.MIN_VALUE;
		int currentLocalIndex = Integer.MIN_VALUE;
		int currentTileStep = 1;

		byte byte1 =  Byte.MIN_VALUE;
		
		while (!current.equals(start))
		{
			path.add(current);
			
			currentSnapped.set(current);
			
			// Must snap exactly as hierarchicalSearch did, or the lookup reads a different slot of
			// the tile arrays.
			if (isLandTile(current, tileMasks) )
			{
				currentTileStep = 10;
				currentSnapped.set((currentSnapped.x / TILE_SIZE) * TILE_SIZE + (currentSnapped.x % TILE_SIZE) / 10, (currentSnapped.y / TILE_SIZE) * TILE_SIZE + (currentSnapped.y % TILE_SIZE) / 10);
				if (0 > currentSnapped.x % TILE_SIZE || currentSnapped.x % TILE_SIZE > 9 || 0 > currentSnapped.y % TILE_SIZE || currentSnapped.y % TILE_SIZE > 9)
				{
					System.out.println("fehler current.x,y=" + currentSnapped.x + "," + currentSnapped.y);
				}
			}
			else
			{
				currentTileStep = TILE_SIZE;
			}
			
			currentTileIndex = currentSnapped.toTileIndex();
			currentLocalIndex = currentSnapped.toLocalIndex(currentTileStep);
			byte1 = tileCodes[currentTileIndex].get(currentLocalIndex);
			// Subtracting the stored step moves back to the predecessor, wrapping at the world
			// edges. A coarse code steps back ten points.
			current = current.minusWrapped(codeToPoint.get(byte1), worldSize.x, worldSize.y);
		}
		path.add(start);
		// Points are collected from goal back to start and reversed here so the path runs start to
		// goal.
		Collections.reverse(path);


		return path;
	}


	/**
 * Reconstruct path from IntGrid tile code grids (integer encoded parent). 
 *
 * @param start Start point
 * @param goal Goal point
 * @param tileCodes IntGrid[] storing encoded parent indices
 * @param unused1 Unused
 * @param unused2 Unused
 * @return List of RasterPoint from goal to start
 */
public static ArrayList<RasterPoint> rebuildPath(RasterPoint start, RasterPoint goal, IntGrid[] tileCodes, int unused1, int unused2)
{
	 ArrayList<RasterPoint>  path = new  ArrayList<RasterPoint>();
	
	RasterPoint current = goal;

	int next_x = Integer.MIN_VALUE;
	int next_y = Integer.MIN_VALUE;

	int byte1 = Integer.MIN_VALUE;

		while (!current.equals(start))
		{
			path.add(current);
			
			byte1 = tileCodes[current.toTileIndex()].get(current.toLocalIndex());
			if (byte1 == Integer.MIN_VALUE)
			{
				System.out.println("fehler: current=" + current.x + "," + current.y + " byte1=" + byte1);
			}
			// Decodes the flat index as y * width + x. Example with width 36000: 72005 gives x =
			// 5, y = 2.
			next_x =   byte1 % worldSize.x;
			next_y =   byte1 / worldSize.x;
			current = new RasterPoint( next_x, next_y);
		}

		path.add(start);

	return path;
}

	/**
 * Convert a priority queue of WeightedIndex to a LinkedList of RasterPoint.
 *
 * @param indexes PriorityQueue of WeightedIndex
 * @return LinkedList<RasterPoint> with decoded points
 */
public static LinkedList<RasterPoint> queueToPoints(PriorityQueue<WeightedIndex> indexes) 
{
	LinkedList<RasterPoint> points = new LinkedList<RasterPoint>();
    // The PriorityQueue iterator does not follow priority order, so the list is in heap order, not
    // sorted.
    for (WeightedIndex index : indexes)
    {
    	points.add(new RasterPoint(0, 0).fromIndex(index.index));
    }
    
    return points;
}


/**
 * Map from RasterPoint delta -> byte code.
 * Used to serialize neighbour deltas in encoded-grid searches.
 *
 * @return HashMap<RasterPoint,Byte> pointToCode
 */
	public static HashMap<RasterPoint,Byte> buildPointToCodeMap()
	{
		HashMap<RasterPoint,Byte> pointToCode =  new HashMap<>();
		// Enumeration order: (-1,-1)=0, (-1,0)=1, (-1,1)=2, (0,-1)=3, (0,1)=4, (1,-1)=5, (1,0)=6,
		// (1,1)=7. So (1,0) maps to 6 and (10,0) to 14, and every code lies in 0..15.
		byte code = 0;

		// the eight neighbour offsets get the codes 0..7, starting with (-1,-1);
		// the same direction scaled by 10 (coarse step) gets the code plus 8
		for (int x = -1; x < 2; x++)
		{
			for (int y = -1; y < 2; y++)
			{
				if (x != 0 || y != 0){
					pointToCode.put(new RasterPoint(x, y), code);
					pointToCode.put(new RasterPoint(x*10, y*10), (byte) (code + 8));
					code++;
					}
			}
		}

		return pointToCode;
	}
	
	
	public static HashMap<Byte,RasterPoint> buildCodeToPointMap()
	{
		HashMap<Byte,RasterPoint> codeToPoint =  new HashMap<>();
		// Must enumerate in exactly the same order as buildPointToCodeMap, or the two maps stop
		// being inverse and reconstructPath steps back in the wrong direction.
		byte code = 0;

		// the eight neighbour offsets get the codes 0..7, starting with (-1,-1);
		// the same direction scaled by 10 (coarse step) gets the code plus 8
		for (int x = -1; x < 2; x++)
		{
			for (int y = -1; y < 2; y++)
			{
				if (x != 0 || y != 0){
					codeToPoint.put(code, new RasterPoint(x, y));
					codeToPoint.put((byte) (code + 8), new RasterPoint(x*10, y*10));
					code++;
				}
			}
		}
		
		return codeToPoint;
	}



	/**
	 * Every tile starts as a full 100 x 100 grid before the eight images are written into it.
	 */
	public static BitGrid[] loadTileMasks(int sizex, int sizey)
	{
		BitGrid[] tileMasks = new BitGrid[MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE];
		for (int i=0; i < MAX_DEGREE_LONGITUDE * MAX_DEGREE_LATITUDE; i++) { tileMasks[i]=new BitGrid(TILE_SIZE*TILE_SIZE); }
		
		// After loadMaskImage adds sizex / 2 and sizey / 2, the image origins are x = 0, 9000,
		// 18000, 27000 and y = 0, 9000, a 4 x 2 mosaic. worldSize.y / 2 equals a quarter of the
		// width only while the width is twice the height.
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_lower_left_left.png",   - worldSize.x / 2, - worldSize.y / 2, sizex, sizey);
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_lower_left_right.png",  - worldSize.y / 2, - worldSize.y / 2, sizex, sizey);

		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_upper_left_left.png",   - worldSize.x / 2, 0, sizex, sizey);
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_upper_left_right.png",  - worldSize.y / 2, 0, sizex, sizey);

		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_lower_right_left.png",   0, - worldSize.y / 2, sizex, sizey);
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_lower_right_right.png",  worldSize.y / 2, - worldSize.y / 2, sizex, sizey);
	
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_upper_right_left.png",   0,   0, sizex, sizey);
		loadMaskImage(tileMasks, "/de/lorveria/viewer/resources/geodata/world_upper_right_right.png",  worldSize.y / 2,  0, sizex, sizey);
		
		return tileMasks;
	}




/**
 * Marks the tiles of the rows below y=1000 and above y=17000 as land tiles.
 */
	public static void markPolarRows(BitGrid[] tileMasks, int worldSizeX, int worldSizeY)
	{
		// Covers tile rows 0..9 (y 0..999) and, in the loop below, 170..179 (y 17001..17999),
		// 3,600 tiles each. Every point is passed on, so each tile gets the same one-bit grid many
		// times over.
		RasterPoint worldPoint = new RasterPoint(0, 0);

		for (int b=0; b < 1000; b++)
		{
			for (int w=0; w < worldSizeX; w++)
			{
				worldPoint.x = w;
				worldPoint.y = b;
				markLandTile(tileMasks, worldPoint);
			}
		}

		for (int b=worldSizeY-1; b > 17000; b--)
		{
			for (int w=0; w < worldSizeX; w++)
			{
				worldPoint.x = w;
				worldPoint.y = b;
				markLandTile(tileMasks, worldPoint);
			}
		}
	}
	

	/**
	 * Pixel (x, y) goes to world point (offsetX + sizex / 2 + x, offsetY + sizey / 2 + y). Only an
	 * exact opaque black pixel (0xFF000000) sets the bit; any other colour, including transparent,
	 * clears it.
	 */
	public static void loadMaskImage(BitGrid[] tileMasks, String imageName, int offsetX, int offsetY, int sizex, int sizey)
	{
		BufferedImage bf = null;

		try
		{
			InputStream ins = new ResourceReader().getClass().getResourceAsStream(imageName);
			bf = ImageIO.read(ins);
			ins.close();
		}
		catch (Exception e)
		{
			LogDispatcher.getInstance().log("Error streaming '" + imageName + "': " + e.getMessage(), LogDispatcher.LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}

System.out.println("x=" + bf.getColorModel());
		RasterPoint tilePoint = new RasterPoint(0, 0);
		
		for (int x=0; x < bf.getWidth(); x++)
		{
			for (int y=0; y < bf.getHeight(); y++)
			{
				// Image rows are read from the bottom up, so world y grows towards the top of the
				// image.
				int rgb = bf.getRGB(x, bf.getHeight()-1-y);
				tilePoint.x = offsetX + sizex / 2 + x ;
				tilePoint.y = offsetY + sizey / 2 + y ;

				tileMasks[tilePoint.toTileIndex()].set(tilePoint.toLocalIndex(), rgb == Color.BLACK.getRGB());
			}
		}
	}





/**
 * Smooth a path from forward by pruning points.
 * Returns a smoothed path using the segment collision check.
 *
 * @param unpruned ArrayList of RasterPoint path
 * @param tileMasks tile masks used for collision test
 * @return pruned ArrayList<RasterPoint>
 */
	 public static  ArrayList<RasterPoint> smoothPathForward(ArrayList<RasterPoint> unpruned, BitGrid[] tileMasks)
	{
		 ArrayList<RasterPoint> smoothedPath = new ArrayList<>();

		int ref = 0;
		int next = ref+2;
		// The path must not be empty. With fewer than three points the loop is skipped, and only
		// the first point and, if different, the last are returned.
		RasterPoint refp =  unpruned.get(ref);

		smoothedPath.add(refp);

		// the reference stays fixed while next advances; when the segment from the
		// reference to next is blocked, the reference moves to next-1
		while (next < unpruned.size())
		{
			if (isSegmentClear(tileMasks, refp, unpruned.get(next), worldSize.x, worldSize.y) == false)
			{
				// next - 1 was still visible from the old reference, so it becomes the new corner.
				ref = next-1;
				next = ref+2;
				refp = unpruned.get(ref);
				smoothedPath.add(refp);
				System.out.println("vv add ref=" + refp.x + "," + refp.y);
			}
			else
			{
				next = next+1;
			}

		}

		// append the goal if it is missing
		if ((smoothedPath.get(smoothedPath.size() - 1)).equals(unpruned.get(unpruned.size() - 1)) == false)
		{
			smoothedPath.add(unpruned.get(unpruned.size() - 1));
		}


		return smoothedPath;
	}
	

/**
 * Prune a path iteratively removing intermediate nodes when a direct line-of-sight exists.
 *
 * @param unpruned Path to prune (ArrayList)
 * @param tileMasks Tile masks used to decide segment clearance
 */
	 public static void pruneSmoothPath( ArrayList<RasterPoint> unpruned, BitGrid[] tileMasks)
	{
		RasterPoint tombstone = new RasterPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

		int oldSize =  Integer.MIN_VALUE;
		
		// nun schleife solange alles durch bis im kompletten durchlauf keine rosinen gefunden werden
		while (unpruned.size() != oldSize)
		{
			oldSize = unpruned.size();
			 
			int ref = 0;
			int next = ref+2;
			// The list must not be empty.
			RasterPoint refp =  unpruned.get(ref);

			// the reference stays fixed while next advances; when the segment from the
			// reference to next is blocked, the reference moves to next-1
			while (next < unpruned.size())
			{
				if (isSegmentClear(tileMasks, refp, unpruned.get(next), worldSize.x, worldSize.y) == false)
				{
					ref = next-1;
					next = ref+2;
					refp = unpruned.get(ref);
				}
				else
				{
					// next - 1 lies between ref and next, and the clear segment ref to next
					// replaces it. ref itself is never marked.
					unpruned.get(next-1).set(Integer.MIN_VALUE, Integer.MIN_VALUE);
					next = next+1;
				}

			}

			unpruned.removeIf(p -> p.equals(tombstone));
		}
	}
	

/**
 * Prune path by marking every second point whose neighbours see each other, then compact.
 *
 * @param unpruned ArrayList of RasterPoint to prune
 * @param tileMasks tile masks used for segment clearance checks
 */
public static void pruneSmoothPathBackward( ArrayList<RasterPoint> unpruned, BitGrid[] tileMasks)
{
	// Marked points are set to (MIN_VALUE, MIN_VALUE) in place and removed afterwards by equality.
	// The RasterPoint objects in the list are therefore changed, and a real point at those
	// coordinates would be removed too.
	RasterPoint tombstone = new RasterPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

	int oldSize =  Integer.MIN_VALUE;
	
	// nun schleife solange alles durch bis im kompletten durchlauf keine rosinen gefunden werden
	while (unpruned.size() != oldSize)
	{
		oldSize = unpruned.size();
		 
		// Only odd indices are candidates, and their neighbours are even, so no neighbour used in
		// a check is marked in the same pass. Example: size 7 gives end 6, testing 1, 3 and 5
		// against 0-2, 2-4 and 4-6; size 6 gives end 4. Index 0 and the last point are never marked.
		int end = unpruned.size() % 2 == 0 ?  unpruned.size()-2  :  unpruned.size()-1;

		for (int i=1; i < end; i += 2)
		{
			if (isSegmentClear(tileMasks, unpruned.get(i-1), unpruned.get(i+1), worldSize.x, worldSize.y) == true)
			{
				unpruned.get(i).set(Integer.MIN_VALUE, Integer.MIN_VALUE);
			}
		}

		// A pass that removes nothing leaves the size unchanged and ends the outer loop. Any other
		// pass shrinks the list, so the loop terminates.
		unpruned.removeIf(p -> p.equals(tombstone));
	}
}

/**
 * Raster line check between two points on a single grid (coordinates looked up wrapped).
 */
public static boolean hasLineOfSight(BitGrid grid, int fromX, int fromY, int toX, int toY, int width, int height)
{
	int x0 = fromX;
	int y0 = fromY;
	int x1 = toX;
	int y1 = toY;

	int dy = y1-y0;
	int dx = x1-x0;
	int err = 0;
	int e2 = Integer.MIN_VALUE;
	int w = Integer.MIN_VALUE;
	int sy;
	int sx;

	if (dy < 0) {
		dy = -dy;
		sy = -1;
	}
	else
	{
		sy = 1;
	}

	if (dx < 0) {
		dx = -dx;
		sx = -1;
	}
	else
	{
		sx = 1;
	}

	// Walks grid vertices along the major axis. err decides when the minor axis also steps, and
	// each iteration moves one step, so at most dx or dy iterations run. Only the lookups wrap.
	if (dx >= dy) {
		while (x0 != x1) {
			err = err + dy;
			if (err >= dx) {
				// (sx-1)/2 is 0 for sx = 1 and -1 for sx = -1, since Java division truncates -2/2
				// to -1. The cell checked is therefore the one between the current vertex and the
				// next in the direction of travel.
				if (!grid.getWrapped(x0+(sx-1)/2, y0+(sy-1)/2, width, height))
				{
					return false;
				}
				y0 = y0 + sy;
				err = err - dx;
			}
			// When err is exactly 0 the line passes through a vertex, and no cell is checked for
			// this step.
			if (err != 0 && !grid.getWrapped(x0+(sx-1)/2, y0+(sy-1)/2, width, height))
			{
				return false;
			}
			// A horizontal line runs along a cell edge. It is blocked only if the cells on both
			// sides, rows y0 and y0 - 1, are blocked.
			if (dy == 0 && !grid.getWrapped(x0+(sx-1)/2, y0, width, height) && !grid.getWrapped(x0+(sx-1)/2, y0-1, width, height))
			{
				return false;
			}
			x0 = x0 + sx;
		}
	}
	else {
		while (y0 != y1) {
			err = err + dx;
			if (err >= dy) {
				if (!grid.getWrapped(x0+(sx-1)/2, y0+(sy-1)/2, width, height))
				{
					return false;
				}
				x0 = x0 + sx;
				err = err - dy;
			}
			if (err != 0 && !grid.getWrapped(x0+(sx-1)/2, y0+(sy-1)/2, width, height))
			{
				return false;
			}
			// Vertical counterpart: blocked only if columns x0 and x0 - 1 are both blocked.
			if (dx == 0 && !grid.getWrapped(x0, y0+(sy-1)/2, width, height) && !grid.getWrapped(x0-1, y0+(sy-1)/2, width, height))
			{
				return false;
			}
			y0 = y0 + sy;
		}
	}

	return true;
}

/**
 * Same vertex walk as hasLineOfSight, but on the tile masks, with cells wrapped before lookup. A
 * cell blocks if it lies in a mixed tile with its bit unset, or in a tile that isWaterTile
 * reports. Cells in isLandTile tiles never block.
 */
public static boolean isSegmentClear( BitGrid[] tileMasks,  RasterPoint origin, RasterPoint end, int width, int height)
{

	RasterPoint mid = new RasterPoint(0, 0);
	int tileSize1 = Integer.MIN_VALUE;
	RasterPoint mid2 = new RasterPoint(0, 0);
	int tileSize2 = Integer.MIN_VALUE;
	RasterPoint mid3 = new RasterPoint(0, 0);
	int tileSize3 = Integer.MIN_VALUE;

	// raycast von origin
	int x0 = origin.x;
	int y0 = origin.y;
	int x1 = end.x;
	int y1 = end.y;

	int dx;
	int dy;
	int sx;
	int sy;

	dy = y1-y0;
	dx = x1-x0;
	int err = 0;   // Fehlerterm
	int e2 = Integer.MIN_VALUE;
	int w = Integer.MIN_VALUE;

	// Vorzeichen bestimmen
	if (dy < 0) {
		sy = -1;
		dy = -dy;
	}
	else
	{
		sy = 1;
	}

	if (dx < 0) {
		sx = -1;
		dx = -dx;
	}
	else
	{
		sx = 1;
	}

    if (dx >= dy) {
       while (x0 != x1) {
          err = err + dy;
          mid.set(RasterPoint.wrapIndex(x0+(sx-1)/2, width), RasterPoint.wrapIndex(y0+(sy-1)/2, height));
          tileSize1 = TILE_SIZE;

          mid2.set(RasterPoint.wrapIndex(x0+(sx-1)/2, width), RasterPoint.wrapIndex(y0, height));
          tileSize2 = TILE_SIZE;

          mid3.set(RasterPoint.wrapIndex(x0+(sx-1)/2, width), RasterPoint.wrapIndex(y0-1, height));
          tileSize3 = TILE_SIZE;

          if (err >= dx) {
        		// isMixedTile is tested before get because a uniform tile holds a single bit.
        		if ((isMixedTile(mid, tileMasks) == true && (tileMasks[mid.toTileIndex()].get(mid.toLocalIndex(tileSize1)) == false) || isWaterTile(mid, tileMasks) == true  ))
    			{
        			// The print only fires for cells inside one fixed tile window and does not
        			// change the result.
        			if (1*TILE_SIZE+width/2 <= mid.x &&  mid.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid.y &&  mid.y <= 52*TILE_SIZE+height/2)
        				System.out.println("1 px,py=" + mid.x +  "," + mid.y);

    				return false;
    			}

             y0 = y0 + sy;
             err = err - dx;
          }
          if (err != 0 && (isMixedTile(mid, tileMasks) == true && (tileMasks[mid.toTileIndex()].get(mid.toLocalIndex(tileSize1)) == false) || isWaterTile(mid, tileMasks) == true  ))
          {
        	  if (1*TILE_SIZE+width/2 <= mid.x &&  mid.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid.y &&  mid.y <= 52*TILE_SIZE+height/2)
        		  System.out.println("2 px,py=" + mid.x +  "," + mid.y);

        	  return false;
          }

          // An edge-aligned line is blocked only when both neighbouring cells are unset cells of
          // mixed tiles, or both lie in isWaterTile tiles.
          if (dy == 0 && (isMixedTile(mid2, tileMasks) == true && isMixedTile(mid3, tileMasks) == true && (tileMasks[mid2.toTileIndex()].get(mid2.toLocalIndex(tileSize2)) == false && tileMasks[mid3.toTileIndex()].get(mid3.toLocalIndex(tileSize3)) == false) || isWaterTile(mid2, tileMasks) == true && isWaterTile(mid3, tileMasks) == true)) {
        	  if (1*TILE_SIZE+width/2 <= mid2.x &&  mid2.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid2.y &&  mid2.y <= 52*TILE_SIZE+height/2 || 1*TILE_SIZE+width/2 <= mid3.x &&  mid3.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid3.y &&  mid3.y <= 52*TILE_SIZE+height/2)
        		  System.out.println("3 p1x,p1y=" + mid2.x +  "," + mid2.y + " p2x,p2y=" + mid3.x +  "," + mid3.y );
        	  return false;
          }
          x0 = x0 + sx;
       }
    }
    else {
       while (y0 != y1) {
          err = err + dx;

          mid.set(RasterPoint.wrapIndex(x0+(sx-1)/2, width), RasterPoint.wrapIndex(y0+(sy-1)/2, height));
          tileSize1 = TILE_SIZE;

          mid2.set(RasterPoint.wrapIndex(x0, width), RasterPoint.wrapIndex(y0+(sy-1)/2, height));
          tileSize2 = TILE_SIZE;

          mid3.set(RasterPoint.wrapIndex(x0-1, width), RasterPoint.wrapIndex(y0+(sy-1)/2, height));
          tileSize3 = TILE_SIZE;

          if (err >= dy) {
        	  if ((isMixedTile(mid, tileMasks) == true && (tileMasks[mid.toTileIndex()].get(mid.toLocalIndex(tileSize1)) == false) || isWaterTile(mid, tileMasks) == true  ))
    			{
        		  if (1*TILE_SIZE+width/2 <= mid.x &&  mid.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid.y &&  mid.y <= 52*TILE_SIZE+height/2)
            		  System.out.println("4 px,py=" + mid.x +  "," + mid.y);

    				  return false;
    			}
    			x0 = x0 + sx;
             err = err - dy;
          }
          
          if (err != 0 && (isMixedTile(mid, tileMasks) == true && (tileMasks[mid.toTileIndex()].get(mid.toLocalIndex(tileSize1)) == false) || isWaterTile(mid, tileMasks) == true  ))
          {
        	  if (1*TILE_SIZE+width/2 <= mid.x &&  mid.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid.y &&  mid.y <= 52*TILE_SIZE+height/2)
        		  System.out.println("5 px,py=" + mid.x +  "," + mid.y);

        	  return false;
          }

          // Vertical counterpart of the edge rule, with columns x0 and x0 - 1.
          if (dx == 0 && (isMixedTile(mid2, tileMasks) == true && isMixedTile(mid3, tileMasks) == true  && (tileMasks[mid2.toTileIndex()].get(mid2.toLocalIndex(tileSize2)) == false && tileMasks[mid3.toTileIndex()].get(mid3.toLocalIndex(tileSize3)) == false)) || (dx == 0 && isWaterTile(mid2, tileMasks) && isWaterTile(mid3, tileMasks))) {
        	  if (1*TILE_SIZE+width/2 <= mid2.x &&  mid2.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid2.y &&  mid2.y <= 52*TILE_SIZE+height/2 || 1*TILE_SIZE+width/2 <= mid3.x &&  mid3.x <= 2*TILE_SIZE+width/2 && 51*TILE_SIZE+height/2 <= mid3.y &&  mid3.y <= 52*TILE_SIZE+height/2)
        		  System.out.println("6 p1x,p1y=" + mid2.x +  "," + mid2.y + " p2x,p2y=" + mid3.x +  "," + mid3.y );

        	  return false;
          }

          y0 = y0 + sy;
       }
    }

	return true;
}

	
}
