/*
 * Builds the map's full layer stack. The constructor hands the panes to MapRenderer, then fills
 * the layers list with country, water, label, area, graticule, weather, voyage, wind-flow,
 * other-positions and snapshot layers, and every one of them shares one MapLegendScales. The tiles
 * and land mask are set up partway through, so the layers built after that point can take
 * getLandMask(). After the first registry timestamp is applied and a position listener is
 * attached, a background Task refreshes the layers in list order, posts splash-screen messages,
 * and sets initialised once the loop ends. setSnapShot forwards a logo to the snapshot layer.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapRenderer;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.overlay.BathymetryContour;
import de.lorveria.viewer.overlay.CanalLayer;
import de.lorveria.viewer.overlay.CityAreasLayer;
import de.lorveria.viewer.overlay.CityNamesLayer2;
import de.lorveria.viewer.overlay.CountriesLayer;
import de.lorveria.viewer.overlay.CountriesSimplifyLayer;
import de.lorveria.viewer.overlay.CountryLayer;
import de.lorveria.viewer.overlay.EcaAreaOverlay;
import de.lorveria.viewer.overlay.GeonamesMarinasLayer;
import de.lorveria.viewer.overlay.GraticuleLayer;
import de.lorveria.viewer.overlay.GridOverlayLayer;
import de.lorveria.viewer.overlay.HighRiskAreasLayer;
import de.lorveria.viewer.overlay.IsoAreaWeatherLayer;
import de.lorveria.viewer.overlay.LakesLayer;
import de.lorveria.viewer.overlay.LakesLayer2;
import de.lorveria.viewer.overlay.LayerItem;
import de.lorveria.viewer.overlay.SnapshotInfoOverlay;
import de.lorveria.viewer.overlay.StreamlineLayer2;
import de.lorveria.viewer.overlay.VoyageOverlay;
import de.lorveria.viewer.overlay.VoyageOverlay2;
import de.lorveria.viewer.overlay.WaypointLayer;
import de.lorveria.viewer.overlay.WindBarbLayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;

/**
 * Draws nothing of its own. Every layer sits in the layers list and draws into one of the panes
 * given to the constructor, so what shows in a pane depends on which layers were handed that pane
 * here.
 */
public class MapLayerPane extends MapRenderer {

