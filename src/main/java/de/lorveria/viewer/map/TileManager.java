/*
 * Chooses which GeoJSON map tiles to show for the current view and caches the loaded layers by
 * tile key. The constructor reads tile (0,0) of each of four levels to find each level's tile
 * width, origin, column count around the full circle and wrap gap, all in projected units.
 * updateVisibleTiles asks the view for a level, projects two view corners to get a column and row
 * range, wraps columns across the grid edge, then loads or reuses layers and rebuilds the visible
 * list. setView must run before updateVisibleTiles, because every step of it uses the view.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.format2.TileInfo;
import de.lorveria.viewer.common.geo.CoordinateTransformer;
import de.lorveria.viewer.common.geo.MercatorProjection;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class TileManager {

    public class TileId {

        int level;
        int column;
        int row;


        public TileId(int level, int column, int row) {

            this.level = level;
            this.column = column;
            this.row = row;
        }

        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof TileId))
                return false;

            if (other != null && other instanceof TileId)
            {
                TileId idOther =  (TileId)other;
                if(this.level == idOther.level && this.column == idOther.column && this.row == idOther.row)
                    return true;
            }

            return false;
        }

        /**
         * Equal ids always give equal products, so the HashMap in updateVisibleTiles still matches
         * ids through equals.
         */
        public int hashCode()
        {
            return (this.level * this.column * this.row);
        }


        public String toString()
        {
            return new String("TileId: " + level + ", " + column + ", " + row);
        }

        /**
         * For level 2, column 5, row 3 this gives l2_5_3, the string used as the cache key.
         */
        public String toKey()
        {
            return String.format("l%d_%d_%d", level, column, row);
        }

        /**
         * The folder uses level and then row, so tile l2_5_3 resolves to
         * tileDirectory/2/3/l2_5_3.js.
         */
        public String getPath()
        {
            return String.format("%s/%d/%d/%s.js", tileDirectory,level,row,toKey());
        }


    }

    /**
     * Filled by prepareLevel: origin is the grid's lower-left corner, tileCount the number of
     * columns around the full circle and wrapGap how far those columns overrun it.
     */
    public class LevelInfo
    {
        GeoPosition origin = null;
        Double resolution = null;
        Double tileWidth = null;
        int tileCount = 0;
        Double wrapGap = 0.0;

    }

    protected MapView view;

    private static final String tileDirectory = "/de/lorveria/viewer/resources/tiles/smallJson";

    /**
     * Only layers with a known upper-left corner are stored here, and pruneCache trims it.
     */
    private HashMap<String, GeoJsonAreaLayer> tiles = null;
    private ArrayList<GeoJsonAreaLayer> visibleTiles = null;
    private static final int LEVEL_SEARCH_LIMIT = 1000;
    private int currentLevel = 0;
    private static final int LEVEL_COUNT = 4;
    /**
     * Static and refilled by each constructor call, with a null entry for any level that failed to
     * prepare.
     */
    private static HashMap<Integer, LevelInfo> levels;
    private static final int CACHE_LIMIT = 100;
    private static final int PRUNE_BATCH = 20;

    private static TileManager instance = null;


    protected TileManager()
    {
        this.tiles = new HashMap<String, GeoJsonAreaLayer>();
        CoordinateTransformer t = new CoordinateTransformer(new MercatorProjection());
        levels = new HashMap<Integer, LevelInfo>();
        for(int i=0;i<LEVEL_COUNT;++i)
        {
            LevelInfo level = this.prepareLevel(t, i);
            levels.put(i, level);

        }


    }

    public void updateVisibleTiles()
    {
        this.currentLevel = this.view.findLevel(levels, LEVEL_SEARCH_LIMIT);

        // The list is replaced before the early return, so a level without data leaves nothing
        // visible.
        this.visibleTiles = new ArrayList<GeoJsonAreaLayer>();
        CoordinateTransformer t = new CoordinateTransformer(new MercatorProjection());


        LevelInfo level = levels.get(this.currentLevel);

        if(level == null || level.tileWidth == null)
        {
            return;
        }

        Double tileWidth = level.tileWidth;
        GeoPosition origin = level.origin;
        int tileCount = level.tileCount;

        int firstC = 0;
        int lastC =tileCount-1;

        int firstR = 0;
        int lastR = tileCount-1;

        // Corner (0,0) supplies the first column and the last row, corner (1,1) the last column
        // and the first row.
        GeoPosition t1 = this.view.convert(this.view.polygonPoint(0,0), GeoPosition.CoordinateType.LATLON);
        GeoPosition transformed1 = this.view.convertUsing(t, t1, GeoPosition.CoordinateType.PROJECTION);


        GeoPosition t2 = this.view.convert(this.view.polygonPoint(1,1), GeoPosition.CoordinateType.LATLON);
        GeoPosition transformed2 = this.view.convertUsing(t, t2, GeoPosition.CoordinateType.PROJECTION);



        // With tile width 1.0, an offset of 2.4 from the origin longitude gives column 2.
        firstC = (int)Math.floor((transformed1.getLongitude() - origin.getLongitude()) / tileWidth);

        // column left of the origin: shift by the gap between the tile grid and the full circle
        if(firstC < 0)
        {
            // With width 1.0 and 7 tiles the gap is about 0.717, so an offset of -0.5 becomes
            // floor(-1.217) = -2, which wraps to column 5, the tile holding 5.783 around the
            // circle.
            firstC = (int)Math.floor(((transformed1.getLongitude() - origin.getLongitude() - level.wrapGap) / tileWidth));
        }

        lastC = (int)Math.floor((transformed2.getLongitude() - origin.getLongitude()) / tileWidth);

        // With the same grid, an offset of 6.5 becomes floor(7.217) = 7, which wraps to column 0.
        if(lastC >= tileCount-1)
        {
            lastC = (int)Math.floor(((transformed2.getLongitude() - origin.getLongitude() + level.wrapGap) / tileWidth));
        }


        // Rows do not wrap; they are clamped to 0 and tileCount-1.
        firstR = (int)Math.max(0,Math.floor((transformed2.getLatitude() - origin.getLatitude()) / tileWidth));

        lastR = (int)Math.min(tileCount-1, Math.floor((transformed1.getLatitude() - origin.getLatitude()) / tileWidth));


        LogDispatcher.getInstance().log("Level "+this.currentLevel+" with cols "+firstC+" to "+lastC+", rows: "+firstR+" to "+lastR,LogDispatcher.LogLevel.DEBUG);



        // Pruning runs before loading, so no tile for this view is removed until a later call.
        this.pruneCache();

        // Keyed by TileId, so a column reached twice after wrapping is loaded once.
        HashMap<TileId, String> requiredTiles = new HashMap<TileId, String>();
        // Adding tileCount before the modulo maps -2 with 7 tiles to 5.
        for(int countC=firstC;countC<=lastC;countC+=1) {

            // wrap the column index around the tile count
            int translatedC = (countC+tileCount) % tileCount;

            for (int countR = firstR; countR <= lastR && countR < tileCount; countR++) {

                TileId tileId = new TileId(this.currentLevel, translatedC, countR);
                String tileKey = tileId.toKey();
                requiredTiles.put(tileId, tileKey);

            }
        }

        for(TileId tileId:requiredTiles.keySet())
        {
            String tileKey = requiredTiles.get(tileId);

            GeoJsonAreaLayer curLayer = null;

            // A failed load is only logged and leaves the layer null, so the tile is skipped now
            // and tried again on the next call.
            if (!this.tiles.containsKey(tileKey)) {
                String filePath = tileId.getPath();
                try {
                    curLayer = new GeoJsonAreaLayer(filePath, tileKey, this.view);
                } catch (Exception e) {
                    LogDispatcher.getInstance().log("Exception at " + filePath + ": " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                }
            } else {
                curLayer = this.tiles.get(tileKey);
            }

            // Cached layers get fresh transforms too, since the view may have moved; a layer
            // without an upper-left corner is neither transformed nor cached.
            if (curLayer != null && curLayer.getUpperLeft() != null)
            {
                GeoPosition cornerUL = this.view.convertUsing(t, curLayer.getUpperLeft(), GeoPosition.CoordinateType.VIEWPART);
                GeoPosition cornerLR = this.view.convertUsing(t, curLayer.getLowerRight(), GeoPosition.CoordinateType.VIEWPART);

                curLayer.setTransforms(this.view.wrapTransforms(cornerUL,cornerLR));

                this.tiles.put(tileKey,curLayer);
            }

            // Only cached layers become visible.
            if (this.tiles.containsKey(tileKey))
                this.visibleTiles.add(this.tiles.get(tileKey));


        }
    }

    /**
     * Removes up to PRUNE_BATCH layers whose name does not mark level 0 or 1; if too few qualify,
     * the cache stays above the limit.
     */
    private void pruneCache()
    {
        if(this.tiles.size() > CACHE_LIMIT)
        {
            int pruneCount = 0;
            for(int i=0; i<this.tiles.size() && pruneCount < PRUNE_BATCH;)
            {
                // The list is rebuilt and sorted on every pass, so after a removal index i holds
                // the next layer; i advances only past kept layers.
                ArrayList<GeoJsonAreaLayer> al = new ArrayList<GeoJsonAreaLayer>(this.tiles.values());
                Collections.sort(al);
                String levelLine = al.get(i).getName();
                // keep tiles of levels 0 and 1
                if(levelLine.charAt(1) != '0' && levelLine.charAt(1) != '1')
                {
                    this.tiles.remove(al.get(i).getName());
                    pruneCount++;
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * On any exception this logs and returns null, which the constructor stores for that level.
     */
    private LevelInfo prepareLevel(CoordinateTransformer t, int level)
    {
        try {
            LevelInfo levelInfo = new LevelInfo();

            String levelFileName = String.format("l%d_%d_%d",level,0,0);
            String levelFilePath = String.format("%s/%d/%d/%s.js", tileDirectory, level, 0, levelFileName);
            TileInfo info = new TileInfo(levelFilePath,levelFileName);

            GeoPosition tl = info.getUpperLeft();
            GeoPosition br = info.getLowerRight();

            // The left longitude is paired with the bottom latitude to give the lower-left corner
            // used as origin; the second point is the upper-right corner.
            GeoPosition l0_0 = t.transform(new GeoPosition(tl.getLongitude(),br.getLatitude(), GeoPosition.CoordinateType.METER), GeoPosition.CoordinateType.PROJECTION, 1.0, null);

            GeoPosition l0_1nd1 = t.transform(new GeoPosition(br.getLongitude(),tl.getLatitude(), GeoPosition.CoordinateType.METER), GeoPosition.CoordinateType.PROJECTION, 1.0, null);

            // Measured along longitude only, this width also serves as the row height in
            // updateVisibleTiles.
            levelInfo.tileWidth =  l0_1nd1.getLongitude()-l0_0.getLongitude();

            levelInfo.resolution = levelInfo.tileWidth * t.getScale();
            levelInfo.origin = l0_0;

            // number of tiles needed to cover the full circle
            Double tileCount = (Math.PI * 2)/levelInfo.tileWidth;

            // A ceiling: 6.283 tiles of width 1.0 become 7, while an exact 4.0 stays 4.
            if(Math.floor(tileCount) == tileCount)
            {
                levelInfo.tileCount = (int)Math.floor(tileCount);
            } else {
                levelInfo.tileCount = (int)Math.floor(tileCount)+1;
            }

            // Lies from zero up to just under one tile width; 7 tiles of width 1.0 give about
            // 0.717.
            levelInfo.wrapGap = levelInfo.tileCount*levelInfo.tileWidth.doubleValue() - (Math.PI * 2);


            return levelInfo;

        } catch(Exception e)
        {
            LogDispatcher.getInstance().log("Error preparing tile levels: " + e.getMessage(),LogDispatcher.LogLevel.ERROR);
            return null;
        }
    }

    public int getCurrentLevel()
    {
        return this.currentLevel;
    }

    public void setView(MapView v)
    {
        this.view = v;
    }

    /**
     * The first call builds the manager and prepares all levels; later calls return that same
     * instance.
     */
    public static TileManager getInstance()
    {
        if(instance == null)
            instance = new TileManager();


        return instance;
    }

    /**
     * Null until updateVisibleTiles first runs; each run swaps in a new list.
     */
    public ArrayList<GeoJsonAreaLayer> getVisibleTiles()
    {
        return this.visibleTiles;
    }

}
