/*
 * Converts GeoPosition values between the LATLON, METER, PROJECTION, VIEW and VIEWPART coordinate
 * types. The public transform and transformToViewPart methods hand the work to the private
 * recursive convert method and catch any failure. convert checks the pair of (position type,
 * target type) in a fixed order. It either does a one-step conversion or chains calls through
 * intermediate types. Every PROJECTION↔VIEW step scales by the caller's scale times the fixed
 * scale field. LATLON↔PROJECTION steps go to the held source projection.
 */
package de.lorveria.viewer.common.geo;

import java.util.ArrayList;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

/**
 * this class is there to transform the coordinates between difererents
 * projections and systems
 * PROJECTION:
 *   - coordinates in the given Projection 
 * LATLON: 
 *   - WGS84
 * METER: 
 *   - position in meter
 * VIEW: 
 *   - this cooridnate is based on the VIEWPART plus the scale an the offset of the map
 * VIEWPART:
 *   - very simple, the current mouse coordinate on the canvas (there we use the scale and we know the orientation) 
 * 
 */
public class CoordinateTransformer {

  private Projection source  = null;     // the source projection we are using
  
  /**
   * Base factor between projection units and view units. It is multiplied by the caller's scale in
   * every PROJECTION↔VIEW step, so a caller scale of 1.5 gives a factor of 300.
   */
  private double scale = 200d;
  
  public CoordinateTransformer(Projection source) {
    this.source = source;
  }
 
  /**
   * Transform the coordinates, based on the source projection
   * NOTE: this is uses a "simple" transformation, for this the scale of
   * the projection plays a main role.
   * @param position
   * @param target
   * @param scale
   * @param offset
   * @return the transformed position, or (0,0) in the target system on failure
   */
  public GeoPosition transform(GeoPosition position, CoordinateType target, Double scale,GeoPosition offset) {
    // The null check covers only position. A null scale or offset on a path that uses them throws
    // a NullPointerException on unboxing or dereference, which is caught below.
    try {
      if(position != null) {
        return convert(position, target, scale,offset);
      }
    } catch(Exception e) {
      LogDispatcher.getInstance().log("Error transformating coordinates", LogLevel.ERROR);
    }
    // Reached for a null position and after any caught exception, so callers get the origin in the
    // target type instead of an error.
    return new GeoPosition(0d, 0d, target,false);
  }
  
  /**
   * Always goes LATLON/whatever → PROJECTION → VIEW → VIEWPART. A null position throws on getType
   * inside convert and ends in the VIEWPART origin.
   */
  public GeoPosition transformToViewPart(GeoPosition position, Double scale,GeoPosition offset) {
    try {
      return convert(
            convert(
              convert(position, CoordinateType.PROJECTION, scale,offset),
              CoordinateType.VIEW, scale,offset),
        CoordinateType.VIEWPART, scale,offset);
    } catch(Exception e) {
      LogDispatcher.getInstance().log("Error transformating coordinates", LogLevel.ERROR);
    }
    return new GeoPosition(0d, 0d, CoordinateType.VIEWPART,false);
  }
  
  /**
   * get flag, if we have a real map or simple a grid
   * @return
   */
  public boolean isMapSource() {
    return source instanceof MercatorProjection;
  }

  public Projection getSource() {
    return this.source;
  }
  
  public void setPosition(GeoPosition position) {
    source.setCenter(position);
  }

  public boolean isGlobal() {
    return source.isGlobal();
  }
  
