/*
 * Holds the grid segments of one contour at one level, in order along the line, and defines how
 * lines sort and where their labels go. The first segment's entry side and the last segment's exit
 * side give the start and end borders. From these, getKind, getLineType and getEdgeType classify
 * open lines. compareTo puts open lines before closed ones and ranks open lines by these classes,
 * then by the smaller end cell index and a perimeter position of an end segment; getLabelOffset
 * uses the same classes. Methods that read the ends need at least one segment.
 */
package de.lorveria.viewer.common.geo;

import java.util.ArrayList;

public class ContourLine implements Comparable<ContourLine> {
	
	/**
	 * Border codes, also passed as the side argument of GridSegment.getPerimeterPosition;
	 * getStartBorder maps a bottom entry to NORTH, top to EAST, right to SOUTH and left to WEST.
	 */
	public static final int SIDE_NORTH = 0;
	public static final int SIDE_EAST = 1;
	public static final int SIDE_SOUTH = 2;
	public static final int SIDE_WEST = 3;
	
	/**
	 * getKind returns KIND_OPEN for every closed line, KIND_SINGLE when the line leaves by the
	 * same cell side it entered by, and KIND_DOUBLE otherwise; getLineType reuses 1 and 2 for
	 * adjacent and opposite borders.
	 */
	public static final int KIND_OPEN = 0;
	public static final int KIND_SINGLE = 1;
	public static final int KIND_DOUBLE = 2;
	public static final int KIND_TRIPLE = 3;
	
	
	private ArrayList<GridSegment> segments;
	private boolean closed = false;
	private Float level;
	private boolean flagged;
	

	public ContourLine(Float level, int expected) {
		this.level = level;
		this.segments = new ArrayList<GridSegment>(expected);
	}
	
	public GridSegment getSegment(int index) {
		return segments.get(index);
	}
	
	public int getSegmentCount() {
		return segments.size();
	}
	
	/**
	 * Appends the other line's segments in their order; the other line and the closed flag stay
	 * unchanged.
	 */
	public void addAllSegments(ContourLine other) {
		segments.addAll(other.segments);
	}

	public void addSegment(GridSegment f) {
		segments.add(f);
	}
	
	public void markClosed() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public int compareTo(ContourLine other) {
		if (other == null) {
			return 1;
		}
		if (this == other) {
			return 0;
		}
		
		// reverse:
		if (isClosed() != other.isClosed()) {
			// In a mixed pair the closed line ranks after the open one, so sorted lists hold open
			// lines first.
			if (isClosed()) {
				return 1;
			} else {
				return -1;
			}
		} else if (isClosed() && other.isClosed()) {
			return compareClosed(other);
		} else {
			return compareOpen(other);
		}
	}

	/**
	 * Orders by the first segment's cell index, then by its first crossing walked from the north
	 * side; a tie on both returns 0.
	 */
	private int compareClosed(ContourLine other) {
		if (segments.get(0).getCellIndex() != other.segments.get(0).getCellIndex()) {
			if (segments.get(0).getCellIndex() < other.segments.get(0).getCellIndex()) {
				return -1;
			} else {
				return 1;
			}
		} else {
			if (segments.get(0).getPerimeterPosition(0) != other.segments.get(0).getPerimeterPosition(0)) {
				if (segments.get(0).getPerimeterPosition(0) < other.segments.get(0).getPerimeterPosition(0)) {
					return -1;
				} else {
					return 1;
				}
			} else {
				System.out.println("closed lines, same start => 0");
				return 0;
			}
		}
	}

