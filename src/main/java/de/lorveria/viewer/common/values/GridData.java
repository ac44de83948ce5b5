/*
 * Abstract holder of gridded data behind the ValueProvider interface. Subclasses fill the
 * protected lists, set and map, and the methods here answer queries by scanning them: parameter
 * availability, time availability and position coverage. toString summarises counts, parameters
 * and sorted times as one string with no separators.
 */
package de.lorveria.viewer.common.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.geo.WindMath;

/**
 * Containing grid data and providing access to the values.
 * 
 * 
 */
public abstract class GridData implements ValueProvider {

	protected ArrayList<GridDefinition> descriptions;
	protected HashSet<Integer> parameters;
	protected ArrayList<Long> timestamps;
	/**
	 * Secondary time lists read only by hasTime here; getTimes returns just timestamps, so a time
	 * found only in these lists is accepted without being listed.
	 */
	protected ArrayList<Long> timestampsAlt;
	protected ArrayList<Long> timestampsExtra;
	protected HashMap<GridDefinition, ArrayList<GridLocation>> locationsByDescription;
	protected ArrayList<String> names = new ArrayList<String>();

	@Override
	public abstract int size();

	@Override
	public ArrayList<Long> getTimes() {
		return timestamps;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		if (locationsByDescription != null) {
			builder.append("gridData: " + locationsByDescription.size());
			if (descriptions != null) {
				builder.append("gridDescriptions: " + descriptions.size());
				descriptions.forEach(description -> {
					ArrayList<GridLocation> locationsForDescription = locationsByDescription.get(description);
					if (locationsForDescription != null) {
						builder.append("locationData: " + locationsForDescription.size());
						// Only the first location of each description is sampled for its timestamp
						// count.
						GridLocation location = locationsForDescription.get(0);
						builder.append("timestamps in first location: " + location.getTimestampCount());
					}
				});

				if (parameters != null) {
					builder.append("parameters: " + parameters.size());
					// HashSet iteration order is unspecified, so parameter ids appear in no fixed
					// order.
					parameters.forEach(integer -> builder.append("p = " + integer));
				}
				if (timestamps != null) {
					// Sorting a copy here leaves the list that getTimes returns in its own order.
					ArrayList<Long> sortedTimestamps = new ArrayList<Long>(timestamps);
					Collections.sort(sortedTimestamps);
					builder.append("timestamps: " + sortedTimestamps.size());
					sortedTimestamps.forEach(timestamp -> builder.append("t = " + new Date(timestamp).toString()));
				}
			}
		}
		return builder.toString();
	}

	@Override
	public boolean hasIndex(int p) {
		// A parameter counts as present only if every component index WindMath returns for p is
		// stored; an empty component list yields true.
		ArrayList<Integer> componentIndices = WindMath.componentIndices(p);
		boolean foundAll = true;
		for (int i = 0; i < componentIndices.size(); i++) {
			int currentI = componentIndices.get(i);
			boolean currentParamFound = containsParameter(currentI);
			foundAll = foundAll && currentParamFound;
		}
		return foundAll;
	}

	/**
	 * Linear scan comparing unboxed values, giving the same answer as a membership test on
	 * parameters.
	 */
	private boolean containsParameter(int i) {
		boolean foundParam = false;
		for (Integer intExisting : parameters) {
			if (intExisting == i) {
				foundParam = true;
				break;
			}
		}
		return foundParam;
	}

	@Override
	public boolean hasTime(Long time) {
		// The three lists are checked in order and a null list is skipped; the first match ends
		// the search, and a time in any of them counts as available.
		boolean foundTime = timestamps != null && timestamps.contains(time);
		if (!foundTime && timestampsAlt != null) {
			for (Long checkTime : timestampsAlt) {
				if (checkTime.longValue() == time.longValue()) {
					foundTime = true;
					break;
				}
			}
		}
		if (!foundTime && timestampsExtra != null) {
			for (Long checkTime : timestampsExtra) {
				if (checkTime.longValue() == time.longValue()) {
					foundTime = true;
					break;
				}
			}
		}
		return foundTime;
	}

	@Override
	public boolean accepts(GeoPosition position) {
		// Returns true for the first grid definition that contains the position, so overlapping
		// definitions need no special handling.
		for (GridDefinition description : descriptions) {
			if (description.contains(position)) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<GridDefinition> getDescriptions() {
		return descriptions;
	}

	public HashMap<GridDefinition, ArrayList<GridLocation>> getLocationsByDescription() {
		return locationsByDescription;
	}

	public ArrayList<String> getNames() {
		return names;
	}

}
