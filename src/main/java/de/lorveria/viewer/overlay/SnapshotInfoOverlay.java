package de.lorveria.viewer.overlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.TimeZoneFormatter;
import de.lorveria.viewer.map.MapView;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

/**
 * informational cartouche for snapshots: logo, creation time, forecast time and copyright
 */

public class SnapshotInfoOverlay extends BaseOverlay {
	/**
	 * Style values stay Object because lookupStyle returns them untyped; each is cast to double,
	 * Font or Paint where it is used.
	 */
	private Object imageOffsetX;
	private Object imageOffsetY;
	private Object createdFill;
	private Object createdOffsetX;
	private Object createdOffsetY;
	private Object forecastFont;
	private Object forecastFill;
	private Object forecastOffsetX;
	private Object forecastOffsetY;
	private Object createdFont;
	private Object copyrightFill;
	private Object copyrightOffsetX;
	private Object copyrightOffsetY;
	private Object copyrightFont;

	private ImageView logoView;
	private Label createdLabel;
	private Label forecastLabel;
	private Label copyrightLabel;
	private TimeZoneFormatter timeFormatter;
	private LongProperty timeProperty;
	private DoubleProperty zoneOffsetProperty;
	private SimpleDateFormat dateFormat;

	private ResourceBundle messages;

	public SnapshotInfoOverlay(MapView map, LongProperty timeProperty, DoubleProperty zoneOffsetProperty, AnchorPane outCanvas, Locale locale,
			WeatherFormatter context, ResourceBundle messages, String[] args) {
		super(map, outCanvas, null, locale, context, args);

		this.timeProperty = timeProperty;
		this.zoneOffsetProperty = zoneOffsetProperty;
		this.messages = messages;
		// prepare CSS access
		Polygon poly = new Polygon();
		Label label = new Label();
		imageOffsetX = lookupStyle(poly, "-fx-translate-x", args[0]);
		imageOffsetY = lookupStyle(poly, "-fx-translate-y", args[0]);
		forecastFill = lookupStyle(poly, "-fx-fill", args[1]);
		forecastOffsetX = lookupStyle(poly, "-fx-translate-x", args[1]);
		forecastOffsetY = lookupStyle(poly, "-fx-translate-y", args[1]);
		forecastFont = lookupStyle(label, "-fx-font", args[1]);
		createdFill = lookupStyle(poly, "-fx-fill", args[2]);
		createdOffsetX = lookupStyle(poly, "-fx-translate-x", args[2]);
		createdOffsetY = lookupStyle(poly, "-fx-translate-y", args[2]);
		createdFont = lookupStyle(label, "-fx-font", args[2]);
		copyrightFill = lookupStyle(poly, "-fx-fill", args[3]);
		copyrightOffsetX = lookupStyle(poly, "-fx-translate-x", args[3]);
		copyrightOffsetY = lookupStyle(poly, "-fx-translate-y", args[3]);
		copyrightFont = lookupStyle(label, "-fx-font", args[3]);

		// prepare date-time generator
		String format = messages.getString("others.datetime.format");
		// The format starts in UTC, and setActive replaces its time zone before each formatting
		// pass; this same instance is handed to the TimeZoneFormatter.
		dateFormat = new SimpleDateFormat(format, messages.getLocale());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormatter = new TimeZoneFormatter(dateFormat);
	}

	/**
	 * Nothing to clear here: the cartouche nodes are handled only by setActive and setLogo.
	 */
	@Override
	public void clear() {
		// ignore
	}

	/**
	 * 
	 * @param visible
	 *            whether to show informational cartouche
	 */

