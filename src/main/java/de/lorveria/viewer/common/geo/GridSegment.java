/*
 * Adds to a grid cell the signed fractions at which one contour level crosses its four sides, and
 * the step that links the cell to a neighbour. Corner values are loaded or set, missing ones are
 * filled with NO_VALUE, and crossingFraction turns each corner pair into a fraction whose sign
 * marks an entry (negative) or an exit. The linking methods, ContourLine and the offset and
 * perimeter methods read these signs and magnitudes. linkSegment records its target in
 * cellX2/cellY2 and may clear crossings of a cell crossed on all four sides, so crossings must be
 * computed before linking.
 */
package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ParameterLayer;
import java.util.ArrayList;

public class GridSegment extends GridCell {
	
	/**
	 * Added to a corner that equals the level, so the level never sits on a corner and that corner
	 * counts as above it.
	 */
	private static final float EPSILON = 0.001f;
	/**
	 * Shared marker for missing corners; crossingFraction treats it as a plain -100, and
	 * ContourLine.touchesBorder compares corners to this object by reference.
	 */
	public static final Float NO_VALUE = Float.valueOf(-100.0f);

	/**
	 * Target cell of the last linkSegment call, set to the own cell at construction and at the
	 * start of each call.
	 */
	private short cellX2, cellY2;
	
	/**
	 * Signed fractions with magnitude at most 1, null where the level does not cross. The sides
	 * follow the corners NW→NE (top), NE→SE (right), SE→SW (left) and SW→NW (bottom), and each is
	 * measured from its first corner.
	 */
	private Double topCrossing = null;
	private Double rightCrossing = null;
	private Double bottomCrossing = null;
	private Double leftCrossing = null;

	public GridSegment(short cellX, short cellY, int width, int height, double wrapAroundOffset) {
		super(cellX, cellY, width, height, wrapAroundOffset);
		cellX2 = cellX;
		cellY2 = cellY;
	}
	
	/**
	 * Copies the corners and crossings of mc; cellX2/cellY2 start at the own cell rather than at
	 * mc's target.
	 */
	public GridSegment(GridSegment mc, double wrapAroundOffset) {
		this(mc.cellX, mc.cellY, mc.columns, mc.rows, wrapAroundOffset);
		valueNW = mc.valueNW;
		valueNE = mc.valueNE;
		valueSE = mc.valueSE;
		valueSW = mc.valueSW;
		
		topCrossing = mc.topCrossing;
		rightCrossing = mc.rightCrossing;
		leftCrossing = mc.leftCrossing;
		bottomCrossing = mc.bottomCrossing;
	}

	/**
	 * Corners are filled before crossings are computed, so a missing corner joins in as -100
	 * instead of leaving its sides without a crossing.
	 */
	public void loadAtLevel(ArrayList<GridLocation> frames, int scale, Float level, long time) {
		loadFromFrames(frames, scale, time);
		fillMissingCorners();
		
		topCrossing 	= crossingFraction(valueNW, valueNE, level, EPSILON);
		rightCrossing 	= crossingFraction(valueNE, valueSE, level, EPSILON);
		leftCrossing  	= crossingFraction(valueSE, valueSW, level, EPSILON);
		bottomCrossing	= crossingFraction(valueSW, valueNW, level, EPSILON);
	}
	
	public void fillMissingCorners() {
		valueNW = (valueNW == null) ? NO_VALUE : valueNW;
		valueNE = (valueNE == null) ? NO_VALUE : valueNE;
		valueSE = (valueSE == null) ? NO_VALUE : valueSE;
		valueSW = (valueSW == null) ? NO_VALUE : valueSW;
	}

	/**
	 * Recomputes the crossings from the corners already held; param and band are not read.
	 */
	public void updateCrossings(ParameterLayer param, Band band, Float level) {
		topCrossing 	= crossingFraction(valueNW, valueNE, level, EPSILON);
		rightCrossing 	= crossingFraction(valueNE, valueSE, level, EPSILON);
		leftCrossing  	= crossingFraction(valueSE, valueSW, level, EPSILON);
		bottomCrossing	= crossingFraction(valueSW, valueNW, level, EPSILON);
	}

