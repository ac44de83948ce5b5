package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.GeoPosition;

/**
 * The definition of a regular latitude/longitude grid.
 */
public class GridDefinition {

  private double firstLon;
  private double firstLat;
  private double lonIncrement;
  private double latIncrement;
  private int columns;
  private int rows;

  /**
   * Creates a new grid definition
   *
   * @param firstLon
   *          first longitude
   * @param firstLat
   *          first latitude
   * @param lonIncrement
   *          longitude increment to the next column
   * @param latIncrement
   *          latitude increment to the next row
   * @param columns
   *          count of columns
   * @param rows
   *          count of rows
   */
  public GridDefinition(final double firstLon, final double firstLat, final double lonIncrement, final double latIncrement,
      final int columns, final int rows) {
    this.firstLon = firstLon;
    this.firstLat = firstLat;
    this.lonIncrement = lonIncrement;
    this.latIncrement = latIncrement;
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * Creates a copy of the <code>other</code> grid definition.
   *
   * @param other
   */
  public GridDefinition(final GridDefinition other) {
    this.firstLon = other.firstLon;
    this.firstLat = other.firstLat;
    this.lonIncrement = other.lonIncrement;
    this.latIncrement = other.latIncrement;
    this.columns = other.columns;
    this.rows = other.rows;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    } else if (obj.getClass() == this.getClass()) {
      final GridDefinition other = (GridDefinition) obj;
      if (this.firstLon == other.firstLon && this.firstLat == other.firstLat
          && this.lonIncrement == other.lonIncrement && this.latIncrement == other.latIncrement
          && this.columns == other.columns && this.rows == other.rows) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // adding 0.0 maps -0.0 to 0.0, which equals treats as equal
    int result = Double.valueOf(firstLon + 0.0d).hashCode();
    result = 31 * result + Double.valueOf(firstLat + 0.0d).hashCode();
    result = 31 * result + Double.valueOf(lonIncrement + 0.0d).hashCode();
    result = 31 * result + Double.valueOf(latIncrement + 0.0d).hashCode();
    result = 31 * result + columns;
    result = 31 * result + rows;
    return result;
  }

  public int getRows() {
    return rows;
  }

  public int getColumns() {
    return columns;
  }

  public double getLonIncrement() {
    return lonIncrement;
  }

  public double getLatIncrement() {
    return latIncrement;
  }

  public double getFirstLon() {
    return firstLon;
  }

  public double getFirstLat() {
    return firstLat;
  }

  /**
   * @param position
   * @return true if the <code>position</code> is in the bounds of this grid
   *         definition, otherwise false.
   */
  public boolean contains(GeoPosition position) {
    double lat = position.getLatitude();
    double lon = position.getLongitude();
    if (!(lat >= firstLat && lat <= firstLat + (rows - 1) * latIncrement)) {
      return false;
    } else if (360d == columns * lonIncrement) {
      // the grid covers the whole world
      return true;
    } else if (!(lon >= firstLon && lon <= firstLon + (columns - 1) * lonIncrement)) {
      // for grid lon=0->359 lon can be lon = -180->-1 so correct it to 180->359
      lon += 360d;
      if (!(lon >= firstLon && lon <= firstLon + (columns - 1) * lonIncrement)) {
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * Add another column to the current grid
   */
  public void addColumn() {
    columns++;
  }

  public GeoPosition getPoint(final int index) {
    // index = row * columns + column
    int row = index / columns;
    int column = index - row * columns;
    return new GeoPosition(firstLon + lonIncrement * column, firstLat + latIncrement * row, GeoPosition.CoordinateType.LATLON);
  }
}
