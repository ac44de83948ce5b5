package de.lorveria.viewer.common.values;

import java.util.ArrayList;

public class FloatList implements ValueStore {

  private ArrayList<Float> values;

  /**
   * Creates a new list for a initial <code>capacity</code>.
   *
   * @param capacity
   */
  public FloatList(int capacity) {
    this.values = new ArrayList<Float>(capacity);
  }

  @Override
  public int size() {
    return this.values.size();
  }

  /**
   * Returns the value at the position in the current value store.
   *
   * @param position
   * @return float
   */
  @Override
  public Float get(int position) {
    return this.values.get(position);
  }

  /**
   * Sets the value at the <code>position</code> to <code>value</code>.
   *
   * @param position
   * @param value
   */
  @Override
  public void set(int position, Float value) {
    this.values.set(position, value);
  }

  /**
   * Add the <code>value</code> to the end if this value store.
   *
   * @param value
   */
  public void add(Float value) {
    this.values.add(value);
  }
}