	public void loadFromSourceAtLevel(ParameterLayer param, Band band, Float level) {
		loadFromSource(param,band);
		fillMissingCorners();
		topCrossing 	= crossingFraction(valueNW, valueNE, level, EPSILON);
		rightCrossing 	= crossingFraction(valueNE, valueSE, level, EPSILON);
		leftCrossing  	= crossingFraction(valueSE, valueSW, level, EPSILON);
		bottomCrossing	= crossingFraction(valueSW, valueNW, level, EPSILON);
	}
	
	/**
	 * Gives the fraction of the way from vFrom to vTo at which the level is met. It is positive
	 * when the value rises (an exit) and negative when it falls (an entry): from 2 to 6 at level 3
	 * gives 0.25, and from 6 to 2 gives -0.75. Null corners, equal corners or no straddle give
	 * null.
	 */
	private Double crossingFraction(Float vFrom, Float vTo, Float level, float epsilon) {
		if (vFrom == null || vTo == null) {
			return null;
		}
		if (vFrom.floatValue() == vTo.floatValue()) {
			return null;
		}
		float from = vFrom.floatValue();
		// From 3 to 1 at level 3 becomes 3.001 to 1 and yields about -0.0005, while from 3 to 6 no
		// longer straddles and yields null.
		if (vFrom.floatValue() == level.floatValue()) {
			from += epsilon;
		}
		float to = vTo.floatValue();
		if (vTo.floatValue() == level.floatValue()) {
			to += epsilon;
		}

		if (from == to) {
			return null;
		}
		if ((from <= level && to > level) 
			||
			(to < level && from >= level)) {
			// exactly 0... for verticals and horizontals, signum is used for entry/exit!
			double fraction = (level - from) / (to-from);
			return (to > from) ? fraction : -fraction;
				
		} else {
			return null;
			
		}
	}

	public boolean hasAllCrossings() {
		return (topCrossing != null && 
				rightCrossing != null &&
				bottomCrossing != null &&
				leftCrossing != null);
	}

	public boolean hasAnyCrossing() {
		return (topCrossing != null || 
				leftCrossing != null ||
				bottomCrossing != null ||
				rightCrossing != null);
	}

	/**
	 * Acts only on a four-crossing cell with a non-null fLeft: every side fLeft has crossed is
	 * cleared here on the same-named side.
	 */
	public void clearSharedCrossings(GridSegment fLeft) {
		if (hasAllCrossings() && fLeft != null) {
			if (fLeft.bottomCrossing != null) bottomCrossing = null;
			if (fLeft.topCrossing != null) topCrossing = null;
			if (fLeft.rightCrossing != null) rightCrossing = null;
			if (fLeft.leftCrossing != null) leftCrossing = null;
		}
	}

	/**
	 * A negative fraction marks an entry through that side; zero or positive is an exit, tested by
	 * the methods below.
	 */
	boolean hasBottomEntry() {
		return bottomCrossing != null && bottomCrossing < 0.0d;
	}
	boolean hasRightEntry() {
		return rightCrossing != null && rightCrossing < 0.0d;
	}
	boolean hasTopEntry() {
		return  topCrossing != null && topCrossing < 0.0d;
	}
	boolean hasLeftEntry() {
		return leftCrossing != null && leftCrossing < 0.0d;
	}
	
	boolean hasBottomExit() {
		return bottomCrossing != null && bottomCrossing >= 0.0d;
	}
	boolean hasRightExit() {
		return rightCrossing != null && rightCrossing >= 0.0d;
	}
	boolean hasTopExit() {
		return topCrossing != null && topCrossing >= 0.0d;
	}
	boolean hasLeftExit() {
		return leftCrossing != null && leftCrossing >= 0.0d;
	}
	
	public boolean isStartOfLine() {
		return isStartCell(columns);
	}