  /**
   * convert one type of position to another
   * @param position
   * @param target
   * @param scale the scale of the view
   * @param offset
   * @return
   * @throws Exception 
   */
  private GeoPosition convert(GeoPosition position,CoordinateType target,Double scale,GeoPosition offset) throws Exception {
    
    // Composite chains are checked first. Each inner call returns a position of the intermediate
    // type, and that type picks the next single-step branch on the following recursive call.
    if(isLatLonToViewPart(position, target)) {
      return convert(
              convert(
                convert(position, CoordinateType.PROJECTION, scale,offset),
                CoordinateType.VIEW, scale,offset),
          CoordinateType.VIEWPART, scale,offset);
    }
    
    if(isMeterToViewPart(position, target)) {
      return convert(
              convert(
                convert(
                      convert(position, CoordinateType.LATLON, scale,offset),
                      CoordinateType.PROJECTION, scale,offset),
                CoordinateType.VIEW, scale,offset),
          CoordinateType.VIEWPART, scale,offset);
    }
    
    // Goes through LATLON and PROJECTION, then applies the PROJECTION→VIEW scaling inline rather
    // than by another recursive call.
    if(isMeterToView(position, target)) {
      GeoPosition proj = convert(convert(position, CoordinateType.LATLON, scale,offset),CoordinateType.PROJECTION, scale,offset);
      // Latitude is negated because view y grows downward. Projection (0.5, 0.25) at caller scale
      // 1 becomes view (100, -50).
      return new GeoPosition(proj.getLongitude() * (scale * this.scale), -proj.getLatitude() * (scale * this.scale),CoordinateType.VIEW);
    }
    
    // Checked after the composite branches, which never have equal types, so same-type requests
    // just get a copy tagged with the target type.
    if(isSameSystem(position, target)) {
      return new GeoPosition(position.getLongitude(), position.getLatitude(), target);
    }
    
    if(isLatLonToMeter(position, target)) {
      // Spherical Mercator y expressed in degrees. Latitude 0 gives tan(45°)=1 and log 0 = 0.
      // Latitude 45 gives about 50.5.
      double lat = Math.toDegrees(Math.log(Math.tan(Math.toRadians(45+position.getLatitude() / 2))));
      double lon = position.getLongitude();
      // Degrees are turned into metres on a sphere of radius 6378137. Longitude 10 gives about
      // 1,113,195 m, and the latitude value of 50.5 gives about 5,621,521 m.
      return new GeoPosition(lon * 6.378137E06 * (Math.PI/180), lat * 6.378137E06 * (Math.PI/180), CoordinateType.METER);
    }
    
    if(isMeterToLatLon(position, target)) {
      // Inverse of the METER branch: y/R taken as radians, then tanh and asin give the latitude. y
      // = 0 returns latitude 0.
      double lat = Math.toDegrees(Math.asin(Math.tanh(Math.toRadians(180/Math.PI*position.getLatitude()/6.378137E06))));
      // x/R in radians, turned into degrees. 1,113,195 m maps back to about 10 degrees.
      double lon = 180/Math.PI * position.getLongitude() / 6.378137E06;
      return new GeoPosition(lon, lat, CoordinateType.LATLON);
    }
    
    // Only this branch and the next one use the source projection. An instance built with a null
    // source fails here, and transform catches it.
    if(isLatLonToProjection(position, target)) {
      return source.project(position);
    }
    if(isProjectionToLatLon(position, target)) {
      return source.projectTo(position, target);
    }
    
    if(isViewToViewPart(position, target)) {
      // Offset is added going to VIEWPART. View (100, -50) with offset (20, 30) gives (120, -20).
      return new GeoPosition(position.getLongitude() + offset.getLongitude(), position.getLatitude() + offset.getLatitude(),CoordinateType.VIEWPART);
    }
    if(isViewPartToView(position, target)) {
      // Exact inverse of the branch above, so a VIEW→VIEWPART→VIEW round trip returns the start
      // value.
      return new GeoPosition(position.getLongitude() - offset.getLongitude(), position.getLatitude() - offset.getLatitude(),CoordinateType.VIEW);
    }
    
    if(isViewToProjection(position, target)) {
      // Divides by the same factor and flips y back. View (100, -50) at scale 1 gives projection
      // (0.5, 0.25).
      return new GeoPosition(position.getLongitude()/(scale * this.scale), -position.getLatitude()/(scale * this.scale),CoordinateType.PROJECTION);
    }
    if(isProjectionToView(position, target)) {
      return new GeoPosition(position.getLongitude() * (scale * this.scale), -position.getLatitude() * (scale * this.scale),CoordinateType.VIEW);
    }
    
    // The remaining branches only chain single steps. Each recursive call must end in a branch
    // above, or it reaches the exception at the end.
    if(isMeterToProjection(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.LATLON, scale,offset);
      return convert(pos, CoordinateType.PROJECTION, scale,offset);
    }
    
    if(isViewToLatLon(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.PROJECTION, scale,offset);
      return convert(pos, CoordinateType.LATLON, scale,offset);
    }
    
    // The VIEWPART→PROJECTION call resolves through the VIEWPART→PROJECTION branch below, which
    // itself passes through VIEW.
    if(isViewPartToLatLon(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.PROJECTION, scale,offset);
      return convert(pos, CoordinateType.LATLON, scale,offset);
    }
    
    if(isViewPartToProjection(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.VIEW, scale,offset);
      return convert(pos, CoordinateType.PROJECTION, scale,offset);
    }
    
    if(isProjectionToViewPart(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.VIEW, scale,offset);
      return convert(pos, CoordinateType.VIEWPART, scale,offset);
    }
    
    if(isLatLonToView(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.PROJECTION, scale,offset);
      return convert(pos, CoordinateType.VIEW, scale,offset);
    }
    
    // Scale is passed as null after the PROJECTION step because PROJECTION→LATLON and LATLON→METER
    // never read it.
    if(isViewToMeter(position, target)) {
      GeoPosition pos = convert(position, CoordinateType.PROJECTION, scale,offset);
      pos = convert(pos, CoordinateType.LATLON, null,offset);
      pos = convert(pos, CoordinateType.METER, null,offset);
      return pos;
    }
    
    // Any pair not listed above, for example PROJECTION→METER or VIEWPART→METER, ends here.
    // transform then turns this into the origin.
    throw new Exception("Transformation not yet implemented ("+position.getType()+" to "+target+")");
  }
 
