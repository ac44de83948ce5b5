package de.lorveria.viewer.common.values;

/**
 * Indexed storage of float values.
 */
public interface ValueStore {
	int size();
	/**
	 * Returns null when no value is stored for the index.
	 */
	Float get(int index);
	void set(int index, Float value);
}
