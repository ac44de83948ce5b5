package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import java.util.ArrayList;

public class LambertProjection implements Projection {

	private double centerLon = 10.0d * (Math.PI / 180.0d); // 10 degrees, set to the center longitude in setCenter [lambda_not]
	private double centerLat = 45.0d * (Math.PI / 180.0d); // 45 degrees, set to the center latitude in setCenter [phi_not]
	private double lat1 = 30.0d * (Math.PI / 180.0d); 		// set in setCenter to center latitude - 15 degrees [lat_1]
	private double lat2 = 50.0d * (Math.PI / 180.0d);		// set in setCenter to center latitude + 15 degrees [lat_2]
	
	private double cone;  // n
	private double scale; // F
	private double originY; // p_not
	private GeoPosition center = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
	
	/**
	 * This is a spherical Lambert conformal conic with two standard parallels. The defaults of 30
	 * and 50 degrees give cone of about 0.646. scale uses cone, and originY uses both, so the
	 * order matters.
	 */
	public LambertProjection() {
		cone = Math.log(Math.cos(lat1)/Math.cos(lat2)) / 
				Math.log(halfAngleTan(lat2)/halfAngleTan(lat1));
		scale = (Math.cos(lat1)*(Math.pow(halfAngleTan(lat1), cone))) / cone;
		originY = projectionRadius(centerLat);
	}
	
	@Override
	public GeoPosition project(GeoPosition c) throws Exception {
		if (c.getType() == CoordinateType.LATLON) {
			
			// centerLon holds the central longitude. There is no earth radius, so x and y are in
			// units of the sphere radius, and the center maps to (0, 0).
			double theta = cone * ((c.getLongitude()*(Math.PI/180.0d)) - centerLon);
			double rad = c.getLatitude() * (Math.PI / 180.0d);
			double x = projectionRadius(rad) * Math.sin(theta);
			double y = originY - (projectionRadius(rad) * Math.cos(theta));
			// x and y are stored in the longitude and latitude slots.
			return new GeoPosition(x, y, CoordinateType.PROJECTION);
		}
		throw new Exception("Projection not yet implemented (from "+c.getType()+" in " + this.getClass().getName()+")");
	}

	private double projectionRadius(double latituded) {
		return scale * Math.pow(halfAngleTan(latituded), -cone);
	}
	
	private double halfAngleTan(double a) {
		return Math.tan((Math.PI/4.0d) + (a/2.0d));
	}
	
	@Override
	public GeoPosition projectTo(GeoPosition c, CoordinateType t) throws Exception {
		
		if (c.getType() == CoordinateType.PROJECTION && t == CoordinateType.LATLON) {
			double x = c.getLongitude();
			double y = (originY - c.getLatitude());
			// atan, unlike atan2, recovers theta only while its absolute value stays below 90
			// degrees. That holds for the 45-degree half-span of getBoundary. r takes the sign of
			// cone to match the sign of scale.
			double tT = Math.atan(x/y);
			
			double r = Math.signum(cone) * Math.sqrt(Math.pow(x, 2.0d) + Math.pow(y, 2.0d));
			
			
			double lon = (180.0d/Math.PI) * ( centerLon + (tT/cone) );
			double lat = (180.0d/Math.PI) * ( 2.0d * Math.atan(Math.pow(scale/r, 1.0d/cone)) - (Math.PI/2.0d) );
			
			return new GeoPosition(lon, lat, CoordinateType.LATLON);
		}
		throw new Exception("Projection not yet implemented (from "+c.getType()+" to "+t+" in " + this.getClass().getName()+")");
	}

	@Override
	public ArrayList<GeoPosition> getBoundary() {
		
		// Example with lat2 at 50 degrees: upperBorder 117 is capped at 89, so the box runs from
		// latitude 89 down to -46 over 90 degrees of longitude. The ring repeats its first corner.
		double upperBorder = lat2*(180.0d/Math.PI) + 67.0d;
		double leftBorder = Math.max(Math.min(89.0d, upperBorder) - 135.0d, -89.0d);
		GeoPosition nw = new GeoPosition(centerLon*(180.0d/Math.PI) - 45.0d, leftBorder + 135.0d, CoordinateType.LATLON);
		GeoPosition se = new GeoPosition(centerLon*(180.0d/Math.PI) + 45.0d, leftBorder, CoordinateType.LATLON);
		
		ArrayList<GeoPosition> r = new ArrayList<GeoPosition>();
		r.add(new GeoPosition(nw.getLongitude(), nw.getLatitude(), CoordinateType.LATLON));
		r.add(new GeoPosition(se.getLongitude(), nw.getLatitude(), CoordinateType.LATLON));
		r.add(new GeoPosition(se.getLongitude(), se.getLatitude(), CoordinateType.LATLON));
		r.add(new GeoPosition(nw.getLongitude(), se.getLatitude(), CoordinateType.LATLON));
		r.add(new GeoPosition(nw.getLongitude(), nw.getLatitude(), CoordinateType.LATLON));
		return r;
	}

	@Override
	public void setCenter(GeoPosition c) {
		this.center = c;
		// A null center is stored but leaves the projection parameters unchanged.
		if (this.center != null) {
			centerLon = center.getLongitude() * (Math.PI / 180.0d);
			centerLat = center.getLatitude() * (Math.PI / 180.0d);
			// Clamping to ±85 keeps cos and tan finite. A center latitude of 0 makes the parallels
			// ±15, the cosine ratio 1 and cone 0, so cone falls back to a tangent cone at lat2.
			lat1 = Math.max(-85.0d, center.getLatitude() -15.0d) * (Math.PI / 180.0d);
			lat2 = Math.min(85.0d, center.getLatitude() +15.0d) * (Math.PI / 180.0d);
			
			cone = Math.log(Math.cos(lat1)/Math.cos(lat2)) / 
					Math.log(halfAngleTan(lat2)/halfAngleTan(lat1));
			if (cone == 0.0d) {
				cone = Math.sin(lat2);
				lat1 = lat2;
			}
			scale = (Math.cos(lat1)*(Math.pow(halfAngleTan(lat1), cone))) / cone;
			originY = projectionRadius(centerLat);
		}
	}

	@Override
	public boolean isGlobal() {
		return false;
	}

	@Override
	public boolean isProjected() {
		return false;
	}

	@Override
	public GeoPosition getCenter() {
		return center;
	}

	@Override
	public ArrayList<GeoPosition> getOutline() {
		return getBoundary();
	}

	@Override
	public ArrayList<GeoPosition> getWorldBounds() {
		return getBoundary();
	}
}