	private int compareOpen(ContourLine other) {
		
		// Both lines are open here, so their kinds are SINGLE or DOUBLE, and DOUBLE lines come
		// first.
		int thisKind = this.getKind();
		int otherKind = other.getKind();
		
		// first sort-key: kind, higher kind first
		if (thisKind != otherKind) {
			if (thisKind > otherKind) {
				return -1;
			} else {
				return 1;
			}
			
		} else if (thisKind == KIND_SINGLE) {
			
			// second sort-key: start border [0-3]
			int thisStart = getStartBorder();
			int otherStart = other.getStartBorder();
			if (thisStart != otherStart) {
				if (thisStart < otherStart) {
					return -1;
				} else {
					return 1;
				}
				
			} else {
			
				// third sort-key: start crossing position
				int thisKey = this.getMinCrossing();
				int otherKey = other.getMinCrossing();
				if (thisKey != otherKey) {
					if (thisKey < otherKey) {
						return -1;
					}
					return 1;
				} else {
					// and forth sort-key crossing position on start-border
					GridSegment thisEnd = getEndSegment();
					GridSegment otherEnd = other.getEndSegment();
					// This is the side before the start border, wrapping NORTH (0) to WEST (3);
					// e.g. start EAST (1) walks the end segments from NORTH.
					int side = (thisStart - 1);
					if (side < 0) {
						side += 4;
					}
					if (thisEnd.getPerimeterPosition(side) < otherEnd.getPerimeterPosition(side)) {
						return -1;
					}
					return 1;
				}
			}
			// two open lines that start and end on the same border, and have their end closer to the upper 
			// corner of that border
		
		} else {
			
			// second sort-key: line type, 
			//	1=start and end on adjacent borders, 
			//	2=start and end on opposite borders
			int thisLineType = getLineType();
			int otherLineType = other.getLineType();
			if (thisLineType != otherLineType) {
				if (thisLineType > otherLineType) {
					return -1;
				}
				return 1;
			}
			
			if (thisLineType == KIND_SINGLE) {
				
				// third sort-key, edge-number
 				int thisEdgeType = getEdgeType();
 				int otherEdgeType = other.getEdgeType();
 				if (thisEdgeType != otherEdgeType) {
 					if (thisEdgeType < otherEdgeType) {
 						return -1;
 					} else {
 						return 1;
 					}
 				}
				
				// same edge-type, fourth sort-key: minimal crossing
 				int thisKey = this.getMinCrossing();
 				int otherKey = other.getMinCrossing();
				if (thisKey != otherKey) {
					// NORTH, EAST and SOUTH edges put the smaller end cell index first; the WEST
					// edge reverses that.
					if (thisEdgeType == SIDE_NORTH || 
						thisEdgeType == SIDE_EAST || 
						thisEdgeType == SIDE_SOUTH) {
						if (thisKey < otherKey) {
							return -1;
						}
						return 1;
					} else {
						if (thisKey < otherKey) {
							return 1;
						}
						return -1;
					}
				} else {
					// same edge and same crossing on their edge, sort by crossing position on edge
					GridSegment thisEnd = getEndSegment();
					GridSegment otherEnd = other.getEndSegment();
					if (thisEnd.getPerimeterPosition(thisEdgeType) > otherEnd.getPerimeterPosition(thisEdgeType) ) {
						return -1;
					}
					return 1;
				}
			}
			
			if (getStartBorder() == SIDE_EAST || getStartBorder() == SIDE_WEST) {
				// across the vertical border -> more to the east crossing within vertical columns
				int thisKey = this.getMinCrossing();
				int otherKey = other.getMinCrossing();
				if (thisKey != otherKey) {
					if (thisKey < otherKey) {
						return -1;
					}
					return 1;
				}
				GridSegment thisEnd = getEndSegment();
				GridSegment otherEnd = other.getEndSegment();
				if (thisEnd.getPerimeterPosition(SIDE_WEST) < otherEnd.getPerimeterPosition(SIDE_WEST)) return -1;
				return 1;
			}
			
			// no vertical border -> more to the north crossing east to west
			int thisKey = this.getMinCrossing();
			int otherKey = other.getMinCrossing();
			if (thisKey != otherKey) {
				if (thisKey < otherKey) {
					return -1;
				}
				return 1;
			} else {
				GridSegment thisEnd = getEndSegment();
				GridSegment otherEnd = other.getEndSegment();
				int side = SIDE_WEST;
				// The end segment is walked from WEST in column 0 and from SOUTH elsewhere.
				if (thisEnd.cellX > 0) {
					side = SIDE_SOUTH;
				}
				if (thisEnd.getPerimeterPosition(side) < otherEnd.getPerimeterPosition(side)) {
					return -1;
				}
				return 1;
			}
		}
	}
	
