/*
 * Keeps the values of one grid location in fixed 31-slot arrays. Point arrays are keyed by an
 * exact time stamp, and range arrays by a start time and a validity length in seconds. storeValue
 * chooses the map from validSeconds and creates the array on first use. getDataAt merges both maps
 * into a new array, and only for a time stamp that has a point array.
 */
package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Stores the content of a map layer as an array.
 */
public class ArrayLayer extends GridLocation {
	/**
	 * Each key covers an inclusive window from its start time to the start plus its seconds.
	 */
	HashMap<LongPairKey, FloatList> rangeArrays = null; 
	HashMap<Long, FloatList> pointArrays = null;
	
    /**
     * Creates a layer for the given coordinates.
     * @param latitudeFrom the latitude to track
     * @param longitudeFrom the longitude to track
     * @param type the coordinate type
     */
    public ArrayLayer(double latitudeFrom, double longitudeFrom, CoordinateType type)  {
    	super(latitudeFrom, longitudeFrom, type);
    	pointArrays = new HashMap<Long, FloatList>(30);
    	rangeArrays = new HashMap<LongPairKey, FloatList>(30);
    }

	@Override
    public ValueStore getDataAt(long timeStamp) {
    	// A time stamp with no point array gives null even when a range covers it, because ranges
    	// are only merged over an existing point entry.
    	Iterator<Entry<Long, FloatList>> it = pointArrays.entrySet().iterator();
    	while (it.hasNext()) {
    		Entry<Long, FloatList> entry = it.next();
    		if (entry.getKey().longValue() == timeStamp) {
    			FloatList v = buildArray(timeStamp);
    			// Range values are written into a fresh copy, so the stored point array is not
    			// changed by this call.
    			return v;
    		}
    	}
    	return null;
    }
	public FloatList buildArray(long timeStamp) {
		// Filling 31 nulls first lets set address indexes 0 to 30 directly. Copying points before
		// ranges is what makes point values win.
		FloatList array =  new FloatList(31);
		for (int i = 0; i < 31; i++) 
			array.add(null);
    	copyPointArray(timeStamp, array);
    	applyRangeArrays(timeStamp, array);
    	return array;
	}

	@Override
	protected void storeValue(Long timeStamp, int index, Float value, long validSeconds) {
		FloatList array = null;	
		// A validity of zero or less stores a point value. For example, the key (1000, 600) stores
		// a range that applies to time stamps 1000 through 1600.
		if(validSeconds > 0) { 
			LongPairKey key = new LongPairKey(timeStamp,validSeconds);
			array = rangeArrays.get(key);
	    	if (array == null) {
	    		array =  new FloatList(31);
	    		for (int i = 0; i < 31; i++) 
	    			array.add(null);
	    		rangeArrays.put(key,array);
	    	}
		}	else {
	    	array = pointArrays.get(timeStamp);
	    	if (array == null) {
	    		array =  new FloatList(31);
	    		for (int i = 0; i < 31; i++) 
	    			array.add(null);
	    		if( pointArrays.put(timeStamp,array)!=null)
	    			System.out.println("replaces");
	    	}
		}
    	array.set(index, value); 	
    }
	
	private void applyRangeArrays(long timeStamp, FloatList array) {
    	Iterator<Entry<LongPairKey, FloatList>> it = rangeArrays.entrySet().iterator();
    	while (it.hasNext()) {
    		Entry<LongPairKey, FloatList> entry = it.next();
    		LongPairKey pair = entry.getKey();
    		// Both ends are inclusive: for the key (1000, 600), time stamps 1000 and 1600 match
    		// but 1601 does not. Where ranges overlap, HashMap iteration order decides which one
    		// fills a slot.
    		if(pair.first <= timeStamp && timeStamp <= pair.first + pair.second) {
    			FloatList vm = entry.getValue();
    			for(int i = 0 ; i < vm.size() ; i++ ) {
    				if(array.get(i) == null) {
    				Float value = vm.get(i);
    				if (value != null) {
    					array.set(i, value);
    				}
    			}
    		    }
    		}
    	}		
	}

	private void copyPointArray(long timeStamp, FloatList array) {
    	Iterator<Entry<Long, FloatList>> it = pointArrays.entrySet().iterator();
    	while (it.hasNext()) {
    		Entry<Long, FloatList> entry = it.next();
    		// Keys are unique, so at most one entry matches.
    		if (entry.getKey().longValue() == timeStamp) {
    			FloatList v = entry.getValue();
    			for(int i = 0 ; i < v.size() ; i++) {
    				array.set(i,v.get(i));
    			}
    		}
    	}
	}
    
	/**
	 * @return the rangeArrays
	 */
	public HashMap<LongPairKey, FloatList> getRangeArrays() {
		return rangeArrays;
	}

	/**
	 * @param rangeArrays the rangeArrays to set
	 */
	public void setRangeArrays(HashMap<LongPairKey, FloatList> rangeArrays) {
		this.rangeArrays = rangeArrays;
	}

	/**
	 * @return the pointArrays
	 */
	public HashMap<Long, FloatList> getPointArrays() {
		return pointArrays;
	}

	/**
	 * @param pointArrays the pointArrays to set
	 */
	public void setPointArrays(HashMap<Long, FloatList> pointArrays) {
		this.pointArrays = pointArrays;
	}

	@Override
	public int getTimestampCount() {
		// A range counts once for each start and length pair, however many point time stamps it
		// covers.
		return pointArrays.size() + rangeArrays.size();
	}
  
}