	/**
	 * Cells run 0..columns-2 by 0..rows-2. A start cell sits on one of those edges with an entry
	 * on its outward side: bottom at x 0, right at x columns-2, top at y rows-2, left at y 0.
	 */
	public boolean isStartCell(int columns) {
		if (cellX == 0 && hasBottomEntry()) {
			return true;
		}
		if (cellX == columns-2 && hasRightEntry()) {
			return true;
		}
		if (cellY == rows-2 && hasTopEntry()) {
			return true;
		}
		if (cellY == 0 && hasLeftEntry()) {
			return true;
		}
		return false;
	}

	public boolean isEndOfLine() {
		return isEndCell(columns);
	}

	public boolean isEndCell(int columns) {
		if (cellX == 0 && hasBottomExit()) {
			return true;
		}
		if (cellX == columns-2 && hasRightExit()) {
			return true;
		}
		if (cellY == rows-2 && hasTopExit()) {
			return true;
		}
		if (cellY == 0 && hasLeftExit()) {
			return true;
		}
		return false;
	}

	/**
	 * Each side faces one neighbour: right x+1, bottom x-1, top y+1, left y-1. f connects when
	 * this cell exits towards f and f enters through the side facing back, e.g. a right exit at
	 * (4,7) and a bottom entry at (5,7).
	 */
	public boolean connectsTo(GridSegment f) {
		if (hasRightExit() && 
				f.cellX == cellX+1 && f.cellY==cellY && f.hasBottomEntry()) {
			return true;
			
		} else if (hasBottomExit() && 
				f.cellX == cellX-1 && f.cellY==cellY && f.hasRightEntry()) {
			return true;
			
		} else if (hasTopExit() && 
				f.cellX == cellX && f.cellY==cellY+1 && f.hasLeftEntry()) {
			return true;
			
		} else if (hasLeftExit() && 
				f.cellX == cellX && f.cellY==cellY-1 && f.hasTopEntry()) {
			return true;
			
		}
		return false;
	}

	public boolean linksForward(GridSegment fs) {
		return linkSegment(fs, columns);
	}

