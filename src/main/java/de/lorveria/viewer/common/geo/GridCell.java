/*
 * Locates the grid cell that contains a geographic position and estimates a value there from the
 * four corner samples of that cell. findCell turns a position into column and row indices, and
 * adds one full circle of columns when the first guess is out of range. The constructor works out
 * column offsets so that, on a grid spanning 360 degrees, the eastern corners of the last column
 * fall back onto the first columns. A caller must fill the corners with loadFromFrames or
 * loadFromSource before calling interpolate; until then every corner is null and interpolate
 * returns null. interpolate combines the corners by bilinear weights from cornerWeight, as a plain
 * average, a rounded average, a vector average of compass directions or the value of the dominant
 * corner.
 */
package de.lorveria.viewer.common.geo;

import java.util.ArrayList;

import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.GridLocation.InterpolationType;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.ParameterLayer;
import de.lorveria.viewer.common.model.GeoPosition;

public class GridCell {

    /**
     * Column and row of the cell's SW corner, counted in increments from the grid's first
     * longitude and latitude; the other corners lie one column and/or one row further on.
     */
    protected short cellX = 0;
    protected short cellY = 0;
    protected int cellIndex = 0;
    protected int columns = 0;
    protected int rows = 0;

    /**
     * Corner samples, null until loaded and null for any corner whose lookup failed; each
     * interpolation method skips null corners.
     */
    protected Float valueSW,  valueNW,  valueNE,  valueSE;
    protected boolean wraps = false;
    /**
     * Column shifts added to the west and east corner columns; zero unless the grid wraps,
     * otherwise minus the number of columns in a full circle.
     */
    protected short eastOffset = 0;
    protected short westOffset = 0;


    /**
     * Worked example with lonIncr 0.5 and nX 720: the grid spans 360 degrees, so it wraps and a
     * full circle is 720 columns. For cellX 719 only eastOffset becomes -720, so the east corners
     * read column 0; for cellX 720 both offsets are -720, so the corners read columns 0 and 1.
     */
    public GridCell(short cellX, short cellY, int nX, int nY, double lonIncr){
        this.cellX = cellX;
        this.cellY = cellY;
        columns = nX;
        rows = nY;

        // grid covers the entire circle: cells at the eastern edge wrap around to the western columns
        if (lonIncr * nX >= 360){
        	wraps = true;
        	int numPointsForFullCircle = (int)(360/lonIncr);
        	if (cellX > nX -1)
        		this.westOffset = (short)-numPointsForFullCircle;
        	if (cellX >= (nX -1))
        		this.eastOffset = (short)-numPointsForFullCircle;
        }

        // Row-major index of the SW corner after the west shift, e.g. cellX 720, cellY 2 on the
        // grid above gives 2*720 + 0 = 1440.
        cellIndex = flatIndex(cellX + westOffset, cellY, nX);
    }

    /**
     * Floors the offsets from the grid origin to get the cell; an out-of-range column gets 360
     * degrees worth of columns added once, e.g. longitude -10 on a grid from 0 with increment 0.5
     * gives column -20, then 700. The row is never shifted, so an out-of-range row yields null
     * after the message is printed.
     */
    public static GridCell findCell(GeoPosition c, GridDefinition k){
        short cellX = (short)Math.floor((c.getLongitude() - k.getFirstLon()) / k.getLonIncrement());
        short cellY = (short)Math.floor((c.getLatitude() - k.getFirstLat()) / k.getLatIncrement());
        // A column equal to the column count passes this check; on a wrapping grid the
        // constructor's west offset maps it onto the first columns.
        if (cellX < 0 || cellX > k.getColumns() || cellY < 0 || cellY > k.getRows()){
        	// add 360 degrees worth of columns
        	cellX += (int)(((double)360) / k.getLonIncrement());
        	if (cellX < 0 || cellX > k.getColumns() || cellY < 0 || cellY > k.getRows()){
        		System.out.println("************************ No cell found");
                return null;
        	}
        }
        return new GridCell(cellX, cellY, k.getColumns(), k.getRows(), k.getLonIncrement());
    }

