/*
 * Draws one outlined rectangle and a name label for each grid file in a grid definition object,
 * repeated at each horizontal offset from the projection's transforms. The constructor resolves
 * colors, fonts and offsets from two style classes once. clear() removes every node this layer
 * added to the overlay pane and, when the visibility property is set, rebuilds them from the file
 * list. Mouse handlers write the hovered file into a property shared with the caller, and
 * updateFill recolors a rectangle from that property and the shared selection property. Shape
 * positions are computed only when they are built, so clear() must run again after the view
 * changes.
 */
package de.lorveria.viewer.overlay;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Locale;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.map.MapView;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

public class GridCellLayer extends BaseOverlay {

	/**
	 * Resolved in the constructor and cast to Color, Font or Double when applied; selectedColor is
	 * always the same value as baseColor.
	 */
	private Object selectedColor, baseColor, strokeWidth, labelOffsetX, labelOffsetY, selectedFont, noFill, normalTextColor, normalFont, hoverFill, selectedFill;

	/**
	 * Grid file entries; each one needs a name, an available flag and a five-number
	 * gridDescription.
	 */
	private JsonArray files;
	
	private BooleanProperty visibleProperty;
	
	/**
	 * Shared with the caller; the handlers store the file JsonObject itself, and updateFill
	 * compares against it by identity.
	 */
	private SimpleObjectProperty<Object> hoveredProperty, selectedProperty;
	
	private int gridId;
			
	/**
	 * styles[0] gives the stroke, width, label offsets and the font for available files; styles[1]
	 * gives the text color and font for unavailable ones. gridDef must hold a numeric id and a
	 * files array.
	 */
	public GridCellLayer(MapView model, BooleanProperty visibleProperty, SimpleObjectProperty<Object> hoveredProperty, SimpleObjectProperty<Object> selectedProperty, JsonObject gridDef, AnchorPane pane, AnchorPane overlayPane, Locale currentLocale, WeatherFormatter formatter, String overriddenColor, String[] styles) {

		super(model, pane, null, currentLocale, formatter, styles);
		
		this.visibleProperty = visibleProperty;
		this.hoveredProperty = hoveredProperty;
		this.selectedProperty = selectedProperty;
		this.overlayPane = overlayPane;
		this.markers = new ArrayList<>();
		
		Polygon poly = new Polygon();
		Label label = new Label();
		if (overriddenColor != null)
			this.baseColor = Color.valueOf(overriddenColor);
		else
			this.baseColor = this.lookupStyle(poly, "-fx-stroke", styles[0]);
		this.selectedColor = this.baseColor;
		this.strokeWidth = this.lookupStyle(poly, "-fx-stroke-width", styles[0]);
		// Hover and selected fills reuse the stroke color at 10% and 30% opacity, so a red stroke
		// gives a faint red hover tint and a stronger red selection tint.
		this.hoverFill = new Color( ((Color)this.selectedColor).getRed(), ((Color)this.selectedColor).getGreen(), ((Color)this.selectedColor).getBlue(), 0.1);
		this.selectedFill = new Color( ((Color)this.selectedColor).getRed(), ((Color)this.selectedColor).getGreen(), ((Color)this.selectedColor).getBlue(), 0.3);
		this.labelOffsetX = this.lookupStyle(poly, "-fx-translate-x", styles[0]);
		this.labelOffsetY = this.lookupStyle(poly, "-fx-translate-y", styles[0]);
		this.selectedFont = this.lookupStyle(label, "-fx-font", styles[0]);
		this.normalTextColor = this.lookupStyle(poly, "-fx-stroke", styles[1]);
		this.noFill = new Color(0, 0, 0, 0);
		this.normalFont = this.lookupStyle(label, "-fx-font", styles[1]);
		
		// JSON numbers arrive here as Double, so the id is cast and then truncated; for example,
		// 3.0 becomes 3.
		this.gridId = ((Double)(gridDef.getValue("id"))).intValue();
		this.files = (JsonArray)gridDef.getValue("files");
	}
	
	public int getGridId() {
		return this.gridId;
	}
		
	/**
	 * Removes the shapes without rebuilding them, unlike clear().
	 */
	public void clearShapes() {
		
		this.attachCanvas(this.pane);

		for (Node n: this.markers) {
			overlayPane.getChildren().remove(n);
		}
		this.markers.clear();
	}
	