	/**
	 * Sets cellX2/cellY2 to the next cell and returns false if no step exists or the step leaves
	 * the cell range. A four-crossing cell is cut down to the pair this line uses by nulling the
	 * other two crossings, so it changes in place and a second call treats it as an ordinary cell.
	 */
	public boolean linkSegment(GridSegment fs, int columns) {
		boolean result = true;
		cellX2 = cellX;
		cellY2 = cellY;
		if (hasAllCrossings()) {
			// contour *over* this cell: use the next outgoing side, start and target cell left or bottom
			if (fs != null) {
				// close end-cell of a loop to the left or below in north/south direction
				if (fs.hasLeftExit() && fs.cellY == cellY+1 && fs.cellX == cellX 
						&& hasTopEntry() && hasBottomExit()) {
					// go to west!
					cellX2 = (short)(cellX-1);
					rightCrossing = null;
					leftCrossing = null;
					
				} else if (fs.hasTopExit() && fs.cellY == cellY-1 && fs.cellX == cellX 
						&& hasLeftEntry() && hasRightExit()) {
					// go to east!
					cellX2 = (short)(cellX+1);
					bottomCrossing = null;
					topCrossing = null;

				} else if (fs.hasBottomExit() && fs.cellY == cellY && fs.cellX == cellX+1 
						&& hasRightEntry() && hasTopExit()) {
					// go to north!
					cellY2 = (short)(cellY+1);
					bottomCrossing = null;
					leftCrossing = null;
					
				} else if (fs.hasRightExit() && fs.cellY == cellY && fs.cellX == cellX-1 
						&& hasBottomEntry() && hasLeftExit()) {
					// go to south!
					cellY2 = (short)(cellY-1);
					rightCrossing = null;
					topCrossing = null;
					
				} else {
					result = false;
				}
			} else {
				// start cell of a loop, close to the left or bottom unless out-of-area...
				if (cellX == 0 && hasBottomEntry() && hasLeftExit()) {
					// go to south!
					cellY2 = (short)(cellY-1);
					rightCrossing = null;
					topCrossing = null;
					
				} else if (cellY == 0 && hasLeftEntry() && hasRightExit()) {
					// go to east!
					cellX2 = (short)(cellX+1);
					bottomCrossing = null;
					topCrossing = null;
					
				} else if (hasRightEntry() && hasTopExit()) {
					// go to north!
					cellY2 = (short)(cellY+1);
					bottomCrossing = null;
					leftCrossing = null;
					
				} else if (hasTopEntry() && hasBottomExit()) {
					// go to west!
					cellX2 = (short)(cellX-1);
					rightCrossing = null;
					leftCrossing = null;
					
				} else {
					result = false;
				}
			}
		} else if (hasLeftExit()) {
			// For an ordinary cell, the first exit found, tested in the order left, top, bottom,
			// right, picks the neighbour.
			cellY2 = (short)(cellY-1);
			
		} else if (hasTopExit()) {
			cellY2 = (short)(cellY+1);
			
		} else if (hasBottomExit()) {
			cellX2 = (short)(cellX-1);
			
		} else if (hasRightExit()) {
			cellX2 = (short)(cellX+1);
			
		} else {
			result = false;
		}
		if (result == true) {
			// clipping of lines that cut the area border:
			if (cellX2 < 0 || cellY2 < 0 || cellX2 > columns-2 || cellY2 > rows-2) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Gives the entry coordinate along the axis where the top side runs from y to y+step, the
	 * right side sits at y+step, the left side runs back from y+step and the bottom side stays at
	 * y; e.g. y 10, step 2 and a left entry of -0.25 give 11.5.
	 */
	public double offsetLeft(double y, double actualStepSize) {
		double y2 = y;
		if (hasTopEntry()) {
			y2 = y + Math.abs(topCrossing.doubleValue()) * actualStepSize;

		} else {
			if (hasRightEntry()) {
				y2 = y + (1.0d * actualStepSize);
				
			} else if (hasLeftEntry()) {
				y2 = y + (1.0d * actualStepSize) - (Math.abs(leftCrossing.doubleValue()) * actualStepSize);
			}
		}
		return y2;
	}

	public double offsetRight(double y, double actualStepSize) {
		double y2 = y;
		if (hasTopExit()) {
			y2 = y + Math.abs(topCrossing.doubleValue()) * actualStepSize;

		} else {
			if (hasRightExit()) {
				y2 = y + (1.0d * actualStepSize);
				
			} else if (hasLeftExit()) {
				y2 = y + (1.0d * actualStepSize) - (Math.abs(leftCrossing.doubleValue()) * actualStepSize);
			}
		}
		return y2;
	}

	/**
	 * Gives the entry coordinate on the other axis: bottom runs from x to x+step, top sits at
	 * x+step, right runs back from x+step and left stays at x; e.g. x 0, step 1 and a bottom entry
	 * of -0.4 give 0.4.
	 */
	public double offsetUp(double x, double actualStepSize) {
		double x2 = x;
		if (hasBottomEntry()) {
			x2 = x + Math.abs(bottomCrossing.doubleValue()) * actualStepSize;

		} else {
			if (hasTopEntry()) {
				x2 = x + (1.0d * actualStepSize);
			} else if (hasRightEntry()) {
				x2 = x + (1.0d * actualStepSize) - (Math.abs(rightCrossing.doubleValue()) * actualStepSize);
			}
		}
		return x2;
	}

	public double offsetDown(double x, double actualStepSize) {
		double x2 = x;
		if (hasBottomExit()) {
			x2 = x + Math.abs(bottomCrossing.doubleValue()) * actualStepSize;

		} else {
			if (hasTopExit()) {
				x2 = x + (1.0d * actualStepSize);
				
			} else if (hasRightExit()) {
				x2 = x + (1.0d * actualStepSize) - (Math.abs(rightCrossing.doubleValue()) * actualStepSize);
			}
		}
		return x2;
	}

	/**
	 * Each case rotates the corner walk over the top, right, left and bottom fields, so it starts
	 * with top for NORTH, right for EAST, left for SOUTH and bottom for WEST.
	 */
	public double getPerimeterPosition(int side) {
		// 0 NORTH, 1 EAST,  2 SOUTH,  3 WEST
		// crossings rotated so that the walk around the cell starts at the given side
		Double top, right, bottom, left;
		switch (side) {
			case ContourLine.SIDE_WEST:
				right = (topCrossing != null) ? Double.valueOf(Math.abs(topCrossing.doubleValue())) : null;
				bottom = (rightCrossing != null) ? Double.valueOf(Math.abs(rightCrossing.doubleValue())) : null;
				left = (leftCrossing != null) ? Double.valueOf(Math.abs(leftCrossing.doubleValue())) : null;
				top = (bottomCrossing != null) ? Double.valueOf(Math.abs(bottomCrossing.doubleValue())) : null;
				break;
				
			case ContourLine.SIDE_SOUTH:
				bottom = (topCrossing != null) ? Double.valueOf(Math.abs(topCrossing.doubleValue())) : null;
				left = (rightCrossing != null) ? Double.valueOf(Math.abs(rightCrossing.doubleValue())) : null;
				top = (leftCrossing != null) ? Double.valueOf(Math.abs(leftCrossing.doubleValue())) : null;
				right = (bottomCrossing != null) ? Double.valueOf(Math.abs(bottomCrossing.doubleValue())) : null;
				break;
				
			case ContourLine.SIDE_EAST:
				left = (topCrossing != null) ? Double.valueOf(Math.abs(topCrossing.doubleValue())) : null;
				top = (rightCrossing != null) ? Double.valueOf(Math.abs(rightCrossing.doubleValue())) : null;
				right = (leftCrossing != null) ? Double.valueOf(Math.abs(leftCrossing.doubleValue())) : null;
				bottom = (bottomCrossing != null) ? Double.valueOf(Math.abs(bottomCrossing.doubleValue())) : null;
				break;
				
			case ContourLine.SIDE_NORTH:
			default:
				top = (topCrossing != null) ? Double.valueOf(Math.abs(topCrossing.doubleValue())) : null;
				right = (rightCrossing != null) ? Double.valueOf(Math.abs(rightCrossing.doubleValue())) : null;
				bottom = (leftCrossing != null) ? Double.valueOf(Math.abs(leftCrossing.doubleValue())) : null;
				left = (bottomCrossing != null) ? Double.valueOf(Math.abs(bottomCrossing.doubleValue())) : null;
				break;
		}
		// position of the first crossing found on the walk, one unit per side passed
		double p = 0.0d;
		if (top != null) {
			p += top;
		} else {
			p++;
			if (right != null) {
				p += right;
			} else {
				p++;
				if (bottom != null) {
					p += bottom;
				} else {
					p++;
					if (left != null) {
						p += left;
					} else {
						p++;
					}
				}
			}
		}
		// From NORTH with no top crossing and a right crossing of -0.3 the result is 1.3; no
		// crossing at all sums to 4 and wraps to 0.
		if (p >= 4.0d) {
			p -= 4.0d;
		}
		return p;
		
	}

	public Double getTopCrossing() {
		return topCrossing;
	}

	public short getCellX2() {
		return cellX2;
	}

	public short getCellY2() {
		return cellY2;
	}

	/**
	 * Corners are taken as given without filling nulls, so a null corner leaves both of its sides
	 * without a crossing.
	 */
	void setCornerValues(Float nwC, Float neC, Float seC, Float swC,
			Float level) {
		
		valueSW = swC;
		valueNW = nwC;
		valueNE = neC;
		valueSE = seC;
		
		topCrossing 	= crossingFraction(valueNW, valueNE, level, EPSILON);
		rightCrossing 	= crossingFraction(valueNE, valueSE, level, EPSILON);
		leftCrossing  	= crossingFraction(valueSE, valueSW, level, EPSILON);
		bottomCrossing	= crossingFraction(valueSW, valueNW, level, EPSILON);
	}

	public Double getLeftCrossing() {
		return leftCrossing;
	}

	public Double getBottomCrossing() {
		return bottomCrossing;
	}

	public Double getRightCrossing() {
		return rightCrossing;
	}
}
