/*
 * Outlines the map tiles that are in view and labels each with its name. The constructor reads
 * stroke and width from styles[0] and fill and font from styles[1], so styles needs at least two
 * entries, and the overlay starts inactive. On each clear, the shared TileManager gets this
 * overlay's projection and recomputes the visible tiles. Every tile is then drawn once per
 * transform it carries, with debug timings logged for loading and painting.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.map.GeoJsonAreaLayer;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.map.TileManager;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

public class TileOverlay extends BaseOverlay {

	private ArrayList<GeoJsonAreaLayer> tiles;
	private Object fill;
	private Object stroke;
	private Object strokeWidth;
	private Object font;
	/**
	 * Singleton, so the setView call in clear changes the view for everyone holding this manager.
	 */
	private TileManager tileManager = TileManager.getInstance();
	
	public TileOverlay(MapView map, AnchorPane pane,
			Locale locale, WeatherFormatter formatter, String[] styles) {
		super(map, pane, null, locale, formatter, styles);
		
		Polygon polygon = new Polygon();
		Label generalLabel = new Label();

		stroke = lookupStyle(polygon, "-fx-stroke", styles[0]);
		strokeWidth = lookupStyle(polygon, "-fx-stroke-width", styles[0]);
		fill = lookupStyle(polygon, "-fx-fill", styles[1]);
		font = lookupStyle(generalLabel, "-fx-font", styles[1]);
		
		this.setActive(false);
	}

	@Override
	public void clear() {
		attachCanvas(pane);
		
		final GraphicsContext gc = canvas.getGraphicsContext2D();
		
		// These casts require the looked-up styles to be a Color, a Double and a Font; any other
		// type throws ClassCastException.
		gc.setFill((Color) fill);
		gc.setStroke((Color) stroke);
		gc.setLineWidth((Double) strokeWidth);
		
		gc.setFont(((Font) font));
		
		Date start = new Date();
		// The view is set before updating so the visible set is computed for this overlay's
		// projection.
		tileManager.setView(this.projection);
		tileManager.updateVisibleTiles();
		tiles = tileManager.getVisibleTiles();

		LogDispatcher.getInstance().log(tiles.size() + " Tiles loaded in " + (new Date().getTime() - start.getTime()) + " ms" , LogLevel.DEBUG);
		
		start = new Date();
		
		tiles.forEach(feature -> {
			GeoPosition min = feature.getUpperLeft();
			GeoPosition max = feature.getLowerRight();
			
			GeoPosition cvmin = this.projection.toViewPart(min);
			GeoPosition cvmax = this.projection.toViewPart(max);
				
			// One rectangle per transform, with corners upper-left, upper-right, lower-right,
			// lower-left. For view corners (10,20) and (110,70) with translation (360,0), x is
			// 370,470,470,370 and y is 20,20,70,70.
			for (AffineTransform transform : feature.getTransforms()) {
				// The name is centred between the projected corners, (60,45) in the example, with
				// the translation passed separately to drawText.
				drawText(gc, new GeoPosition((cvmin.getLongitude() + cvmax.getLongitude()) / 2, (cvmin.getLatitude() + cvmax.getLatitude()) / 2, GeoPosition.CoordinateType.VIEW),
						feature.getName(), transform.getTranslateX(), transform.getTranslateY());
				double[] xRect = new double[4];
				double xValues[] = new double[4];
				xValues[0] = cvmin.getLongitude() + transform.getTranslateX();
				xValues[1] = cvmax.getLongitude() + transform.getTranslateX();
				xValues[2] = cvmax.getLongitude() + transform.getTranslateX();
				xValues[3] = cvmin.getLongitude() + transform.getTranslateX();

				xRect = xValues;
				double[] yRect = new double[4];
				double yValues[] = new double[4];
				yValues[0] = cvmin.getLatitude() + transform.getTranslateY();
				yValues[1] = cvmin.getLatitude() + transform.getTranslateY();
				yValues[2] = cvmax.getLatitude() + transform.getTranslateY();
				yValues[3] = cvmax.getLatitude() + transform.getTranslateY();

				yRect = yValues;		
				gc.strokePolygon(xRect, yRect, xRect.length);
			}
		});
		
		LogDispatcher.getInstance().log(tiles.size() + " Tiles painted in " + (new Date().getTime() - start.getTime()) + " ms" , LogLevel.DEBUG);
	}

}
