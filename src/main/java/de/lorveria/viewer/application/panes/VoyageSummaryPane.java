package de.lorveria.viewer.application.panes;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Read-only summary of one voyage: departure, arrival, distance, duration, speeds and costs. The
 * values follow every recalculation of the voyage; dates use the time zone of the given format.
 */
public class VoyageSummaryPane {

    @FXML private Label departure;
    @FXML private Label arrival;
    @FXML private Label distance;
    @FXML private Label duration;
    @FXML private Label baseSpeed;
    @FXML private Label averageSpeed;
    @FXML private Label costs;

    private GridPane pane;
    private final ResourceBundle bundle;
    private final SimpleDateFormat dateFormat;
    private final Voyage voyage;
    private final DecimalFormat ktsFormat;
    private final DecimalFormat distanceFormat;
    private final DecimalFormat costsFormat;
    // Held here, because the voyage only keeps a weak reference to it.
    private final ChangeListener<Number> updateListener = (o, oldValue, newValue) -> {
        if (Platform.isFxApplicationThread()) {
            updateVoyageSummaryData();
        } else {
            Platform.runLater(this::updateVoyageSummaryData);
        }
    };

    /**
     * @param bundle the resource bundle
     * @param url the style sheet
     * @param formatter the weather formatter of the caller
     * @param dateFormat the date format, whose time zone is the displayed one
     * @param stage the owner stage, may be null
     * @param icon the dialog icon
     * @param helpIcon the help icon
     * @param voyage the voyage to summarise
     */
    public VoyageSummaryPane(ResourceBundle bundle, URL url, WeatherFormatter formatter, SimpleDateFormat dateFormat,
            Stage stage, Image icon, Image helpIcon, Voyage voyage) {
        this.bundle = bundle;
        this.dateFormat = dateFormat;
        this.voyage = voyage;
        ktsFormat = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
        ktsFormat.applyPattern(bundle.getString("others.kts.pattern"));
        distanceFormat = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
        distanceFormat.applyPattern(bundle.getString("others.sm.pattern"));
        costsFormat = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
        costsFormat.applyPattern(bundle.getString("others.costs.pattern"));

        final FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("VoyageSummaryPane.fxml"));
        try {
            pane = (GridPane) fxmlLoader.load();
            if (url != null) {
                pane.getStylesheets().add(url.toExternalForm());
            }
            updateVoyageSummaryData();
            voyage.updateCountProperty().addListener(new WeakChangeListener<>(updateListener));
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading voyage summary pane: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    public Node getPane() {
        return pane;
    }

    /**
     * Shows the voyage's current values again, e.g. after a change of the time zone.
     */
    public void updateVoyageSummaryData() {
        FeaturedWaypoint start = voyage.getStartWaypoint();
        Long startTime = (start != null && start.getTimestamp() != null) ? start.getTimestamp() : voyage.getDepartureTime();
        departure.setText(formatDate(startTime));
        arrival.setText(formatDate(voyage.getEndTimestamp()));
        Double total = voyage.getTotalDistance();
        distance.setText(total == null ? "---" : distanceFormat.format(total) + " " + bundle.getString("others.sm"));
        duration.setText(voyage.formatDuration(bundle));
        baseSpeed.setText(formatSpeed(voyage.getBaseSpeed()));
        averageSpeed.setText(formatSpeed(voyage.getNextAverageSpeed()));
        Double totalCosts = voyage.getTotalCosts();
        costs.setText(totalCosts == null ? "---" : costsFormat.format(totalCosts) + " " + bundle.getString("unit.costs"));
    }

    private String formatDate(Long time) {
        return time == null ? "---" : dateFormat.format(new Date(time));
    }

    private String formatSpeed(Double speed) {
        if (speed == null || speed.isNaN() || speed.isInfinite()) {
            return "---";
        }
        return ktsFormat.format(speed) + " " + bundle.getString("parameter.unit.knots");
    }
}