	/**
	 * Gives one code per adjacent border pair in either direction: NORTH–EAST gives NORTH,
	 * EAST–SOUTH gives EAST, SOUTH–WEST gives SOUTH, WEST–NORTH gives WEST; same or opposite
	 * borders give -1. The NORTH–WEST pair is the only one with a difference of 3, and the
	 * smaller-code rule would give NORTH, hence its own case.
	 */
	public int getEdgeType() {
		int result = -1;
		int startBorder = getStartBorder();
		int endBorder = getEndBorder();
		if (Math.abs(startBorder-endBorder) == 1 || Math.abs(startBorder-endBorder) == 3) {
			// adjacent sides:
			if (startBorder == SIDE_WEST && endBorder == SIDE_NORTH) {
				result = SIDE_WEST;
			} else if (endBorder == SIDE_WEST && startBorder == SIDE_NORTH) {
				result = SIDE_WEST;
			} else {
				if (startBorder < endBorder) {
					result = startBorder;
				} else if (endBorder < startBorder) {
					result = endBorder;
				}
			}
		}
		return result;
	}
	
	public int getLineType() {
		int result = KIND_OPEN;
		// Only DOUBLE lines get a type: 1 for adjacent borders, 2 for opposite ones such as start
		// SOUTH (2) and end NORTH (0); all others give 0.
		if (getKind() == KIND_DOUBLE) {
			int startBorder = getStartBorder();
			int endBorder = getEndBorder();
			
			if (Math.abs(startBorder-endBorder) == 1 || Math.abs(startBorder-endBorder) == 3) {
				result = KIND_SINGLE;
			} else {
				result = KIND_DOUBLE;
			}
		}
		return result;
	}
	
	/**
	 * get the segment that has the smaller cell-index
	 * Function needs consecutive entries in the segments list, 
	 * ie after sorting them by position along the contour line!
	 */
	private GridSegment getEndSegment() {
		if (segments.get(0).getCellIndex() < segments.get(segments.size()-1).getCellIndex()) {
			return segments.get(0);
			
		} else {
			return segments.get(segments.size()-1);
		}	
	}
	
	private int getMinCrossing() {
		// Smaller cell index of the two end segments, e.g. 57 and 12 give 12; this is the same
		// cell getEndSegment returns.
		return Math.min(segments.get(0).getCellIndex(), segments.get(segments.size()-1).getCellIndex());
	}

	public int getStartBorder() {
		// Entry sides of the first segment are tested in the order bottom, top, right, left and
		// the first hit wins; a segment with no entry falls back to NORTH.
		if (segments.get(0).hasBottomEntry()) {
			return SIDE_NORTH;
		}
		if (segments.get(0).hasTopEntry()) {
			return SIDE_EAST;
		}
		if (segments.get(0).hasRightEntry()) {
			return SIDE_SOUTH;
		} 
		if (segments.get(0).hasLeftEntry()) {
			return SIDE_WEST;
		} 
		System.out.println("no start border => 0");
		return SIDE_NORTH;
	}
	
	public int getEndBorder() {
		int endSegment = segments.size()-1;
		if (segments.get(endSegment).hasBottomExit()) {
			return SIDE_NORTH;
		}
		if (segments.get(endSegment).hasTopExit()) {
			return SIDE_EAST;
		}
		if (segments.get(endSegment).hasRightExit()) {
			return SIDE_SOUTH;
		} 
		if (segments.get(endSegment).hasLeftExit()) {
			return SIDE_WEST;
		} 
		System.out.println("no start border => 0");
		return SIDE_NORTH;
	}

