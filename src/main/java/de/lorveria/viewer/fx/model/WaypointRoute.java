/*
 * Answers position and distance questions about a route held as an observable waypoint list. The
 * list is kept by reference, so changes to it are seen at once. Index lookups either scan the list
 * for reported or visible waypoints or use the list's own indexOf. Distances come from a
 * GeodesyCalculator, always using the leg type of the earlier waypoint of a pair. A failed
 * distance calculation is logged and counts as 0, and distanceFromStart builds on distanceToNext.
 */
package de.lorveria.viewer.fx.model;

import javafx.collections.ObservableList;

import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.log.LogDispatcher;

/**
 * Calls to the {@link de.lorveria.viewer.common.geo.GeodesyCalculator}
 * encapsulated here
 *
 */
public class WaypointRoute {
	private ObservableList<Waypoint>		waypoints;
	private GeodesyCalculator				calculator	= new GeodesyCalculator();

	public WaypointRoute( ObservableList<Waypoint> waypoints ) {
		this.setWaypoints( waypoints );
	}

	public void setWaypoints( final ObservableList<Waypoint> waypoints ) {
		this.waypoints = waypoints;
	}

	/**
	 * Counts only default and reported waypoints and calculated ones that originate from such a waypoint.
	 * @return the index among these waypoints, or -1 if the waypoint is not one of them
	 */
	public int indexOfVisibleWaypoint( final Waypoint pWaypoint ) {
		// Waypoints match by identity here, unlike in indexOf. Example: [DEFAULT A, CALCULATED C
		// with no origin, REPORTED B] gives A 0, C -1 and B 1.
		int idx = -1;
		boolean found = false;
		for ( final Waypoint waypoint : this.waypoints ) {
			if (( waypoint.getWpType() == Waypoint.WaypointType.DEFAULT ) || ( waypoint.getWpType() == Waypoint.WaypointType.REPORTED )) {
				idx++;
				if ( waypoint == pWaypoint ) {
					found = true;
					break;
				}
			} else if ( waypoint.getWpType() == Waypoint.WaypointType.CALCULATED ) {
				// A calculated waypoint counts only if it is a FeaturedWaypoint whose origin is a
				// default or reported waypoint.
				if ( waypoint instanceof FeaturedWaypoint ) {
					final FeaturedWaypoint fwp = (FeaturedWaypoint)waypoint;
					final Waypoint fwpOrigin = fwp.getOrigin();
					if (( fwpOrigin != null ) && (( fwpOrigin.getWpType() == Waypoint.WaypointType.DEFAULT ) || ( fwpOrigin.getWpType() == Waypoint.WaypointType.REPORTED ))) {
						idx++;
						if ( waypoint == pWaypoint ) {
							found = true;
							break;
						}
					}
				}
			}
		}
		return found ? idx : -1;
	}

	public int lastReportedIndex() {
		int idx = -1;
		for ( int index = 0; index < this.waypoints.size(); index++ ) {
			final Waypoint wp = this.waypoints.get( index );
			// A waypoint counts as reported when it is REPORTED itself or is a FeaturedWaypoint
			// with a REPORTED origin. The last such index wins, and -1 means none.
			if (( wp.wpType == Waypoint.WaypointType.REPORTED ) || (( wp instanceof FeaturedWaypoint ) && ( ((FeaturedWaypoint)wp).getOrigin() != null ) && ( ((FeaturedWaypoint)wp).getOrigin().wpType == Waypoint.WaypointType.REPORTED ))) {
				idx = index;
			}
		}
		return idx;
	}