    /**
     * The interpolation method is chosen per component by GridLocation; a rounded average whose
     * plain average is null, and any type not listed here, return null.
     */
    public Float interpolate(GeoPosition c, GridDefinition k, int component){
        InterpolationType type = GridLocation.getInterpolationType(component);
        if (type == InterpolationType.LINEAR_AVERAGE){
            return linearAverage(c, k);
        }else if (type == InterpolationType.LINEAR_AVERAGE_ROUNDED){
            Float r = linearAverage(c, k);
            if (r != null)
                return (float)Math.round(r.floatValue());
        }else if (type == InterpolationType.LINEAR_AVERAGE_OF_DIRECTION){
            return averageDirection(c, k);
        }else if (type == InterpolationType.NEAREST_VALUE){
            return dominantCornerValue(c, k);
        }
        return null;
    }

    // value of the corner with the highest weight for the given position
    Float dominantCornerValue(GeoPosition c, GridDefinition k){
        // Starting from weight 0 means a corner with a negative weight, as for a position outside
        // the cell, is never picked; with all corners null or negative the result is null.
        float weight = 0;
        float tempWeight;
        Float ret = null;
        double lonI = k.getLonIncrement();
        double latI = k.getLatIncrement();
        double l = k.getFirstLon();
        double b = k.getFirstLat();

        if (valueSW != null){
            tempWeight = cornerWeight(l + (cellX * lonI), b + (cellY * latI), c, lonI, latI);
            // The >= test lets a later corner win a tie, in the order SW, NW, NE, SE; at the exact
            // cell center all weights are 0.25, so SE is returned if present.
            if (tempWeight >= weight){
                ret = valueSW;
                weight = tempWeight;
            }
        }

        if (valueNW != null){
            tempWeight = cornerWeight(l + (cellX * lonI), b + ((cellY+1) * latI), c, lonI, latI);
            if (tempWeight >= weight){
                ret = valueNW;
                weight = tempWeight;
            }
        }

        if (valueNE != null){
            tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + ((cellY+1) * latI), c, lonI, latI);
            if (tempWeight >= weight){
                ret = valueNE;
                weight = tempWeight;
            }
        }

