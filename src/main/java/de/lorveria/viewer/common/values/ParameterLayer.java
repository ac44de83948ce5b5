package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import java.util.HashMap;
import java.util.List;

/**
 * Stores the content of a map layer for a fixed parameter and level.
 */
public class ParameterLayer extends GridLocation {
    private int parameterId;
	private int levelType;
	private boolean singleValue;
	/**
	 * Replaced in the constructor according to the level type.
	 */
	private ValueStore store = new SparseStore();
	private HashMap<Integer, PackedGridLoader.Band> sources;

    /**
     * Creates a layer for the given coordinates and parameterId.
     * @param latitude the latitude to track
     * @param longitude the longitude to track
     * @param parameterId the parameter id
     */
    public ParameterLayer(double latitude, double longitude, int parameterId, CoordinateType type, 
    		int levelType, HashMap<Integer, PackedGridLoader.Band> sources)  {
    	super(latitude, longitude, type);
    	this.parameterId = parameterId;
    	this.levelType = levelType;
    	this.sources = sources;
    	// level types 29 and 30 hold a single value for all indexes
    	singleValue = levelType == 29 || levelType == 30;
    	if (singleValue) 
    		store = new SingleValueStore();
    	else
        	store = new SparseStore();
    }

	@Override
    public ValueStore getDataAt(long timeStamp) {
    	// This layer has no timestamped data; values are read through resolveValues.
    	return null;
    }

	@Override
	protected void storeValue(Long timeStamp, int index, Float value, long validTo) {
   		// Timestamp and validity are ignored; values are keyed by index only.
   		store.set(index, value); 		
    }

	@Override
	public int getTimestampCount() {
		return 0;
	}
	
	/**
	 * Decodes the values of the given band and fills in values from the bands of the other indexes.
	 *	
	 * @param band to decode
	 * @return the store with the decoded values
	 */
	public ValueStore resolveValues(final PackedGridLoader.Band band) {
		int index = band.getIndex();
		if(singleValue) {
			 // Each index is decoded once, and only when the band holds data or has zero bit
			 // width.
			 if(store.get(index) == null && band.isIncluded(parameterId))
				 if( band.getData()!=null || band.getBitWidth() == 0)
				 store.set(index, PackedGridLoader.unpackValue(parameterId, band.getData(), band.getMask(), band.getBitWidth(),
					band.getValueCount(),band.getScale(), band.getOffset(), index));
		 // Single-value layers return the shared value without any fallback lookups.
		 return store;
		}
		 // decode current band
		 if(store.get(index) == null && band.isIncluded(parameterId))
		  if (index != GridLocation.PARAM_WIND_SPEED && index != GridLocation.PARAM_WIND_DIRECTION && index != GridLocation.PARAM_CURRENT_SPEED && index != GridLocation.PARAM_CURRENT_DIRECTION)
			 if( band.getData()!=null || band.getBitWidth() == 0)
			  store.set(index, PackedGridLoader.unpackValue(parameterId, band.getData(), band.getMask(), band.getBitWidth(),
				band.getValueCount(),band.getScale(), band.getOffset(), index));
		 // decode others now
		 List<Integer> indices = band.getIndices();
		// Every other index listed by the band is taken from its own band in sources, overwriting
		// a stored value when a non-null one is found.
		for (Integer i : indices) 
			if(i != index)
				fillFallback(i);
		// check on set value from other bands
		 if (levelType ==17)
			 fillFallback(GridLocation.PARAM_NE);
		 if (levelType ==9)
			 fillFallback(GridLocation.PARAM_WAVE_HS_W);
         if( levelType == 12)
             fillFallback(GridLocation.PARAM_WAVE_HS_SEA);
		 if( levelType == 15)
             fillFallback(GridLocation.PARAM_WAVE_HS_SSW);
		 return store;
	}
	
	
	private void fillFallback(Integer index) {
		PackedGridLoader.Band fb = this.sources.get(index);
		if (fb != null) {
			// The fallback band decodes its own frame for this parameter; only the value at the
			// fallback index is copied.
			ValueStore fbList = fb.getFrame(this.parameterId).resolveValues(fb);
			if (fbList != null) {
				 Float fbValue = fbList.get(index);
				 if (fbValue != null)
					 store.set(index, fbValue);
			}
		}			
	}

	private class SparseStore implements ValueStore {
		 /**
		  * One value per index.
		  */
		 HashMap<Integer, Float> values = new HashMap<Integer, Float>(1);

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Float get(int index) {
			return values.get(index);
		}

		@Override
		public void set(int index, Float value) {
			values.put(index, value);
		}
	}

	private class SingleValueStore implements ValueStore {
		 /**
		  * One value shared by all indexes; set overwrites it whatever the index.
		  */
		 Float value = null;

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Float get(int index) {
			return value;
		}

		@Override
		public void set(int index, Float valueSet) {
			value = valueSet;
		}

	}
}
