/*
 * Supplies the legend scales used when drawing gridded weather parameters: for each parameter key
 * it gives contour-line values, coloured fill thresholds and one fixed alpha. buildLinePoints
 * turns a per-key start and step into the line values that fall inside the data range.
 * buildFillPoints ignores the range and returns a fixed table for the key. Both override hooks of
 * WeatherFormatter, which receives the bundle and locale. Both build a new list on every call,
 * empty for a key that has no branch.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.values.GridLocation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class MapLegendScales extends WeatherFormatter {
	
	
	public MapLegendScales(ResourceBundle aBundle, Locale aLocale) {
		super(aBundle, aLocale);
	}
	// contour lines per product: lStart is the lowest line, lEnd the step between lines
	@Override
	protected ArrayList<Threshold> buildLinePoints(int aKey,double aGlobalMin, double aGlobalMax) {
		// Filled in order of increasing value, since lVal only grows by a positive step.
		ArrayList<Threshold> aPoints = new ArrayList<Threshold>();
		// Both stay null for any key without a branch below, which makes the method return an
		// empty list.
		Double lEnd = null, lStart = null;
		
		// Wind speed and gust share one scale: with min 3 and max 22 the start stays 5 and the
		// lines are 5, 10, 15 and 20.
		if (GridLocation.PARAM_WIND_GUST == aKey || GridLocation.PARAM_WIND_SPEED == aKey) {
			lStart =  new Double(5.);
			lEnd = new Double(5.);
		} else
		if (GridLocation.PARAM_CURRENT_SPEED == aKey) {
			// Half-unit steps: min 0.7 and max 2 give floor(0.2/0.5)+1 = 1, so the lines are 1.0,
			// 1.5 and 2.0.
			lStart =  new Double(0.5);
			lEnd = new Double(0.5);
		} else	
		if (GridLocation.PARAM_TEMPERATURE == aKey) {
			// No lines are made below -50; since -50 is itself a multiple of 2.5, every line is
			// one too.
			lStart =  new Double(-50.);
			lEnd = new Double(2.5);
		} else
		if (GridLocation.PARAM_WAVE_HS_W == aKey || GridLocation.PARAM_WAVE_HS_SSW == aKey || GridLocation.PARAM_WAVE_HS_SEA == aKey) {
			lStart =  new Double(1.);
			lEnd = new Double(1.);
		} else
		if ((GridLocation.PARAM_WAVE_MEAN_PERIOD == aKey) || (GridLocation.PARAM_WAVE_PERIOD_SEA == aKey) || (GridLocation.PARAM_WAVE_PERIOD_W == aKey)) {
			lStart =  new Double(4.);
			lEnd = new Double(1.);
		} else
		if (GridLocation.PARAM_RAIN_RRR == aKey) {
			lStart =  new Double(1.);
			lEnd = new Double(5.);
		} else
		if (GridLocation.PARAM_VISIBILITY == aKey) {
			// Lines start at 10000 and step 5000, so a field whose maximum is below 10000 gets no
			// lines at all.
			lStart =  new Double(10000.);
			lEnd = new Double(5000.);
		} else
		if (GridLocation.PARAM_GEOPOTENTIAL_500 == aKey) {
			// Lines at 490, 495, 500 and so on; the fill table for this key also begins at 490.
			lStart =  new Double(490.);
			lEnd = new Double(5.);
		} else 
		if (GridLocation.PARAM_PRESSURE == aKey) {
			// Step 5 from 940, so every line for this key is a multiple of 5.
			lStart =  new Double(940.);
			lEnd = new Double(5.);
		} else 
		if (GridLocation.PARAM_NE == aKey) {
			lStart =  new Double(1.);
			lEnd = new Double(1.);
		} else
		if (GridLocation.PARAM_SEA_ICE_COVER == aKey) {
			// Steps of 10 from 10, matching the ten-unit bands at the low end of this key's fill
			// table.
			lStart =  new Double(10.);
			lEnd = new Double(10.);
		} else 
		if (GridLocation.PARAM_SEA_SURFACE_TEMP == aKey) {
			// Lines begin at 0, although the fill table for this key reaches down to -2.5.
			lStart =  new Double(0.);
			lEnd = new Double(2.5);
		}

		// Each branch above sets both values together, so this test only separates known keys from
		// unknown ones.
		if (lEnd != null && lStart != null) {
			double lVal = lStart;
			// With a minimum at or below lStart the first line is lStart itself; for this key's
			// pressure scale, min 930 still starts at 940.
			if (aGlobalMin > lStart) {
				// Next line lStart + k·lEnd strictly above aGlobalMin. For example, min 1003.2
				// with start 940 and step 5 gives floor(12.64)+1 = 13, so 1005. Min -3.7 with
				// start -50 and step 2.5 gives floor(18.52)+1 = 19, so -2.5. A min of exactly
				// 1005 starts at 1010. Lines thus keep the same positions whatever the minimum:
				// product 19 (start 1, step 5) gives 1, 6, 11, and from a minimum of 3, 6, 11.
				lVal = lStart + (Math.floor((aGlobalMin - lStart) / lEnd) + 1) * lEnd;
			}
			// The bound is inclusive: with max exactly 960 the pressure lines run 940, 945, 950,
			// 955, 960. When aGlobalMax is below the first value, the list stays empty.
			while (lVal <= aGlobalMax) {
				// Only values at or above the product's start are added to the list.
				if(lVal >= lStart) {
					aPoints.add(new Threshold(new Double(lVal), null));
				}
				// All steps used here (0.5, 1, 2.5, 5, 5000) are exact binary fractions, so
				// repeated addition hits values such as 1005 or -2.5 without rounding drift.
				lVal += lEnd;
			}
    	}
		return aPoints;
	}
	// fill thresholds with their colours per product; a null value marks the open upper band
	@Override
	protected ArrayList<Threshold> buildFillPoints(int aKey,double aGlobalMin, double aGlobalMax) {
		// aGlobalMin and aGlobalMax are not read here; the table depends on aKey alone. Entries
		// are added by increasing value, with any null-value entry last.
		ArrayList<Threshold> aFills = new ArrayList<Threshold>();
		if (GridLocation.PARAM_WIND_SPEED == aKey) {
			// The first entry has no colour; coloured thresholds follow every 5 from 15 to 65,
			// then the null-value entry.
			aFills.add(new Threshold(new Double(10.), null));
			aFills.add(new Threshold(new Double(15.), new Color(33, 151, 159, 255)));
			aFills.add(new Threshold(new Double(20.), new Color(000, 139, 000, 255)));
			aFills.add(new Threshold(new Double(25.), new Color(102, 255, 102, 255)));
			aFills.add(new Threshold(new Double(30.), new Color(255, 185, 000, 255)));
			aFills.add(new Threshold(new Double(35.), new Color(244, 133, 000, 255)));
			aFills.add(new Threshold(new Double(40.), new Color(225, 69, 000, 255)));
			aFills.add(new Threshold(new Double(45.), new Color(205, 000, 000, 255)));
			aFills.add(new Threshold(new Double(50.), new Color(139, 28, 98, 255)));
			aFills.add(new Threshold(new Double(55.), new Color(153, 50, 204, 255)));
			aFills.add(new Threshold(new Double(60.), new Color(191, 62, 255, 255)));
			aFills.add(new Threshold(new Double(65.), new Color(208, 32, 144, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 255, 255)));						
		} else
		if (GridLocation.PARAM_WIND_GUST == aKey) {
			// Gust begins at 25 and from 30 on repeats wind speed's colours for the same values,
			// so 40 gets the same colour in both tables.
			aFills.add(new Threshold(new Double(25.), null));
			aFills.add(new Threshold(new Double(30.), new Color(255, 185, 000, 255)));
			aFills.add(new Threshold(new Double(35.), new Color(244, 133, 000, 255)));
			aFills.add(new Threshold(new Double(40.), new Color(225, 69, 000, 255)));
			aFills.add(new Threshold(new Double(45.), new Color(205, 000, 000, 255)));
			aFills.add(new Threshold(new Double(50.), new Color(139, 28, 98, 255)));
			aFills.add(new Threshold(new Double(55.), new Color(153, 50, 204, 255)));
			aFills.add(new Threshold(new Double(60.), new Color(191, 62, 255, 255)));
			aFills.add(new Threshold(new Double(65.), new Color(208, 32, 144, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 255, 255)));			
		} else
		if (GridLocation.PARAM_CURRENT_SPEED == aKey) {
			// Steps of 0.5 up to 3, the same spacing as this key's contour lines.
			aFills.add(new Threshold(new Double(0.5), null));
			aFills.add(new Threshold(new Double(1.), new Color(230, 230, 255, 255)));
			aFills.add(new Threshold(new Double(1.5), new Color(190, 255, 190, 255)));
			aFills.add(new Threshold(new Double(2.), new Color(255, 255, 130, 255)));
			aFills.add(new Threshold(new Double(2.5), new Color(255, 195, 110, 255)));
			aFills.add(new Threshold(new Double(3.), new Color(255, 135, 90, 255)));			
			aFills.add(new Threshold(null, new Color(255, 75, 75, 255)));
		}  else
	    if (GridLocation.PARAM_TEMPERATURE == aKey) {
			// Every entry here carries a colour, the lowest at -15, in steps of 5 up to 30.
			aFills.add(new Threshold(new Double(-15.), new Color(70, 000, 255, 255)));
			aFills.add(new Threshold(new Double(-10.), new Color(000, 125, 255, 255)));
			aFills.add(new Threshold(new Double(-5.), new Color(150, 200, 255, 255)));
			aFills.add(new Threshold(new Double(0.), new Color(120, 240, 255, 255)));
			aFills.add(new Threshold(new Double(5.), new Color(30, 255, 125, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(150, 255, 60, 255)));
			aFills.add(new Threshold(new Double(15.), new Color(215, 255, 75, 255)));
			aFills.add(new Threshold(new Double(20.), new Color(255, 255, 100, 255)));
			aFills.add(new Threshold(new Double(25.), new Color(250, 215, 65, 255)));
			aFills.add(new Threshold(new Double(30.), new Color(255, 145, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 45, 000, 255)));
		} else
	  	if (GridLocation.PARAM_WAVE_HS_SSW == aKey) {
			// These thresholds sit halfway between the whole-number contour lines of the wave
			// height keys, from 1.5 to 9.5.
			aFills.add(new Threshold(new Double(1.5), null));
			aFills.add(new Threshold(new Double(2.5), new Color(202, 225, 225, 255)));
			aFills.add(new Threshold(new Double(3.5), new Color(135, 206, 250, 255)));
			aFills.add(new Threshold(new Double(4.5), new Color(000, 199, 250, 255)));
			aFills.add(new Threshold(new Double(5.5), new Color(30, 144, 255, 255)));
			aFills.add(new Threshold(new Double(6.5), new Color(33, 93, 202, 255)));
			aFills.add(new Threshold(new Double(7.5), new Color(000, 000, 255, 255)));
			aFills.add(new Threshold(new Double(8.5), new Color(000, 30, 138, 255)));
			aFills.add(new Threshold(new Double(9.5), new Color(76, 30, 138, 255)));
			aFills.add(new Threshold(null, new Color(143, 000, 155, 255)));
		} else
		if (GridLocation.PARAM_WAVE_MEAN_PERIOD == aKey) {
			// Whole numbers from 4 to 14, the same values as the PARAM_WAVE_PERIOD_SEA table but
			// with a different colour ramp.
			aFills.add(new Threshold(new Double(4.), null));
			aFills.add(new Threshold(new Double(5.), new Color(185, 255, 205, 255)));
			aFills.add(new Threshold(new Double(6.), new Color(155, 255, 155, 255)));
			aFills.add(new Threshold(new Double(7.), new Color(175, 255, 125, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(195, 255, 95, 255)));
			aFills.add(new Threshold(new Double(9.), new Color(215, 255, 65, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(255, 255, 000, 255)));
			aFills.add(new Threshold(new Double(11.), new Color(255, 205, 000, 255)));
			aFills.add(new Threshold(new Double(12.), new Color(255, 155, 000, 255)));
			aFills.add(new Threshold(new Double(13.), new Color(255, 105, 000, 255)));
			aFills.add(new Threshold(new Double(14.), new Color(255, 55, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 000, 255)));
		} else
		if (GridLocation.PARAM_WAVE_HS_SEA == aKey) {
			// From 6 upward this table and the PARAM_WAVE_HS_W table use the same values and
			// colours. They are separate literals, so a change to one does not reach the other.
			aFills.add(new Threshold(new Double(2.5), null));
			aFills.add(new Threshold(new Double(3.), new Color(205, 255, 255, 255)));
			aFills.add(new Threshold(new Double(3.5), new Color(180, 255, 255, 255)));
			aFills.add(new Threshold(new Double(4.), new Color(155, 255, 255, 255)));
			aFills.add(new Threshold(new Double(4.5), new Color(185, 245, 205, 255)));
			aFills.add(new Threshold(new Double(5.), new Color(225, 225, 155, 255)));
			aFills.add(new Threshold(new Double(6.), new Color(245, 220, 110, 255)));
			aFills.add(new Threshold(new Double(7.), new Color(255, 200, 110, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(255, 125, 55, 255)));
			aFills.add(new Threshold(new Double(9.), new Color(255, 75, 000, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(255, 000, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 255, 255)));				
		} else
		if (GridLocation.PARAM_WAVE_PERIOD_SEA == aKey) {
			// Same thresholds as the mean-period table, with its own blue-to-green colours.
			aFills.add(new Threshold(new Double(4.), null));
			aFills.add(new Threshold(new Double(5.), new Color(155, 155, 255, 255)));
			aFills.add(new Threshold(new Double(6.), new Color(125, 175, 255, 255)));
			aFills.add(new Threshold(new Double(7.), new Color(95, 195, 255, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(65, 215, 255, 255)));
			aFills.add(new Threshold(new Double(9.), new Color(35, 235, 255, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(000, 255, 255, 255)));
			aFills.add(new Threshold(new Double(11.), new Color(000, 255, 205, 255)));
			aFills.add(new Threshold(new Double(12.), new Color(000, 255, 155, 255)));
			aFills.add(new Threshold(new Double(13.), new Color(000, 255, 105, 255)));
			aFills.add(new Threshold(new Double(14.), new Color(000, 255, 55, 255)));
			aFills.add(new Threshold(null, new Color(000, 255, 000, 255)));
		} else
		if (GridLocation.PARAM_WAVE_HS_W == aKey) {
			// Below 6 this table has its own grey-blue colours; from 6 it matches the
			// PARAM_WAVE_HS_SEA table.
			aFills.add(new Threshold(new Double(2.5), null));
			aFills.add(new Threshold(new Double(3.), new Color(230, 230, 230, 255)));
			aFills.add(new Threshold(new Double(3.5), new Color(205, 205, 230, 255)));
			aFills.add(new Threshold(new Double(4.), new Color(180, 180, 230, 255)));
			aFills.add(new Threshold(new Double(4.5), new Color(155, 155, 230, 255)));
			aFills.add(new Threshold(new Double(5.), new Color(130, 130, 230, 255)));			
			aFills.add(new Threshold(new Double(6.), new Color(245, 220, 110, 255)));
			aFills.add(new Threshold(new Double(7.), new Color(255, 200, 110, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(255, 125, 55, 255)));
			aFills.add(new Threshold(new Double(9.), new Color(255, 75, 000, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(255, 000, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 255, 255)));
		} else
		if (GridLocation.PARAM_WAVE_PERIOD_W == aKey) {
			// Thresholds run from 6 to 16, two units above the other two period tables.
			aFills.add(new Threshold(new Double(6.), null));
			aFills.add(new Threshold(new Double(7.), new Color(255, 155, 155, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(255, 125, 175, 255)));
			aFills.add(new Threshold(new Double(9.), new Color(255, 95, 195, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(255, 65, 215, 255)));
			aFills.add(new Threshold(new Double(11.), new Color(255, 35, 235, 255)));
			aFills.add(new Threshold(new Double(12.), new Color(255, 000, 255, 255)));
			aFills.add(new Threshold(new Double(13.), new Color(205, 000, 255, 255)));
			aFills.add(new Threshold(new Double(14.), new Color(155, 000, 255, 255)));
			aFills.add(new Threshold(new Double(15.), new Color(105, 000, 255, 255)));
			aFills.add(new Threshold(new Double(16.), new Color(55, 000, 255, 255)));
			aFills.add(new Threshold(null, new Color(000, 000, 255, 255)));			
		} else
		if (GridLocation.PARAM_RAIN_RRR == aKey) {
			// Uneven spacing (0.1, 0.5, 1, 5, 10, 20, 50) gives small values finer bands than
			// large ones.
			aFills.add(new Threshold(new Double(0.1), null));
			aFills.add(new Threshold(new Double(0.5), new Color(190, 208, 250, 255)));
			aFills.add(new Threshold(new Double(1.0), new Color(149, 179, 247, 255)));
			aFills.add(new Threshold(new Double(5.0), new Color(87, 134, 242, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(37, 78, 239, 255)));
			aFills.add(new Threshold(new Double(20.), new Color(107, 36, 240, 255)));
			aFills.add(new Threshold(new Double(50.), new Color(179, 36, 240, 255)));
			aFills.add(new Threshold(null, new Color(236, 15, 32, 255)));			
		}else
		if (GridLocation.PARAM_VISIBILITY == aKey) {
			// Four coloured entries and no null-value entry, so no band above 10000 is listed.
			aFills.add(new Threshold(new Double(100.), new Color(100, 100, 100, 255)));
			aFills.add(new Threshold(new Double(1000.), new Color(150, 150, 150, 255)));
			aFills.add(new Threshold(new Double(5000.), new Color(200, 200, 200, 255)));
			aFills.add(new Threshold(new Double(10000.), new Color(225, 225, 225, 255)));			
		} else
		if (GridLocation.PARAM_GEOPOTENTIAL_500 == aKey) {
			// The same eleven colours, in the same order, as the temperature table, placed on
			// steps of 10 from 500 to 590.
			aFills.add(new Threshold(new Double(490.), null));
			aFills.add(new Threshold(new Double(500.), new Color(70, 000, 255, 255)));
			aFills.add(new Threshold(new Double(510.), new Color(000, 125, 255, 255)));
			aFills.add(new Threshold(new Double(520.), new Color(150, 200, 255, 255)));
			aFills.add(new Threshold(new Double(530.), new Color(120, 240, 255, 255)));
			aFills.add(new Threshold(new Double(540.), new Color(30, 255, 125, 255)));
			aFills.add(new Threshold(new Double(550.), new Color(150, 255, 60, 255)));
			aFills.add(new Threshold(new Double(560.), new Color(215, 255, 75, 255)));
			aFills.add(new Threshold(new Double(570.), new Color(255, 255, 100, 255)));
			aFills.add(new Threshold(new Double(580.), new Color(250, 215, 65, 255)));
			aFills.add(new Threshold(new Double(590.), new Color(255, 145, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 45, 000, 255)));			
		} else
		if (GridLocation.PARAM_PRESSURE == aKey) {
			// Spacing is 10 up to 980, 5 from 980 to 1030, then 10 again to 1050; the first entry,
			// 940, already has a colour.
			aFills.add(new Threshold(new Double(940.), new Color(150, 000, 255, 255)));
			aFills.add(new Threshold(new Double(950.), new Color(70, 000, 255, 255)));
			aFills.add(new Threshold(new Double(960.), new Color(000, 75, 255, 255)));
			aFills.add(new Threshold(new Double(970.), new Color(000, 125, 255, 255)));
			aFills.add(new Threshold(new Double(980.), new Color(80, 175, 255, 255)));
			aFills.add(new Threshold(new Double(985.), new Color(100, 215, 255, 255)));
			aFills.add(new Threshold(new Double(990.), new Color(30, 255, 125, 255)));
			aFills.add(new Threshold(new Double(995.), new Color(135, 255, 105, 255)));
			aFills.add(new Threshold(new Double(1000.), new Color(150, 255, 60, 255)));
			aFills.add(new Threshold(new Double(1005.), new Color(185, 255, 65, 255)));
			aFills.add(new Threshold(new Double(1010.), new Color(215, 255, 75, 255)));
			aFills.add(new Threshold(new Double(1015.), new Color(255, 255, 150, 255)));
			aFills.add(new Threshold(new Double(1020.), new Color(255, 255, 100, 255)));
			aFills.add(new Threshold(new Double(1025.), new Color(250, 215, 65, 255)));
			aFills.add(new Threshold(new Double(1030.), new Color(250, 175, 30, 255)));
			aFills.add(new Threshold(new Double(1040.), new Color(250, 145, 20, 255)));
			aFills.add(new Threshold(new Double(1050.), new Color(255, 45, 000, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 100, 255)));			
		} else
		if (GridLocation.PARAM_NE == aKey) {
			// Whole-number steps up to 8, then a black entry at 8.1 just above 8, with no
			// null-value entry.
			aFills.add(new Threshold(new Double(1.), null));
			aFills.add(new Threshold(new Double(2.), new Color(250, 250, 250, 255)));
			aFills.add(new Threshold(new Double(3.), new Color(240, 240, 240, 255)));
			aFills.add(new Threshold(new Double(4.), new Color(230, 230, 230, 255)));
			aFills.add(new Threshold(new Double(5.), new Color(205, 205, 205, 255)));
			aFills.add(new Threshold(new Double(6.), new Color(160, 160, 160, 255)));
			aFills.add(new Threshold(new Double(7.), new Color(125, 125, 125, 255)));
			aFills.add(new Threshold(new Double(8.), new Color(75, 75, 75, 255)));
			aFills.add(new Threshold(new Double(8.1), new Color(000, 000, 000, 255)));						
		} else
		if (GridLocation.PARAM_SEA_ICE_COVER == aKey) {
			// Steps of 10 up to 80, then 5 up to 100; the list ends at 100 with no null-value
			// entry.
			aFills.add(new Threshold(new Double(10.), null));
			aFills.add(new Threshold(new Double(20.), new Color(000, 000, 255, 255)));
			aFills.add(new Threshold(new Double(30.), new Color(140, 250, 210, 255)));
			aFills.add(new Threshold(new Double(40.), new Color(120, 170, 75, 255)));
			aFills.add(new Threshold(new Double(50.), new Color(50, 255, 75, 255)));
			aFills.add(new Threshold(new Double(60.), new Color(100, 230, 50, 255)));
			aFills.add(new Threshold(new Double(70.), new Color(160, 255, 50, 255)));
			aFills.add(new Threshold(new Double(80.), new Color(255, 255, 40, 255)));
			aFills.add(new Threshold(new Double(85.), new Color(255, 155, 30, 255)));
			aFills.add(new Threshold(new Double(90.), new Color(255, 000, 000, 255)));
			aFills.add(new Threshold(new Double(95.), new Color(190, 000, 230, 255)));
			aFills.add(new Threshold(new Double(100.), new Color(110, 000, 110, 255)));
		} else
		if (GridLocation.PARAM_SEA_SURFACE_TEMP == aKey) {
			// Starts at -2.5, below this key's lowest contour line of 0, and steps 2.5 up to 30
			// before the null-value entry.
			aFills.add(new Threshold(new Double(-2.5), null));
			aFills.add(new Threshold(new Double(0.), new Color(000, 000, 190, 255)));	
			aFills.add(new Threshold(new Double(2.5), new Color(70, 000, 255, 255)));
			aFills.add(new Threshold(new Double(5.), new Color(000, 125, 255, 255)));
			aFills.add(new Threshold(new Double(7.5), new Color(150, 200, 255, 255)));
			aFills.add(new Threshold(new Double(10.), new Color(120, 240, 255, 255)));
			aFills.add(new Threshold(new Double(12.5), new Color(30, 255, 255, 255)));
			aFills.add(new Threshold(new Double(15.), new Color(150, 255, 60, 255)));
			aFills.add(new Threshold(new Double(17.5), new Color(215, 255, 75, 255)));
			aFills.add(new Threshold(new Double(20.), new Color(255, 255, 100, 255)));
			aFills.add(new Threshold(new Double(22.5), new Color(250, 215, 65, 255)));
			aFills.add(new Threshold(new Double(25.), new Color(255, 145, 000, 255)));
			aFills.add(new Threshold(new Double(27.5), new Color(255, 45, 000, 255)));
			aFills.add(new Threshold(new Double(30.), new Color(255, 000, 100, 255)));
			aFills.add(new Threshold(null, new Color(255, 000, 160, 255)));					
		}
		return aFills;
	}
	/**
	 * The same alpha, 180, is returned for every product; aKey is not read.
	 */
	@Override
	public int getAlpha(int aKey) 
	{
		return 180;
	}
}
