package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.spatial.LandMaskImpl;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.map.MapView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.AnchorPane;

/**
 * The country outlines of vds_countries.txt as JTS polygons for the land mask. countryPolygons maps
 * each LandMaskImpl.gridCell key to the parts of the outlines inside that 1x1 degree cell. The map
 * object is filled in place by refresh, so a LandMaskImpl built on it before loading sees the data
 * afterwards. The layer draws nothing: CountryLayer and CountriesSimplifyLayer paint the countries.
 */
public class CountriesLayer extends PointLayer {

	private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";

	public static Map<String, List<Polygon>> countryPolygons = new ConcurrentHashMap<>();

	private String resourcePath = GEODATA_DIR + "vds_countries.txt";

	public CountriesLayer(MapView map, ObjectProperty<Route> selectedRoute, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles, boolean collectTiles) {
		super(map, pane, locale, formatter);
	}

	@Override
	public void refresh() {
		// Static, so only the first refresh of any instance reads the resource.
		if (countryPolygons.isEmpty())
			loadPolygons(resourcePath);
	}

	@Override
	public String getLayerName() {
		return "countriestiles";
	}

	public Map<String, List<Polygon>> loadPolygons(String path) {
		GeometryFactory gf = new GeometryFactory();
		Map<String, List<Polygon>> cells = new HashMap<>();
		try {
			String content = new ResourceReader().readResource(path);
			Type tableType = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
			Type geogType = new TypeToken<List<List<List<Double>>>>() {}.getType();
			List<HashMap<String, String>> entries = new Gson().fromJson(content, tableType);
			for (Map<String, String> entry : entries) {
				List<List<List<Double>>> rings = new Gson().fromJson(entry.get("geog"), geogType);
				for (List<List<Double>> ring : rings) {
					Coordinate[] coords = new Coordinate[ring.size()];
					for (int i = 0; i < coords.length; i++)
						coords[i] = new Coordinate(ring.get(i).get(0), ring.get(i).get(1));
					Geometry outline = gf.createPolygon(gf.createLinearRing(coords), null);
					// a ring touching itself is made valid, or it could not be clipped
					if (!outline.isValid())
						outline = outline.buffer(0);
					Envelope env = outline.getEnvelopeInternal();
					addToCells(gf, outline, (int) Math.floor(env.getMinX()), (int) Math.floor(env.getMaxX()) + 1,
							(int) Math.ceil(env.getMinY()) - 1, (int) Math.ceil(env.getMaxY()), cells);
				}
			}
		} catch (IOException ex) {
			LogDispatcher.getInstance().log("Error loading countries tiles: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);
		}
		countryPolygons.putAll(cells);
		return countryPolygons;
	}

	/**
	 * Splits the outline into the 1x1 degree cells lon0..lon1, lat0..lat1 (lower left corners) by
	 * halving the box: a box wholly inside the outline adds its cell squares, a single cell on the
	 * edge the clipped part.
	 */
	private void addToCells(GeometryFactory gf, Geometry part, int lon0, int lon1, int lat0, int lat1, Map<String, List<Polygon>> cells) {
		Geometry box = gf.toGeometry(new Envelope(lon0, lon1, lat0, lat1));
		PreparedGeometry prepared = PreparedGeometryFactory.prepare(part);
		if (!prepared.intersects(box))
			return;
		if (prepared.contains(box)) {
			for (int lon = lon0; lon < lon1; lon++)
				for (int lat = lat0; lat < lat1; lat++)
					addCell(cells, lon, lat, (Polygon) gf.toGeometry(new Envelope(lon, lon + 1, lat, lat + 1)));
			return;
		}
		// only the areas count: lines and points where the outline touches the box are dropped
		List<Polygon> areas = new ArrayList<>();
		Geometry cut = part.intersection(box);
		for (int i = 0; i < cut.getNumGeometries(); i++)
			if (cut.getGeometryN(i) instanceof Polygon)
				areas.add((Polygon) cut.getGeometryN(i));
		if (lon1 - lon0 == 1 && lat1 - lat0 == 1) {
			for (Polygon area : areas)
				addCell(cells, lon0, lat0, area);
			return;
		}
		Geometry clipped = gf.createMultiPolygon(areas.toArray(new Polygon[0]));
		if (lon1 - lon0 >= lat1 - lat0) {
			int mid = (lon0 + lon1) / 2;
			addToCells(gf, clipped, lon0, mid, lat0, lat1, cells);
			addToCells(gf, clipped, mid, lon1, lat0, lat1, cells);
		} else {
			int mid = (lat0 + lat1) / 2;
			addToCells(gf, clipped, lon0, lon1, lat0, mid, cells);
			addToCells(gf, clipped, lon0, lon1, mid, lat1, cells);
		}
	}

	private static void addCell(Map<String, List<Polygon>> cells, int lon, int lat, Polygon polygon) {
		cells.computeIfAbsent(LandMaskImpl.gridCell(lon + 0.5, lat + 0.5), k -> new ArrayList<>()).add(polygon);
	}
}
