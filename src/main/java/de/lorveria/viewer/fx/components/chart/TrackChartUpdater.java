/*
 * A meteogram chart that plots a voyage's calculated waypoints over time using only the parent's
 * parameter series, passing each waypoint's course to plotTimeStep. refreshAxisTicks lets the
 * parent refresh the ticks and then queues run on the JavaFX application thread. run copies the
 * line colours of up to the first three chart series to the axis labels once. It then rebuilds the
 * shared times list from the route, clears every series and replots each CALCULATED waypoint with
 * values loaded at its coordinate, replacing the listed parameters with values stored in the
 * waypoint.
 */
package de.lorveria.viewer.fx.components.chart;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Path;

public class TrackChartUpdater extends MeteogramChart {
    /**
     * Every element of the route list must be a FeaturedWaypoint, or the casts in refreshData and
     * run throw ClassCastException.
     */
    private Voyage route = null;
    /**
     * This is set after the first run, so the label colours are taken only once.
     */
    private boolean initialized = false;

    public TrackChartUpdater(Locale pLocale, ResourceBundle pRessourceBundle, SimpleDateFormat pTimeFormater, String pCityName,
            WeatherFormatter pRequestFormatStringHelperDetail, List<Integer> pParameterIds, List<Integer> pParameters, Voyage pRoute) {

        super(pLocale, pRessourceBundle, pTimeFormater, pCityName, pRequestFormatStringHelperDetail, pParameterIds, pParameters, null);

        route = pRoute;
    }

    @Override
    protected void refreshData() {
        // Alle Wegpunkte in die Zeitachse übernehmen.
        times = new ArrayList<Long>();
        // All waypoints are included here, not only the CALCULATED ones, so the time axis spans
        // the whole route.
        for (Waypoint tWP : route.getRoute().getList()) {
            FeaturedWaypoint tWPTrack = (FeaturedWaypoint) tWP;
            times.add(tWPTrack.getTimestamp());
        }
    }

    @Override
    public void refreshAxisTicks() {
        // The parent finishes the tick refresh first. run then executes later on the JavaFX
        // application thread.
        super.refreshAxisTicks();

        // Nach der Aktualisierung die Farben übernehmen.
        Platform.runLater(this);
    }

    @Override
    public void run() {
        if (!initialized) {
            // The first label takes the stroke of the first chart series line. The second and
            // third labels are coloured only when more parameter ids exist.
            Path symbolLabel = (Path) ((XYChart.Series) chart.getData().get(0)).getNode().lookup(".chart-series-line");
            tickPaint = symbolLabel.getStroke();
            firstLabel.setStroke(tickPaint);

            if (parameterIds.size() > 1) {
                symbolLabel = (Path) ((XYChart.Series) chart.getData().get(1)).getNode().lookup(".chart-series-line");
                labelPaint = symbolLabel.getStroke();
                secondLabel.setStroke(labelPaint);
            }

            if (parameterIds.size() > 2) {
                symbolLabel = (Path) ((XYChart.Series) chart.getData().get(2)).getNode().lookup(".chart-series-line");
                linePaint = symbolLabel.getStroke();
                thirdLabel.setStroke(linePaint);
            }
        }
        // This is set outside the if, so the colour block runs at most once per instance.
        initialized = true;

        // Wiederverwendung vorbereiten.
        recycleNodes();

        // Zeitachse aktualisieren.
        refreshData();

        // Zeitachse & Werte neu aufbauen.
        if (times.size() > 1) {
            // Aktualisieren.
            updateAxisBounds();

            // Und erneut aufbauen.
            selectedTime = 0L;
            // With fewer than two timestamps this block is skipped and the series keep their
            // previous points. Otherwise every inherited series is emptied before replotting.
            for (int t = 0; t < series.size(); t++) {
                series.get(t).getData().clear();
            }

            // Alle berechneten Wegpunkte eintragen.
            int tIdx = 0;
            // tIdx counts only CALCULATED waypoints, so it is the point index within the series
            // rather than the route index.
            for (Waypoint tWP : route.getRoute().getList()) {
                FeaturedWaypoint tWPTrack = (FeaturedWaypoint) tWP;

                if (tWPTrack.getWpType() == Waypoint.WaypointType.CALCULATED) {
                    // Zeit ermitteln.
                    Long tTime = tWPTrack.getTimestamp();
                    // Werte an der Koordinate des Wegpunkts laden.
                    ValueLoader tVal = new ValueLoader(tWPTrack.getCoordinate());
                    ArrayList<Float> tValues = tVal.getValues();
                    // Die Werte ueberschreiben, die wir speziell im Wegpunkt "abspeichern"
                    // wollen. Parameter 101 wird dabei ausgelassen.
                    for (Integer tIndex : parameters) {
                        if (tIndex.intValue() != 101) {
                            // A listed index outside the loaded value list makes set throw
                            // IndexOutOfBoundsException.
                            tValues.set(tIndex, tWPTrack.getValue(tIndex.intValue()));
                        }
                    }

                    // Und los.
                    plotTimeStep(tTime, tVal, false, tIdx, tWPTrack.getCourse());
                    // The index advances only for plotted waypoints, keeping the point indices
                    // gap-free.
                    tIdx++;
                }
            }
        }
    }
}