	public int lastReportedHfoIndex() {
		int idx = -1;
		for ( int index = 0; index < this.waypoints.size(); index++ ) {
			final Waypoint wp = this.waypoints.get( index );
			if (( wp.wpType == Waypoint.WaypointType.REPORTED ) || (( wp instanceof FeaturedWaypoint ) && ( ((FeaturedWaypoint)wp).getOrigin() != null ) && ( ((FeaturedWaypoint)wp).getOrigin().wpType == Waypoint.WaypointType.REPORTED ))) {
				// Only waypoints with a REPORTED origin qualify here, so a REPORTED waypoint
				// without one is skipped. The origin must be a FeaturedWaypoint, since it is cast
				// to read getHfo.
				if (( wp instanceof FeaturedWaypoint ) && ( ((FeaturedWaypoint)wp).getOrigin() != null ) && ( ((FeaturedWaypoint)wp).getOrigin().wpType == Waypoint.WaypointType.REPORTED ) && ( ((FeaturedWaypoint)((FeaturedWaypoint)wp).getOrigin()).getHfo() != null )) {
					idx = index;
				}
			}
		}
		return idx;
	}

	public int lastReportedMgoIndex() {
		int idx = -1;
		for ( int index = 0; index < this.waypoints.size(); index++ ) {
			final Waypoint wp = this.waypoints.get( index );
			if (( wp.wpType == Waypoint.WaypointType.REPORTED ) || (( wp instanceof FeaturedWaypoint ) && ( ((FeaturedWaypoint)wp).getOrigin() != null ) && ( ((FeaturedWaypoint)wp).getOrigin().wpType == Waypoint.WaypointType.REPORTED ))) {
				// Same rule as lastReportedHfoIndex, testing getMgo instead.
				if (( wp instanceof FeaturedWaypoint ) && ( ((FeaturedWaypoint)wp).getOrigin() != null ) && ( ((FeaturedWaypoint)wp).getOrigin().wpType == Waypoint.WaypointType.REPORTED ) && ( ((FeaturedWaypoint)((FeaturedWaypoint)wp).getOrigin()).getMgo() != null )) {
					idx = index;
				}
			}
		}
		return idx;
	}

	public int indexOf( final Waypoint waypoint ) {
		// Uses equals, so the index of the first equal waypoint is returned, or -1 when absent.
		return this.waypoints.indexOf( waypoint );
	}

	public double distanceFromPrevious( final Waypoint wp ) {
		final int prevIdx = this.indexOf( wp ) - 1;
		// Covers both the first waypoint and a waypoint not in the list, whose index of -1 gives
		// -2.
		if ( prevIdx < 0 ) {
			return 0;
		}
		try {
			return this.calculator.distance( this.waypoints.get( prevIdx ).getCoordinate(), wp.getCoordinate(), this.waypoints.get( prevIdx ).getLegType() );
		} catch ( final Exception e ) {
			LogDispatcher.getInstance().log( "Error calculating distance between two waypoints", LogDispatcher.LogLevel.ERROR ); //$NON-NLS-1$
		}
		return 0;
	}

	public double distanceToNext( final Waypoint wp ) {
		final int nextIdx = 1 + this.indexOf( wp );
		// Only the last waypoint is caught here. A waypoint not in the list gives index 0, so its
		// distance to the first waypoint is measured.
		if ( nextIdx >= this.waypoints.size() ) {
			return 0;
		}
		try {
			return this.calculator.distance( wp.getCoordinate(), this.waypoints.get( nextIdx ).getCoordinate(), wp.getLegType() );
		} catch ( final Exception e ) {
			LogDispatcher.getInstance().log( "Error calculating distance between two waypoints", LogDispatcher.LogLevel.ERROR ); //$NON-NLS-1$
		}
		return 0;
	}

	public double distanceFromStart( final Waypoint wp ) {
		double distance = 0.0;
		// Adds each leg up to wp. If wp is not in the list, every leg is summed and the last one
		// contributes 0. Each step repeats indexOf, so the cost grows with the square of the route
		// length.
		for ( final Waypoint waypoint : this.waypoints ) {
			if ( waypoint == wp ) {
				break;
			} else {
				distance += this.distanceToNext( waypoint );
			}
		}
		return distance;
	}

	public Waypoint previousWaypoint( final Waypoint wp ) {
		final int prevIdx = this.indexOf( wp ) - 1;
		// Returns null for the first waypoint and for one not in the list.
		if ( prevIdx < 0 ) {
			return null;
		}
		return this.waypoints.get( prevIdx );
	}
}
