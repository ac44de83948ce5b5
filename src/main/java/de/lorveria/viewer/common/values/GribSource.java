package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.BaseNode;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.Node2;
import java.net.URL;
import java.util.ArrayList;

/**
 * A node for a grib data set and the url it was loaded from.
 */
public class GribSource extends BaseNode implements Node2 {
  ValueProvider dataSet;
  URL url;

  /**
   * @param url
   * @param text
   * @param dataSet
   */
  public GribSource(final URL url, final String text, final ValueProvider dataSet) {
    super();
    this.dataSet = dataSet;
    this.url = url;
    this.name = text;
  }

  /**
   * @return the url
   */
  public URL getUrl() {
    return this.url;
  }

  /**
   * @return the dataSet
   */
  public ValueProvider getDataSet() {
    return this.dataSet;
  }

  /**
   * @return the url
   */
  public URL getSourceUrl() {
    return url;
  }

  /**
   * @param timeIndex
   * @return true if the data set has the time <code>timeIndex</code>
   */
  public boolean hasTime(final Long timeIndex) {
    if (timeIndex != null) {
      ArrayList<Long> times = this.dataSet.getTimes();
      for (int i = 0; i < times.size(); i++) {
        if (times.get(i) == timeIndex.longValue()) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean containsPoint(GeoPosition position) {
    return this.dataSet.accepts(position);
  }
}