        if (valueSE != null){
            tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + (cellY * latI), c, lonI, latI);
            if (tempWeight >= weight){
                ret = valueSE;
                weight = tempWeight;
            }
        }

        return ret;
    }

    /**
     * Averages compass directions as weighted vectors rather than as plain numbers, so 350 and 10
     * degrees with equal weights give 0 instead of 180.
     */
    private Float averageDirection(GeoPosition c, GridDefinition k){
        boolean averageVecs = true;
        Double ret;
        Double resultingX, resultingY;
        double d1r;

        resultingX = null;
        resultingY = null;

        float totalWeight = 0;
        float tempWeight;
        double lonI = k.getLonIncrement();
        double latI = k.getLatIncrement();
        double l = k.getFirstLon();
        double b = k.getFirstLat();

        if (averageVecs){
            if (valueSW != null){
                tempWeight = cornerWeight(l + (cellX * lonI), b + (cellY * latI), c, lonI, latI);

                // Compass degrees to math radians: 350 becomes 100 degrees and 10 becomes 80, so
                // their x parts cancel and the y parts add to a vector at math 90, which converts
                // back to compass 0.
                d1r = WindMath.degreesToMathRadians(valueSW);
                resultingX = (resultingX == null ? (tempWeight * Math.cos(d1r)) : resultingX + (tempWeight * Math.cos(d1r)));
                resultingY = (resultingY == null ? (tempWeight * Math.sin(d1r)) : resultingY + (tempWeight * Math.sin(d1r)));
                totalWeight += tempWeight;
            }

            if (valueNW != null){
                tempWeight = cornerWeight(l + (cellX * lonI), b + ((cellY+1) * latI), c, lonI, latI);

                d1r = WindMath.degreesToMathRadians(valueNW);
                resultingX = (resultingX == null ? (tempWeight * Math.cos(d1r)) : resultingX + (tempWeight * Math.cos(d1r)));
                resultingY = (resultingY == null ? (tempWeight * Math.sin(d1r)) : resultingY + (tempWeight * Math.sin(d1r)));
                totalWeight += tempWeight;
            }

            if (valueNE != null){
                tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + ((cellY+1) * latI), c, lonI, latI);

                d1r = WindMath.degreesToMathRadians(valueNE);
                resultingX = (resultingX == null ? tempWeight * Math.cos(d1r) : resultingX + (tempWeight * Math.cos(d1r)));
                resultingY = (resultingY == null ? tempWeight * Math.sin(d1r) : resultingY + (tempWeight * Math.sin(d1r)));
                totalWeight += tempWeight;
            }

            if (valueSE != null){
                tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + (cellY * latI), c, lonI, latI);

                d1r = WindMath.degreesToMathRadians(valueSE);
                resultingX = (resultingX == null ? tempWeight * Math.cos(d1r) : resultingX + (tempWeight * Math.cos(d1r)));
                resultingY = (resultingY == null ? tempWeight * Math.sin(d1r) : resultingY + (tempWeight * Math.sin(d1r)));
                totalWeight += tempWeight;
            }
            float factor = 1;
            // Rescales only when the weights of the present corners miss 1 by more than 1e-7, as
            // when a corner is missing or the position lies outside the cell; a total of 0 or
            // below keeps factor 1.
            if (totalWeight > 0 && (totalWeight < 0.9999999 || totalWeight > 1.0000001)){
                factor = 1 / totalWeight;
            }
            if (resultingX == null || resultingY == null)
                return null;
            resultingX *= factor;
            resultingY *= factor;
            return (float)WindMath.mathAngleToCompassDegrees(resultingX, resultingY);
        }else{
            Double resultOpacity = null;

            if (valueSW != null){
                tempWeight = cornerWeight(l + (cellX * lonI), b + (cellY * latI), c, lonI, latI);

                resultOpacity = resultOpacity == null ? (tempWeight * valueSW) : resultOpacity + (tempWeight * valueSW);
                totalWeight += tempWeight;
            }

            if (valueNW != null){
                tempWeight = cornerWeight(l + (cellX * lonI), b + ((cellY+1) * latI), c, lonI, latI);

                resultOpacity = resultOpacity == null ? (tempWeight * valueNW) : resultOpacity + (tempWeight * valueNW);
                totalWeight += tempWeight;
            }

            if (valueNE != null){
                tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + ((cellY+1) * latI), c, lonI, latI);

                resultOpacity = resultOpacity == null ? (tempWeight * valueNE) : resultOpacity + (tempWeight * valueNE);
                totalWeight += tempWeight;
            }

            if (valueSE != null){
                tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + (cellY * latI), c, lonI, latI);

                resultOpacity = resultOpacity == null ? (tempWeight * valueSE) : resultOpacity + (tempWeight * valueSE);
                totalWeight += tempWeight;
            }
            float factor = 1;
            if (totalWeight > 0 && (totalWeight < 0.9999999 || totalWeight > 1.0000001)){
                factor = 1 / totalWeight;
            }
            if (resultOpacity != null){
                ret = resultOpacity * factor * factor;
                if (ret > 360){
                    ret = ret - 360;
                }else if (ret < -360){
                    ret = ret + 360;
                }
                return ret.floatValue();
           }else{
               return null;
           }
        }
    }

    /**
     * Bilinear average of the present corners, renormalized by their summed weight. Example at the
     * cell center with SE null: three weights of 0.25 sum to 0.75, so factor 4/3 turns the
     * weighted sum into the plain mean of the other three values.
     */
    private Float linearAverage(GeoPosition c, GridDefinition k){
        Float resultOpacity = null;
        float totalWeight = 0;
        float tempWeight;
        double lonI = k.getLonIncrement();
        double latI = k.getLatIncrement();
        double l = k.getFirstLon();
        double b = k.getFirstLat();

        if (valueSW != null){
            tempWeight = cornerWeight(l + (cellX * lonI), b + (cellY * latI), c, lonI, latI);
            resultOpacity = resultOpacity == null ? (tempWeight * valueSW) : resultOpacity + (tempWeight * valueSW);
            totalWeight += tempWeight;
        }

        if (valueNW != null){
            tempWeight = cornerWeight(l + (cellX * lonI), b + ((cellY+1) * latI), c, lonI, latI);
            resultOpacity = resultOpacity == null ? (tempWeight * valueNW) : resultOpacity + (tempWeight * valueNW);
            totalWeight += tempWeight;
        }

        if (valueNE != null){
            tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + ((cellY+1) * latI), c, lonI, latI);
            resultOpacity = resultOpacity == null ? (tempWeight * valueNE) : resultOpacity + (tempWeight * valueNE);
            totalWeight += tempWeight;
        }

        if (valueSE != null){
            tempWeight = cornerWeight(l + ((cellX+1) * lonI), b + (cellY * latI), c, lonI, latI);
            resultOpacity = resultOpacity == null ? (tempWeight * valueSE) : resultOpacity + (tempWeight * valueSE);
            totalWeight += tempWeight;
        }
        float factor = 1;
        if (totalWeight > 0 && (totalWeight < 0.9999999 || totalWeight > 1.0000001)){
            factor = 1 / totalWeight;
        }
        // All four corners null gives null rather than 0.
        if (resultOpacity == null)
            return null;
        return (resultOpacity * factor);
    }

    // bilinear weight of the corner at (l, b) for position c
    private float cornerWeight(double l, double b, GeoPosition c, double lonI, double latI){
        // Distances are in degrees from the corner at (l, b); the longitude distance takes the
        // short way round the globe, e.g. corner 359.5 and position 0.2 differ by 359.3, reduced
        // to 0.7.
        double lonD = Math.abs(c.getLongitude() - l);
        if (lonD > 180){
        	lonD = 360 - lonD;
        }
        lonD = Math.abs(lonD);
        double latD = Math.abs(c.getLatitude() - b);
        // One linear falloff per axis, multiplied: with increments of 1 and a position 0.25 east
        // and 0.5 north of the SW corner, SW gets 0.75*0.5 = 0.375 and NE 0.25*0.5 = 0.125. Inside
        // the cell the four weights sum to 1; outside, the far corners get negative factors.
        return (float)((1 - (lonD / Math.abs(lonI))) * (1 - (latD / Math.abs(latI))));
    }

    /**
     * Reads the four corners for one time step from a row-major list of grid locations, using the
     * shifted columns from the constructor. An index past the end of the list throws inside
     * frameValue and leaves that corner null.
     */
    public void loadFromFrames(ArrayList<GridLocation> datapoints, int component, long time){
        valueSW = frameValue(datapoints, component, time, cellX + westOffset, cellY);
        valueNW = frameValue(datapoints, component, time, cellX + westOffset, cellY + 1);
        valueNE = frameValue(datapoints, component, time, cellX + 1 + eastOffset, cellY + 1);
        valueSE = frameValue(datapoints, component, time, cellX + 1 + eastOffset, cellY);
    }

    /**
     * Same corner layout as loadFromFrames, but each corner's layer comes from the band by flat
     * index and its value is read by sourceValue.
     */
    public void loadFromSource(ParameterLayer layer, PackedGridLoader.Band band){
        valueSW = sourceValue(band.getFrame(flatIndex(cellX + westOffset, cellY, columns)), band);
        valueNW = sourceValue(band.getFrame(flatIndex(cellX + westOffset, cellY+1, columns)), band);
        valueNE = sourceValue(band.getFrame(flatIndex(cellX+1 + eastOffset, cellY+1, columns)), band);
        valueSE = sourceValue(band.getFrame(flatIndex(cellX+1 + eastOffset, cellY, columns)), band);
    }

    public short getCellX(){
        return this.cellX;
    }

    public short getCellY(){
        return this.cellY;
    }

    public int getCellIndex(){
        return this.cellIndex;
    }

    /**
     * Any failure, such as a bad index or no data at that time, becomes a null corner instead of
     * an exception; magnitudeAt derives speed or direction from the u/v parts when the component
     * is not stored directly.
     */
    protected Float frameValue(ArrayList<GridLocation> datapoints, int component, long time, int x, int y){
        try{
            return WindMath.magnitudeAt(datapoints.get
                    (flatIndex(x, y, columns)).getDataAt(time), component);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Uses the band's own index as the component; failures give null, as in frameValue.
     */
    protected Float sourceValue(ParameterLayer layer, PackedGridLoader.Band band){
        try{
            return WindMath.magnitudeAt(layer.resolveValues(band), band.getIndex());
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Row-major layout: x=3, y=2 with 10 columns gives 23; callers pass columns already shifted
     * for wrapping.
     */
    public static int flatIndex(int x, int y, int columns) {
        return (y * columns) + x;
    }

    public Float getValueSW(){
        return valueSW;
    }

    public Float getValueNW(){
        return valueNW;
    }

    public Float getValueNE(){
        return valueNE;
    }

    public Float getValueSE(){
        return valueSE;
    }

}