	@Override
	public void setActive(boolean visible) {
		super.setActive(visible);
		String tzDetail = "";
		if (this.visible) {
			// A missing or zero offset keeps UTC and adds no suffix. Otherwise the whole hours
			// build a GMT zone id: -3 gives "GMT-3:00" and " (UTC - 3)". longValue drops any
			// fraction, so 5.5 becomes +5.
			if (zoneOffsetProperty == null || zoneOffsetProperty.getValue() == null || zoneOffsetProperty.get() == 0) {
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			} else {
				long offset = zoneOffsetProperty.longValue();
				TimeZone zone = TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset) + ":00");
				dateFormat.setTimeZone(zone);
				tzDetail = " (UTC " + (offset < 0 ? "-" : "+") + " " + Math.abs(offset) + ")";
			}
		}
		int left = 0;
		int right = 0;
		int top = 0;
		int btm = 0;
		if (!visible) {
			if (logoView != null) {
				pane.getChildren().remove(logoView);
			}
			pane.getChildren().remove(createdLabel);
			pane.getChildren().remove(forecastLabel);
			pane.getChildren().remove(copyrightLabel);
		} else {
			// bounds are taken from the clipping polygon
			Date now = new Date();
			if (pane != null) {
				// Clip points are flat x,y pairs: entry 0 is the first vertex's x (left), 2 the
				// second vertex's x (right), 3 its y (top), 5 the third vertex's y (bottom). An
				// empty clip leaves every bound at 0.
				ObservableList<Double> pts = ((Polygon) pane.getClip()).getPoints();
				if (pts.size() > 0) {
					left = pts.get(0).intValue();
					right = pts.get(2).intValue();
					top = pts.get(3).intValue();
					btm = pts.get(5).intValue();
				}
			}
			if (logoView != null) {
				// The logo's right edge sits imageOffsetX inside the clip's right edge; for
				// example right 800, fit width 120 and offset 10 give x = 670.
				logoView.setTranslateX(right - logoView.getFitWidth() - (double) imageOffsetX);
				logoView.setTranslateY(top + (double) imageOffsetY);
				pane.getChildren().add(logoView);
			}

			// creation time
			String ts = timeFormatter.format(now);
			if (AppSettings.getInstance().isMultiPoint()) {
				ts = ts + " " + timeFormatter.getZoneLabel();
			}
			String text = messages.getString("snapshot.created") + " " + ts;
			// Labels are created once, so font and fill come from the constructor's styles; later
			// calls change only the text and position.
			if (createdLabel == null) {
				createdLabel = new Label(text);
				createdLabel.setFont((Font) createdFont);
				createdLabel.setTextFill((Paint) createdFill);
				// A fixed 500 px width with right alignment makes the text end at right -
				// createdOffsetX, whatever its length.
				createdLabel.setPrefWidth(500);
				createdLabel.setAlignment(Pos.CENTER_RIGHT);
			} else {
				createdLabel.setText(text);
			}
			createdLabel.setTranslateX(right - createdLabel.getPrefWidth() - (double) createdOffsetX);
			createdLabel.setTranslateY(btm - (double) createdOffsetY);
			// Nodes are added on every visible call without being removed first, so a show is
			// expected to follow a hide.
			pane.getChildren().add(createdLabel);

			// forecast time

			Date forecastDate = new Date();
			// Without a forecast time the label falls back to the current time.
			if (timeProperty.getValue() != null) {
				forecastDate.setTime(timeProperty.get());
			}
			ts = timeFormatter.format(forecastDate);
			if (AppSettings.getInstance().isMultiPoint()) {
				ts = ts + " " + timeFormatter.getZoneLabel();
			} else {
				// The hour-offset suffix appears only in single-point mode, where no zone label is
				// appended.
				ts = ts + tzDetail;
			}
			text = messages.getString("snapshot.forecast") + " " + ts;
			if (forecastLabel == null) {
				forecastLabel = new Label(text);
				forecastLabel.setFont((Font) forecastFont);
				forecastLabel.setTextFill((Paint) forecastFill);
			} else {
				forecastLabel.setText(text);
			}
			forecastLabel.setTranslateX(left + (double) forecastOffsetX);
			forecastLabel.setTranslateY(btm - (double) forecastOffsetY);
			pane.getChildren().add(forecastLabel);

			text = messages.getString("snapshot.copyright");
			if (copyrightLabel == null) {
				copyrightLabel = new Label(text);
				copyrightLabel.setFont((Font) copyrightFont);
				copyrightLabel.setTextFill((Paint) copyrightFill);
				copyrightLabel.setPrefWidth(500);
				copyrightLabel.setAlignment(Pos.CENTER_RIGHT);
			} else {
				copyrightLabel.setText(text);
			}
			copyrightLabel.setTranslateX(right - copyrightLabel.getPrefWidth() - (double) copyrightOffsetX);
			copyrightLabel.setTranslateY(btm - (double) copyrightOffsetY);
			pane.getChildren().add(copyrightLabel);
		}
	}

	public void setLogo(Image rawImage, int logoWidth, int logoHeight) {
		if (rawImage != null) {
			// An existing view keeps its first image and size; a new image takes effect only after
			// setLogo(null) has dropped the view.
			if (logoView == null) {
				logoView = new ImageView(rawImage);
				logoView.setFitWidth(logoWidth);
				logoView.setFitHeight(logoHeight);
			}
		} else {
			// Dropping the logo also detaches it from the pane at once, so a visible cartouche
			// loses it without another setActive call.
			if (logoView != null && pane != null) {
				pane.getChildren().remove(logoView);
			}
			logoView = null;
		}
	}

}