	// -----------------------------------------------
	// - Constructor
	// -----------------------------------------------
    public MapLayerPane(
    		MapView mapView,
    		LongProperty timestampProperty,
    		DoubleProperty snapShotScale,
    		SimpleObjectProperty<GeoPosition> positionProperty,
    		ObjectProperty<Route> routeProperty,
    		VoyageList voyages,
    		ObjectProperty<Voyage> voyageProperty,
    		ObjectProperty<Voyage> voyageItemProperty,
    		ObjectProperty<Waypoint> waypointProperty,
    		ObjectProperty<Waypoint> selectedWaypointProperty,
    		SimpleObjectProperty<GeoPosition> cursorPositionProperty,
    		ObjectProperty<MainApplicationController.WeatherTabMode> weatherTabModeProperty,
    		BooleanProperty windFlowVisibleProperty,
    		AnchorPane dividerLayer,
    		AnchorPane divisionLayer2,
    		AnchorPane isoLabelsLayer,
    		AnchorPane windFlowLayer,
    		AnchorPane mapOverlayLayer,
    		AnchorPane rasterLayer,
    		AnchorPane countriesLayer,
    		AnchorPane weatherLayer,
    		AnchorPane voyagePane,
    		AnchorPane routingPane,
    		AnchorPane legendLayer,
    		AnchorPane logoLayer,
    		Locale locale,
    		ResourceBundle resourceBundle,
    		SimpleDateFormat dateFormatTime,
    		JsonObject dataList) {
    	
    	// The superclass receives only the map view and the twelve panes. The properties, voyage
    	// list, locale and bundle go to individual layers below.
    	super(mapView, dividerLayer, divisionLayer2, isoLabelsLayer, windFlowLayer, mapOverlayLayer, rasterLayer, countriesLayer, weatherLayer, voyagePane, routingPane, legendLayer, logoLayer);
    	
    	// One MapLegendScales instance is built from the bundle and locale and passed to every
    	// layer created below, so all layers share the same legend scale object.
    	MapLegendScales legendScales = new MapLegendScales(resourceBundle, locale);
    	// -----------------------------------------------
    	// - Init layers
    	// -----------------------------------------------
    	final int dimension = 10;
    	// The capacity of 10 is only a starting size, and the list grows past it as layers are
    	// added. The order of the add calls is the order in which the load task refreshes the
    	// layers.
    	layers = new ArrayList<LayerItem>(dimension);
    	
    	
    	// -----------------------------------------------
    	// - Countries
    	// -----------------------------------------------
    	layers.add(new CountryLayer(
    								mapView, 
    								routeProperty, 
    								mapOverlayLayer, 
    								locale, 
    								legendScales, 
    								new String[] { "countries", "tileRouteMode" }));
    	
		// All three country layers get the same map view, route property, pane and key array, so
		// all of them draw into mapOverlayLayer and all receive routeProperty.
		layers.add(new CountriesSimplifyLayer(
				mapView,
				routeProperty,
				mapOverlayLayer,
				locale,
				legendScales,
				new String[] { "countries", "tileRouteMode" }));

		// Unlike the two country layers above, this one takes a trailing boolean, passed here as
		// false.
		layers.add(new CountriesLayer(
				mapView,
				routeProperty,
				mapOverlayLayer,
				locale,
				legendScales,
				new String[] { "countries", "tileRouteMode" },
				false));
    	
    	
    	
    	// -----------------------------------------------
    	// - Create static tile and the land mask
    	// -----------------------------------------------
    	setTilesAndLandMask(null);
    	
    	
    	// -----------------------------------------------
    	// - Rivers, lakes and labels
    	// -----------------------------------------------
    	layers.add(new LakesLayer(
    								mapView, 
    								mapOverlayLayer, 
    								locale, 
    								legendScales,
    								new String[] { "lakes" },
    								"_seamanpro"));

		// LakesLayer2 shares the "lakes" key with LakesLayer and CanalLayer. Unlike LakesLayer, it
		// gets no trailing suffix string.
		layers.add(new LakesLayer2(mapView, mapOverlayLayer, locale, legendScales, new String[] { "lakes" }));

    	layers.add(new CanalLayer(
    								mapView, 
    								mapOverlayLayer, 
    								locale, 
    								legendScales,
    								new String[] { "lakes" }));
    	
    	
    	// -----------------------------------------------
    	// - Country labels, city names, etc
    	// -----------------------------------------------
    	layers.add(new CityAreasLayer(
    								mapView, 
    								mapOverlayLayer, 
    								locale, 
    								legendScales,
    								new String[] { "areas" },
    								"_seamanpro"));
    	
		layers.add(new CityNamesLayer2(mapView, mapOverlayLayer, locale, legendScales, new String[] { "citynames" }));
    	
    	// Ports go into the same mapOverlayLayer pane as the country, lake and city layers above.
    	layers.add(new GeonamesMarinasLayer(
    										mapView, 
    										mapOverlayLayer, 
    										locale,
    										legendScales,
    										new String[] { "ports" }));
    	
    	
    	// -----------------------------------------------
    	// - ECA and high-risk areas, each in its own pane
    	// -----------------------------------------------
    	this.ecaAreas = new EcaAreaOverlay(mapView, legendLayer, locale, legendScales, new String[] { "ecaareas" });
    	// The ECA overlay is kept in a field as well as in the list, and it draws into legendLayer
    	// rather than mapOverlayLayer.
    	layers.add(ecaAreas);

    	// The high-risk areas layer is likewise kept in a field, and it draws into logoLayer.
    	this.hrAreas = new HighRiskAreasLayer(mapView, logoLayer, locale, legendScales, new String[] { "hrareas" });
    	layers.add(hrAreas);


    	// -----------------------------------------------
    	// - Graticule
    	// -----------------------------------------------
    	layers.add(new GraticuleLayer(
    									mapView, 
    									rasterLayer, 
    									locale,
    									legendScales,
    									new String[] { "raster", "rasterTop", "rasterBottom", "rasterLeft", "rasterRight" }));
    	
    	
    	// -----------------------------------------------
    	// - Weather layers
    	// -----------------------------------------------
    	layers.add(new IsoAreaWeatherLayer(
    										mapView, 
    										countriesLayer,
    										isoLabelsLayer, 
    										locale, 
    										GridLocation.PARAM_PRESSURE, 
    										legendScales,
    										true,
    										new String[] { "isoarea" }));

		// Each IsoAreaWeatherLayer covers one GridLocation parameter. All nine draw their areas
		// into countriesLayer and their labels into isoLabelsLayer, and all share the "isoarea"
		// key.
		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer, 
											locale, 
											GridLocation.PARAM_TEMPERATURE,
											legendScales,
											true,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer,
											locale, 
											GridLocation.PARAM_WIND_GUST, 
											legendScales,
											true,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer, 
											locale, 
											GridLocation.PARAM_WIND_SPEED,
											legendScales,
											true,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer,
											locale, 
											GridLocation.PARAM_RAIN_RRR,
											legendScales,
											true,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer,
											locale,
											GridLocation.PARAM_NE, 
											legendScales,
											true,
											new String[] { "isoarea" }));

		// Current speed is the only iso layer built with the boolean set to false.
		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer, 
											locale, 
											GridLocation.PARAM_CURRENT_SPEED, 
											legendScales,
											false,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer, 
											locale, 
											GridLocation.PARAM_WAVE_HS_SSW, 
											legendScales,
											true,
											new String[] { "isoarea" }));

		layers.add(new IsoAreaWeatherLayer(
											mapView,
											countriesLayer,
											isoLabelsLayer,
											locale, 
											GridLocation.PARAM_WAVE_MEAN_PERIOD, 
											legendScales,
											true,
											new String[] { "isoarea" }));

		// The data-source overlay also draws into countriesLayer, so it shares that pane with the
		// iso and point-weather layers.
		layers.add(new GridOverlayLayer(
										mapView, 
										countriesLayer,
										locale, 
										legendScales,
										new String[] { "dataSources", "dataSourcesName" }));
		
		layers.add(new BathymetryContour(
										mapView,
										countriesLayer, 
										locale, 
										GridLocation.PARAM_PRESSURE,
										legendScales,
										new String[] { "isolineText", "isobar" }));
		
		// The nine point-weather layers differ only by parameter, mask and keys. Wind,
		// temperature, visibility, weather sign and gust get noLandMask, while swell, wave height
		// and current get getLandMask().
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										noLandMask, 
										locale, 
										GridLocation.PARAM_WIND_SPEED,
										legendScales,
										new String[] { "pointWeather", "wind" } ));
		
		// getLandMask() is read only after setTilesAndLandMask(null) has run earlier in this
		// constructor. Keep that call above every layer that is built with getLandMask().
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										getLandMask(), 
										locale, 
										GridLocation.PARAM_WAVE_DIR_SW, 
										legendScales,
										new String[] { "pointWeather", "swell" }));
		
		layers.add(new WindBarbLayer(
										mapView, 
										countriesLayer,
										noLandMask, 
										locale, 
										GridLocation.PARAM_TEMPERATURE, 
										legendScales,
										new String[] { "pointWeather", "airtemperature" }));
		
		layers.add(new WindBarbLayer(
										mapView, 
										countriesLayer,
										noLandMask, 
										locale,
										GridLocation.PARAM_VISIBILITY, 
										legendScales,
										new String[] { "pointWeather", "visibility" }));
		
		layers.add(new WindBarbLayer(
										mapView, 
										countriesLayer,
										getLandMask(), 
										locale, 
										GridLocation.PARAM_WAVE_HS_SSW, 
										legendScales,
										new String[] { "pointWeather", "waveheight" }));
		
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										getLandMask(), 
										locale, 
										GridLocation.PARAM_WAVE_DIR_SW, 
										legendScales,
										new String[] { "pointWeather", "swell" }));
		
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										noLandMask, 
										locale, 
										GridLocation.PARAM_WEATHER_WW, 
										legendScales,
										new String[] { "pointWeather", "signWeather" }));
		
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										getLandMask(), 
										locale,
										GridLocation.PARAM_CURRENT_SPEED, 
										legendScales,
										new String[] { "pointWeather", "current" }));
		
		// Gust is the only point-weather layer with a third key, "gustWarning".
		layers.add(new WindBarbLayer(
										mapView,
										countriesLayer, 
										noLandMask, 
										locale, 
										GridLocation.PARAM_WIND_GUST, 
										legendScales,
										new String[] { "pointWeather", "gust", "gustWarning" }));
    	
    	
		// -------------------------------------------------------------------------------------------
		// - Voyage
		// -------------------------------------------------------------------------------------------
		this.voyageLayer = new WaypointLayer(
												mapView,
												voyages,
												voyageProperty,
												waypointProperty,
												weatherTabModeProperty,
												selectedWaypointProperty,
												timestampProperty,
												voyagePane,
												routingPane,
												locale,
												legendScales,
												resourceBundle,
												new String[] {	"routing", "routingNames", "routingSelectedPosition", "routingDistance", "wp-tool-bar", "ecaIn", "ecaOut" } );
		// voyageLayer is kept in a field and is the only layer given the voyage list. It also
		// receives the waypoint selection properties, the tab mode and the timestamp.
		layers.add(voyageLayer);
	        	
    	
    	// -----------------------------------------------
    	// - Waypoints
    	// -----------------------------------------------
    	
    	VoyageOverlay2 dynamicWpLayer = new VoyageOverlay2(
    														mapView,
    														voyageItemProperty,
    														dividerLayer,
    														routingPane,
    														locale,
															legendScales,
															resourceBundle,
															new String[] {	"divider", "routingNames", "routingSelectedPosition", "routingDistance", "wp-tool-bar", "ecaIn", "ecaOut" } );
    	// The dynamic waypoint layer is held only by the list, so within this class it can be
    	// reached only through layers.
    	layers.add(dynamicWpLayer);
    	
    	
    	// -----------------------------------------------
    	// - Wind flow
    	// -----------------------------------------------
    	StreamlineLayer2 windFlowLayer2 = new StreamlineLayer2(
    															mapView,
    															windFlowLayer,
    															getLandMask(),
    															locale, 
    															GridLocation.PARAM_WIND_SPEED,
    															windFlowVisibleProperty, 
    															legendScales,
    															new String[] { "windFlow" });
    	// The wind-flow layer draws into windFlowLayer and receives the land mask and
    	// windFlowVisibleProperty.
    	layers.add(windFlowLayer2);
    	
    	
    	// -----------------------------------------------
    	// - Others positions
    	// -----------------------------------------------
    	this.othersLayer = new VoyageOverlay(
    										mapView,
    										positionProperty,
    										voyageProperty,
    										waypointProperty,
    										cursorPositionProperty,
    										weatherTabModeProperty,
    										voyageItemProperty,
											dividerLayer,
											routingPane,
											locale,
											legendScales,
											resourceBundle,
											new String[] { "othersWP", "wp-tool-bar", "divider" } );
    	// othersLayer is stored in a field because the position listener below calls its
    	// updateMarkers on every change of positionProperty.
    	layers.add(othersLayer);
    	
    	
    	// -----------------------------------------------
    	// - Snapshot overlay info
    	// -----------------------------------------------
    	this.snapShotLayer = new SnapshotInfoOverlay(
    												mapView,
    												timestampProperty,
    												snapShotScale,
    												dividerLayer,
    												locale,
    												legendScales,
    												resourceBundle,
    												new String[] {	"snapShotLogo", "snapShotTSDate", "snapShotDate", "snapShotCopyright" } );
    	// The snapshot layer starts inactive. It is still added to the list, so the load task
    	// refreshes it along with the rest.
    	this.snapShotLayer.setActive(false);
    	layers.add(snapShotLayer);
    	
    	
    	// -----------------------------------------------
    	// - Set timestamp
    	// -----------------------------------------------
    	Vector<Long> times = DataRegistry.getInstance().getTimes();
    	// With an empty registry no timestamp is set here. Otherwise the entry at index 0 becomes
    	// the starting timestamp.
    	if (times.size() > 0) {
    		this.setTimestamp(times.get(0));
    	}

		// ---------------------------------------------------------------
		// - Listeners
		// ---------------------------------------------------------------
		positionProperty.addListener((a, b, c) -> othersLayer.updateMarkers(positionProperty));
    		
    	// -----------------------------------------------
    	// - Load layers
    	// -----------------------------------------------
		Task<Object> loadTask = new Task<Object>() {
			// call() runs on the thread started below, not on the JavaFX thread, so the refresh()
			// calls of all layers run in the background, one after another.
			@Override
			protected Object call() throws Exception {
				for (LayerItem l : layers) {
					try {
						// For a layer whose getLayerName() returns x, the key is
						// "splashscreen.info.x". A layer without such a key refreshes without a
						// progress message.
						String infoId = "splashscreen.info." + l.getLayerName();
						if (resourceBundle.containsKey(infoId)) {
							// The message is the "map.initialising" text followed directly by the
							// layer text. No separator is added here.
							progressMsg.set(resourceBundle.getString("map.initialising") + resourceBundle.getString(infoId));
						}
						l.refresh();
					}
					catch (Exception e) {
						// A failing layer is only printed, and the loop goes on with the next one,
						// so one bad layer does not stop the others from loading.
						e.printStackTrace();
					}
				}

				// This is set after the loop whatever the individual results were, so initialised
				// becomes true even when some layers threw.
				initialised.set(true);
				return null;
			}
		};
		// The constructor returns right after starting the thread, so the layers may not be
		// refreshed yet when the pane is first used.
		new Thread(loadTask).start();
    }
    
    
    /**
     * Hands the logo image and its width and height straight to the snapshot layer.
     */
    public void setSnapShot(Image logo, int w, int h) {
    	this.snapShotLayer.setLogo(logo, w, h);
    	
    }
}