	public int getKind() {
		if (isClosed()) {
			return KIND_OPEN;
		}
		int end = segments.size()-1;
		// SINGLE needs the first segment's entry and the last segment's exit on the same cell
		// side, e.g. bottom and bottom; any other pairing is DOUBLE.
		if (segments.get(0).hasBottomEntry() && segments.get(end).hasBottomExit()) {
			return KIND_SINGLE;
		}
		if (segments.get(0).hasTopEntry() && segments.get(end).hasTopExit()) {
			return KIND_SINGLE;
		} 
		if (segments.get(0).hasRightEntry() && segments.get(end).hasRightExit()) {
			return KIND_SINGLE;
		} 
		if (segments.get(0).hasLeftEntry() && segments.get(end).hasLeftExit()) {
			return KIND_SINGLE;
		} 
		return KIND_DOUBLE;
	}
	
	public float getLevel() {
		return level;
	}

	public int getStartCellIndex() {
		return segments.get(0).getCellIndex();
	}
	
	public int getEndCellIndex() {
		return segments.get(segments.size()-1).getCellIndex();
	}

	/**
	 * Returns the level moved half of height to one side of the line, e.g. level 10 and height 4
	 * give 12 or 8. For a closed line the first segment's top crossing must be non-null, and a
	 * negative one (an entry) gives 8.
	 */
	public double getLabelOffset(double height) {
		double result = 0.0d;
		if (isClosed()) {
			// use the top crossing of the first segment to determine if outside or inside
			result = getLevel() + (Math.signum(getSegment(0).getTopCrossing().doubleValue()) * (height/2.0));
		} else if (getKind() == ContourLine.KIND_SINGLE) {
			// Direction is +1 when the start cell index exceeds the end one, flipped for SOUTH and
			// WEST starts; e.g. start 40, end 12 and start border WEST give level − height/2.
			double direction = (getStartCellIndex() > getEndCellIndex()) ? 1.0d : -1.0d;
			if (getStartBorder() == ContourLine.SIDE_SOUTH || getStartBorder() == ContourLine.SIDE_WEST) {
				direction *= -1.0d;
			}
			result = getLevel() + (direction * (height/2.0));
		} else if (getKind() == ContourLine.KIND_DOUBLE && getLineType() == 1) {
			// loop around a single cell that can be excluded as a label point 
			double direction = (getStartBorder() > getEndBorder()) ? 1.0d : -1.0d;
			if (getEdgeType() == ContourLine.SIDE_WEST) {
				direction *= -1.0d;
			}
			result = getLevel() + (direction * (height/2.0));
		} else if (getKind() == ContourLine.KIND_DOUBLE && getLineType() == 2) {
			// start-border north or east => below the level line, otherwise above
			if (getStartBorder() == ContourLine.SIDE_NORTH || getStartBorder() == ContourLine.SIDE_EAST) {
				result = getLevel() - (height/2.0);
			} else {
				result = getLevel() + (height/2.0);
			}
		}
		return result;
	}

	/**
	 * Returns true once a segment has an entry on a side whose two end corners both differ from
	 * NO_VALUE; corners are compared by reference to the object fillMissingCorners stores. An
	 * empty line gives false.
	 */
	public boolean touchesBorder() {
		for (GridSegment fs : segments) {
			if (fs.hasLeftEntry() && fs.valueSW != GridSegment.NO_VALUE && fs.valueSE != GridSegment.NO_VALUE) {
				return true;
			}
			if (fs.hasBottomEntry() && fs.valueSW != GridSegment.NO_VALUE && fs.valueNW != GridSegment.NO_VALUE) {
				return true;
			}
			if (fs.hasTopEntry() && fs.valueNW != GridSegment.NO_VALUE && fs.valueNE != GridSegment.NO_VALUE) {
				return true;
			}
			if (fs.hasRightEntry() && fs.valueNE != GridSegment.NO_VALUE && fs.valueSE != GridSegment.NO_VALUE) {
				return true;
			}
		}
		return false;
	}

	public void setFlagged(boolean b) {
		flagged = b;
	}
	public boolean isFlagged() {
		return flagged;
	}
}
