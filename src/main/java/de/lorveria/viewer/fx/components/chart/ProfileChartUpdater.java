/*
 * A meteogram chart that plots a voyage's calculated waypoints over time, adding four series of
 * its own (base speed, speed, weather and current) to the chart and to the inherited series list.
 * refreshAxisTicks lets the parent update the ticks and then queues run on the JavaFX application
 * thread. run copies the line colours of up to the first three chart series to the axis labels on
 * its first call only, then rebuilds the shared times list from the route. It then clears every
 * series and replots each CALCULATED waypoint, both through the parent's plotTimeStep and into the
 * four speed series. The parameter values come from a ValueLoader at the waypoint's coordinate,
 * with the listed parameters replaced by values stored in the waypoint.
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
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Path;

public class ProfileChartUpdater extends MeteogramChart {
    /**
     * Every element of the route list must be a FeaturedWaypoint, or the casts in refreshData and
     * run throw ClassCastException.
     */
    private Voyage route = null;

    /**
     * This is set after the first run, so later runs keep the label colours already taken.
     */
    private boolean initialized = false;

    /**
     * These four series hold parallel points: index n in each series belongs to the n-th
     * calculated waypoint.
     */
    private XYChart.Series<Long, Number> speedSeries;
    private XYChart.Series<Long, Number> baseSpeedSeries;
    private XYChart.Series<Long, Number> weatherSeries;
    private XYChart.Series<Long, Number> currentSeries;

    public ProfileChartUpdater(Locale pLocale, ResourceBundle pRessourceBundle, SimpleDateFormat pTimeFormater, String pCityName,
            WeatherFormatter pRequestFormatStringHelperDetail, List<Integer> pParameterIds, List<Integer> pParameters, Voyage pRoute) {

        super(pLocale, pRessourceBundle, pTimeFormater, pCityName, pRequestFormatStringHelperDetail, pParameterIds, pParameters, null);

        route = pRoute;

        formatter = pRequestFormatStringHelperDetail;

        // Zu guter letzt die benötigten Serien.
        baseSpeedSeries = new XYChart.Series<>();
        baseSpeedSeries.setName(pRessourceBundle.getString("chart.series.name.baseSpeed"));
        // run takes line colours from chart data indices 0 to 2, so the order in which series
        // reach the chart decides which line colour each axis label gets.
        series.add(baseSpeedSeries);
        chart.getData().add(baseSpeedSeries);

        speedSeries = new XYChart.Series<>();
        speedSeries.setName(pRessourceBundle.getString("chart.series.name.speed"));
        series.add(speedSeries);
        chart.getData().add(speedSeries);

        weatherSeries = new XYChart.Series<>();
        weatherSeries.setName(pRessourceBundle.getString("chart.series.name.weather"));
        series.add(weatherSeries);
        chart.getData().add(weatherSeries);

        currentSeries = new XYChart.Series<>();
        currentSeries.setName(pRessourceBundle.getString("chart.series.name.current"));
        series.add(currentSeries);
        chart.getData().add(currentSeries);

        // Y-Achse muss nicht bei Null beginnen.
        ((NumberAxis) chart.getYAxis()).setForceZeroInRange(false);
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
        // application thread, where reading node strokes and changing chart data are allowed.
        super.refreshAxisTicks();

        // Nach der Aktualisierung die Farben übernehmen.
        Platform.runLater(this);
    }

    @Override
    public void run() {
        if (!initialized) {
            // This reads the stroke that the chart's styling gave the first series line, so the
            // first label is drawn in the same colour as that line.
            Path symbolLabel = (Path) ((XYChart.Series) chart.getData().get(0)).getNode().lookup(".chart-series-line");
            tickPaint = symbolLabel.getStroke();
            firstLabel.setStroke(tickPaint);

            // The second and third label colours are taken only when that many parameter ids
            // exist. With one id, only firstLabel is coloured.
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
            // With fewer than two timestamps nothing below runs and the series keep their previous
            // points. Otherwise every series in the inherited list, including the four added here,
            // is emptied before replotting.
            for (int t = 0; t < series.size(); t++) {
                series.get(t).getData().clear();
            }

            // Alle berechneten Wegpunkte eintragen.
            int tIdx = 0;
            // tIdx counts only CALCULATED waypoints, so it is the point index within the series,
            // not the route index. For example, route types [other, CALCULATED, other, CALCULATED]
            // give indices 0 and 1.
            for (Waypoint tWP : route.getRoute().getList()) {
                FeaturedWaypoint tWPTrack = (FeaturedWaypoint) tWP;

                if (tWPTrack.getWpType() == Waypoint.WaypointType.CALCULATED) {
                    // Zeit ermitteln.
                    Long tTime = tWPTrack.getTimestamp();
                    // Werte an der Koordinate des Wegpunkts laden.
                    ValueLoader tVal = new ValueLoader(tWPTrack.getCoordinate());
                    // Each entry in parameters is used as a position in this value list. A
                    // position outside the list makes set throw IndexOutOfBoundsException.
                    ArrayList<Float> tValues = tVal.getValues();
                    // Die Werte ueberschreiben, die wir speziell im Wegpunkt "abspeichern"
                    // wollen.
                    for (Integer tIndex : parameters) {
                        tValues.set(tIndex, tWPTrack.getValue(tIndex.intValue()));
                    }

                    // Und los.
                    plotTimeStep(tTime, tVal, false, tIdx, null);
                    // The flag is true when the speed series has no point yet at tIdx. That speed
                    // series count stands for all four series, which grow together.
                    addWaypointPoints(tTime, tVal, tWPTrack, tIdx, tIdx >= speedSeries.getData().size());
                    tIdx++;
                }
            }
        }

    }

    /**
     * The four points share the waypoint's timestamp. The base speed point is the voyage's
     * constant base speed, and the weather and current points are values the waypoint derives from
     * that base speed.
     */
    private void addWaypointPoints(Long pTimestamp, ValueLoader pValues, FeaturedWaypoint pWaypoint, int pIndex, boolean pNew) {
        // Und nun auch noch unsere Punkte übernehmen.
        writePoints(new XYChart.Data<Long, Number>(pTimestamp, pWaypoint.getSpeed()),
                new XYChart.Data<Long, Number>(pTimestamp, Double.valueOf(route.getBaseSpeed())),
                new XYChart.Data<Long, Number>(pTimestamp, pWaypoint.getWxForCharts(route.getBaseSpeed())),
                new XYChart.Data<Long, Number>(pTimestamp, pWaypoint.getCxForCharts(route.getBaseSpeed())), pIndex, pNew);
    }

    private void writePoints(XYChart.Data<Long, Number> pPointSpeed, XYChart.Data<Long, Number> pPointBaseSpeed,
            XYChart.Data<Long, Number> pPointWeather, XYChart.Data<Long, Number> pPointCurrent, int pIndex, boolean pNew) {
        // When pNew is true, all four points are appended. Otherwise pIndex must already exist in
        // every one of the four series, or get throws IndexOutOfBoundsException.
        if (pNew) {
            speedSeries.getData().add(pPointSpeed);
            baseSpeedSeries.getData().add(pPointBaseSpeed);
            weatherSeries.getData().add(pPointWeather);
            currentSeries.getData().add(pPointCurrent);
        } else {
            // Wir wollen nun direkt die Datenpunkte selbst updaten.
            XYChart.Data<Long, Number> tPoint = speedSeries.getData().get(pIndex);
            tPoint.setXValue(pPointSpeed.getXValue());
            tPoint.setYValue(pPointSpeed.getYValue());

            tPoint = baseSpeedSeries.getData().get(pIndex);
            tPoint.setXValue(pPointBaseSpeed.getXValue());
            tPoint.setYValue(pPointBaseSpeed.getYValue());

            tPoint = weatherSeries.getData().get(pIndex);
            tPoint.setXValue(pPointWeather.getXValue());
            tPoint.setYValue(pPointWeather.getYValue());

            tPoint = currentSeries.getData().get(pIndex);
            tPoint.setXValue(pPointCurrent.getXValue());
            tPoint.setYValue(pPointCurrent.getYValue());
        }
    }
}