	@Override
	public void clear() {

		this.attachCanvas(this.pane);
		
		for (Node n: this.markers)
			overlayPane.getChildren().remove(n);
		
		this.markers.clear();

		if (!visibleProperty.get())
			return;

		// Every entry is drawn whether or not it is available; unavailable ones get no fill and
		// the secondary label style.
		for (JsonObject f: (ArrayList<JsonObject>)files.getValues()) {

			String name = (String)f.getValue("name");
			boolean available = (boolean)f.getValue("available");
			JsonArray gridDesc = (JsonArray)f.getValue("gridDescription");
			// Indices 0/1 are the first corner, 2/3 the last, and 4 the increment in thousandths.
			// For example, 250 gives 0.25, and a span from 0 to 10 gives 41 columns. The quotient
			// is rounded before the cast.
			double increment = (Double)gridDesc.getValue(4) / 1000.0;
			int cols = (int)Math.round(((Double)(gridDesc.getValue(2)) - (Double)(gridDesc.getValue(0))) / increment) + 1;
			int rows = (int)Math.round(((Double)(gridDesc.getValue(3)) - (Double)(gridDesc.getValue(1))) / increment) + 1;

			GridDefinition gd = new GridDefinition(
					((Double)(gridDesc.getValue(0))).doubleValue(),
					((Double)(gridDesc.getValue(1))).doubleValue(),
					increment,
					increment,
					cols,
					rows
			);

			// polygon
			double lat = gd.getFirstLat();
			double lon = gd.getFirstLon();
			// gpA is the corner at the first longitude and the last row's latitude; gpB is the
			// corner at the last column's longitude and the first latitude.
			GeoPosition gpA = new GeoPosition(lon, lat + gd.getLatIncrement() * (gd.getRows() - 1), CoordinateType.LATLON);
			GeoPosition goptA = this.projection.toViewPart(gpA);
			GeoPosition gpB = new GeoPosition(lon + gd.getLonIncrement() * (gd.getColumns() - 1), lat, CoordinateType.LATLON);

			// Unwraps a span that crosses the antimeridian so that B lies east of A.
			if (gpB.getLongitude() < gpA.getLongitude())
				gpB.setLongitude(gpB.getLongitude() + 360);
			
			// A negative column count means the longitudes run across the antimeridian, so the
			// count is rebuilt from the unwrapped span. With longitudes 170 to -170 at 0.25, cols
			// is -1359, gpB becomes 190 and the new count is 1 + 80 = 81.
			if (cols < 0)
				gd = new GridDefinition(gpA.getLongitude(), lat, increment, increment, 1 + (int)Math.round((gpB.getLongitude() - gpA.getLongitude()) / increment), rows);
			
			GeoPosition goptB = this.projection.toViewPart(gpB);

			// Only the x translation of each transform is used below, which shifts a whole copy of
			// the rectangle and its label sideways.
			this.updateTransforms(gd);
									
			for (int i = 0; i < this.transforms.size(); i++) {
				AffineTransform at = this.transforms.get(i);

				double dx = at.getTranslateX();

				Polygon poly = new Polygon();
				// Five points close the outline back on its start: A, then B's longitude at A's
				// latitude, then B, then A's longitude at B's latitude, then A again.
				poly.getPoints().addAll(new Double[] { goptA.getLongitude() + dx, goptA.getLatitude(), goptB.getLongitude() + dx, goptA.getLatitude(), goptB.getLongitude() + dx, goptB.getLatitude(), goptA.getLongitude() + dx, goptB.getLatitude(), goptA.getLongitude() + dx, goptA.getLatitude(), });
				poly.setUserData(f);
				this.updateFill(poly, f, available);
				poly.setStroke((Paint) this.baseColor);

				// Only this rectangle is refilled; other rectangles keep the fill they had when
				// the hovered value changed.
				poly.setOnMouseEntered(evt -> {
					GridCellLayer.this.hoveredProperty.set(f);
					this.updateFill(poly, f, available);
				});
				poly.setOnMouseExited(evt -> {
					GridCellLayer.this.hoveredProperty.set(null);
					this.updateFill(poly, f, available);
				});
				overlayPane.getChildren().add(poly);
				// Sent behind its siblings so that labels and other overlay nodes draw over it.
				poly.toBack();
				this.markers.add(poly);

				Label label = new Label(name);
				label.setUserData(f);
				if (available) {
					label.setFont((Font) this.selectedFont);
					label.setTextFill((Color) this.selectedColor);
				}
				else {
					label.setFont((Font) this.normalFont);
					label.setTextFill((Color) this.normalTextColor);
				}
				
				// The label is anchored at corner A plus the style's translate offsets, which must
				// resolve to Double.
				label.setTranslateX(goptA.getLongitude() + dx + (Double) this.labelOffsetX);
				label.setTranslateY(goptA.getLatitude() + (Double) this.labelOffsetY);

				// Hovering the label highlights the rectangle it belongs to, in the same way as
				// hovering the rectangle.
				label.setOnMouseEntered(evt -> {
					GridCellLayer.this.hoveredProperty.set(f);
					this.updateFill(poly, f, available);
				});
				label.setOnMouseExited(evt -> {
					GridCellLayer.this.hoveredProperty.set(null);
					this.updateFill(poly, f, available);
				});
				overlayPane.getChildren().add(label);
				this.markers.add(label);
			}
		}
	}
	
	/**
	 * Unavailability takes priority over selection, and selection over hover; both property checks
	 * compare by reference to the file object.
	 */
	private void updateFill(Polygon polygon, JsonObject gridFile, boolean available) {

		if (!available)
			polygon.setFill((Color) noFill);
		else if (gridFile == this.selectedProperty.get())
			polygon.setFill((Color) this.selectedFill);
		else if (gridFile == this.hoveredProperty.get())
			polygon.setFill((Color) this.hoverFill);
		else
			polygon.setFill(Color.TRANSPARENT);
	}
}
