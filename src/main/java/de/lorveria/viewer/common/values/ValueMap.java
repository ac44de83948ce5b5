package de.lorveria.viewer.common.values;

import java.util.HashMap;

/**
 * Stores a sparse list of values in a HashMap.
 *
 */
public class ValueMap implements ValueStore {
	private HashMap<Integer, Float> map = new HashMap<Integer, Float>(5);
	
	@Override
	public int size() {
		// Counts only the indexes that were set; gaps are not counted.
		return map.size();
		}

	@Override
	public Float get(int index) {
		return map.get(index);
	}

	@Override
	public void set(int index, Float value) {
		map.put(index, value);
	}

}