  /**
   * method to check for a convert type....
   * 
   * @param position
   * @param target
   * @return
   */
  private boolean isViewPartToView(GeoPosition position,CoordinateType target) {
    // Each predicate compares the position's type and the target with ==, which works because
    // CoordinateType values are enum constants.
    return position.getType() == CoordinateType.VIEWPART && target == CoordinateType.VIEW;
  }
  
  private boolean isViewToViewPart(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEW && target == CoordinateType.VIEWPART;
  }
  
  private boolean isMeterToProjection(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.METER && target == CoordinateType.PROJECTION;
  }
  
  private boolean isMeterToView(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.METER && target == CoordinateType.VIEW;
  }
  
  private boolean isMeterToViewPart(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.METER && target == CoordinateType.VIEWPART;
  }
  
  private boolean isLatLonToView(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.LATLON && target == CoordinateType.VIEW;
  }
  
  private boolean isLatLonToViewPart(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.LATLON && target == CoordinateType.VIEWPART;
  }
  
  private boolean isViewToProjection(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEW && target == CoordinateType.PROJECTION;
  }
  
  private boolean isProjectionToView(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.PROJECTION && target == CoordinateType.VIEW;
  }
  
  private boolean isProjectionToLatLon(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.PROJECTION && target == CoordinateType.LATLON;
  }
  
  private boolean isLatLonToProjection(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.LATLON && target == CoordinateType.PROJECTION;
  }
  
  private boolean isViewToLatLon(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEW && target == CoordinateType.LATLON;
  }
  
  private boolean isViewPartToLatLon(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEWPART && target == CoordinateType.LATLON;
  }
  
  private boolean isViewPartToProjection(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEWPART && target == CoordinateType.PROJECTION;
  }
  
  private boolean isProjectionToViewPart(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.PROJECTION && target == CoordinateType.VIEWPART;
  }
  
  private boolean isViewToMeter(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.VIEW && target == CoordinateType.METER;
  }
  
  private boolean isLatLonToMeter(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.LATLON && target == CoordinateType.METER;
  }
  
  private boolean isMeterToLatLon(GeoPosition position,CoordinateType target) {
    return position.getType() == CoordinateType.METER && target == CoordinateType.LATLON;
  }
  
  private boolean isSameSystem(GeoPosition position,CoordinateType target) {
    return position.getType() == target;
  }
  
  /**
   * Boundary and outline come straight from the source projection. The list is not converted, so
   * its coordinate type is whatever the projection returns.
   */
  public ArrayList<GeoPosition> getBoundary() {
    return source.getBoundary();
  }
  
  public ArrayList<GeoPosition> getOutline() {
    return source.getOutline();
  }
  
  /**
   * Returns only the fixed base factor, not the caller-supplied scale that the conversions
   * multiply it by.
   */
  public Double getScale() {
    return scale;
  }
}
