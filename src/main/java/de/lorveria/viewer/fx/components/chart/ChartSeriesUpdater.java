/*
 * Plots weather values from a GribSource at one GeoPosition as chart series over all available
 * time steps. configure stores the source, position, filter flag and selected time, and nothing is
 * drawn until run executes. refreshAxisTicks and clearData both post their work to the JavaFX
 * application thread, so redraws and clears run in the order they were requested. run colours the
 * axis labels once from the series line strokes, clears the old series data, draws a marker line,
 * and then loads and plots one ValueLoader per sorted time step.
 */
package de.lorveria.viewer.fx.components.chart;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.ValueLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;

public class ChartSeriesUpdater extends MeteogramChart {
    /**
     * Set after the first run so that label strokes are copied from the series lines only once per
     * instance.
     */
    private boolean            styled;

    public ChartSeriesUpdater(final Locale locale,
                              final ResourceBundle bundle,
                              final SimpleDateFormat dateFormat,
                              final String parameterName,
                              final WeatherFormatter weatherFormatter,
                              final List<Integer> parameterIds,
                              final List<Integer> parameters,
                              final LongProperty iniTime) {
        super(locale, bundle, dateFormat, parameterName, weatherFormatter, parameterIds, parameters, iniTime);
    }

    /**
     * Only stores the inputs; they take effect on the next run, such as the one queued by
     * refreshAxisTicks.
     */
    public void configure(final GribSource dataProvider,
                          final GeoPosition model,
                          final boolean filterActive,
                          final Long selectedTime) {
        this.dataProvider = dataProvider;
        this.model = model;
        this.filterActive = filterActive;
        this.selectedTime = selectedTime;
    }

    /**
     * Collections.sort orders the list it was given in place, ascending, so time steps plot from
     * left to right. When no source is set, the previous times are kept unchanged.
     */
    @Override
    protected void refreshData() {
        if (dataProvider != null) {
            times = dataProvider.getDataSet().getTimes();
            Collections.sort(times);
        }
    }

    /**
     * Empties the chart when there is no data at the position. Posted like run(), so a redraw
     * queued before it cannot bring the old values back afterwards.
     */
    public void clearData() {
        // Posting the whole clear, and not only the node updates, keeps it in queue order with any
        // run already posted.
        Platform.runLater(() -> {
            dataProvider = null;
            times = null;
            recycleNodes();
            for (int i = 0; i < series.size(); i++) {
                series.get(i).getData().clear();
            }
        });
    }

    @Override
    public void refreshAxisTicks() {
        super.refreshAxisTicks();
        // run is queued rather than called directly because it changes scene graph nodes, which
        // must happen on the FX thread after the axis update.
        Platform.runLater(this);
    }

    @Override
    public void run() {
        // Takes each label's stroke from the matching series' .chart-series-line Path so the
        // labels share the series colours. This needs the chart to hold at least one series, plus
        // one more for each parameter id up to three.
        if (!styled) {
            tickPaint =
                ((Path) chart.getData().get(0).getNode().lookup(".chart-series-line"))
                    .getStroke();
            firstLabel.setStroke(tickPaint);
            if (parameterIds.size() > 1) {
                labelPaint =
                    ((Path) chart.getData().get(1).getNode()
                        .lookup(".chart-series-line")).getStroke();
                secondLabel.setStroke(labelPaint);
            }
            if (parameterIds.size() > 2) {
                linePaint =
                    ((Path) chart.getData().get(2).getNode()
                        .lookup(".chart-series-line")).getStroke();
                thirdLabel.setStroke(linePaint);
            }
        }
        styled = true;

        recycleNodes();

        refreshData();
        // At least two time steps are needed before anything is plotted. With one or none, the
        // series data stay as they were apart from recycleNodes.
        if (times != null && times.size() > 1) {
            final double xStart = updateAxisBounds();

            for (int i = 0; i < series.size(); i++) {
                series.get(i).getData().clear();
            }

            // Horizontal line at markerY from the plot's left offset to the start x returned by
            // updateAxisBounds. It is kept in markers as well as being added to the pane.
            final Line selected = new Line(plotOffsetX, this.markerY, xStart, this.markerY);
            markers.add(selected);
            chartPane.getChildren().add(selected);

            // Without a position, only the axis and the marker line are refreshed. xCnt counts
            // plotted steps and here always equals j.
            if (model != null) {
                int xCnt = 0;
                for (int j = 0; j < times.size(); j++) {
                    final Long time = times.get(j);
                    final ValueLoader loader = new ValueLoader(model);
                    loader.load(model, filterActive, dataProvider, time, parameters);

                    plotTimeStep(time, loader, true, xCnt, null);
                    xCnt++;
                }
            }
        }
    }
}
