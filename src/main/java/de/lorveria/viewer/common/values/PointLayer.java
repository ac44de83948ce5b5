/*
 * Keeps the values of one grid location in sparse ValueMaps, one for each exact time stamp and one
 * for each start time and validity length pair. storeValue chooses the map from validSeconds and
 * creates it on first use. getDataAt returns the stored point map after writing covering range
 * values into the slots it lacks, so those values stay in the map afterwards.
 */
package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Stores the values of a map layer per time stamp and per time range.
 */
public class PointLayer extends GridLocation {
	/**
	 * The key (3600, 1800) covers time stamps 3600 to 5400 inclusive.
	 */
	HashMap<LongPairKey, ValueMap> rangeValues = null; 
	HashMap<Long, ValueMap> pointValues = null;
    /**
     * Creates a layer for the given coordinates.
     * @param latitudeFrom the latitude to track
     * @param longitudeFrom the longitude to track
     * @param type the coordinate type
     */
    public PointLayer(double latitudeFrom, double longitudeFrom, CoordinateType type)  {
    	super(latitudeFrom, longitudeFrom, type);
    	pointValues = new HashMap<Long, ValueMap>(25);
    	rangeValues = new HashMap<LongPairKey, ValueMap>(5);
    }

	@Override
    public ValueStore getDataAt(long timeStamp) {
    	Iterator<Entry<Long, ValueMap>> it = pointValues.entrySet().iterator();
    	while (it.hasNext()) {
    		Entry<Long, ValueMap> entry = it.next();
    		if (entry.getKey().longValue() == timeStamp) {
    			ValueMap v = entry.getValue();
    			// This changes the stored map rather than a copy, so on later calls those slots
    			// are already set.
    			applyRangeValues(timeStamp, v);
    			return v;
    		}
    	}
    	return null;
    }

	@Override
	protected void storeValue(Long timeStamp, int index, Float value, long validSeconds) {
		ValueMap map = null;	
		// A validity of zero or less stores a point value.
		if(validSeconds > 0) { 
			LongPairKey key = new LongPairKey(timeStamp,validSeconds);
			map = rangeValues.get(key);
	    	if (map == null) {
	    		map = new ValueMap();
	    		rangeValues.put(key,map);
	    	}
		}	else {
	    	map = pointValues.get(timeStamp);
	    	if (map == null) {
	    		map = new ValueMap();
	    		pointValues.put(timeStamp,map);
	    	}
		}
    	map.set(index, value); 	
    }
	
	private void applyRangeValues(long timeStamp, ValueMap map) {
    	Iterator<Entry<LongPairKey, ValueMap>> it = rangeValues.entrySet().iterator();
    	while (it.hasNext()) {
    		Entry<LongPairKey, ValueMap> entry = it.next();
    		LongPairKey pair = entry.getKey();
    		if(pair.first <= timeStamp && timeStamp <= pair.first + pair.second) {
    			ValueMap vm = entry.getValue();
    			for(int i = 0 ; i < vm.size() ; i++ ) {
    				// A slot the point map already holds keeps its value. Among overlapping
    				// ranges, the first one met in HashMap order wins.
    				if(map.get(i) == null) {
    				Float value = vm.get(i);
    				if (value != null) 
    					map.set(i, value);
    			}
    		    }
    		}
    	}		
	}

	@Override
	public int getTimestampCount() {
		return pointValues.size() + rangeValues.size();
	}
  
}
