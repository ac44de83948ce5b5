/*
 * Shows the meteograms of one voyage inside a titled pane whose title is a custom graphic made of
 * a colour swatch, the voyage name and a report button. The constructor loads the FXML content,
 * which holds three VBoxes, and puts a TrackChartUpdater chart into each one: weather, wind and
 * waves. Listeners on the voyage's name and sequence rebuild the title. Expanding the pane and
 * changes to the voyage's update count both go through update(), which queues the three updaters
 * on the JavaFX thread only while the pane is expanded and visible.
 */
package de.lorveria.viewer.application.panes;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.control.RoutePlanner;
import de.lorveria.viewer.fx.components.chart.TrackChartUpdater;
import de.lorveria.viewer.fx.model.Voyage;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A {@link TitledPane} which handles all meteograms for one voyage.
 */
public class TitledVoyageChart extends TitledPane {

    @FXML private VBox                          boxMeteogram1;
    @FXML private VBox                          boxMeteogram2;
    @FXML private VBox                          boxMeteogram3;
    
    private Voyage                                  voyage;
    private RoutePlanner                        routingController;
    private TrackChartUpdater meteogram1;
    private TrackChartUpdater meteogram2;
    private TrackChartUpdater meteogram3;
    private Locale                                  locale;
    private ReadOnlyDoubleProperty                  accordionWidth;
    private EventHandler<ActionEvent> voyageReportAction;
    private ImageView voyageReportImageView;

    /**
     * Constructor for the {@link TitledPane} which displays all meteograms for the voyage.
     * 
     * @param bundle the resource bundle
     * @param dateFormat the date format
     * @param url the URL of the stylesheet
     * @param formatter the formatter passed to the meteograms
     * @param m780Backgound an image that is not used by this pane
     * @param m500Backgound an image that is not used by this pane
     * @param voyage1 the voyage that is presented by this pane
     * @param routePlanner the route planning controller
     * @param accordionWidth the width the title graphic is bound to
     * @param voyageReportAction the action of the voyage report button
     */
    public TitledVoyageChart(ResourceBundle bundle, SimpleDateFormat dateFormat, URL url, WeatherFormatter formatter,
        Image m780Backgound, Image m500Backgound, Voyage voyage1, RoutePlanner routePlanner, ReadOnlyDoubleProperty accordionWidth, EventHandler<ActionEvent> voyageReportAction) {
        // All three meteograms receive this locale, taken from the bundle.
        locale =  bundle.getLocale();
        
        // remember the route planning controller
        this.routingController = routePlanner;
        this.voyage = voyage1;
        this.accordionWidth = accordionWidth;
        
        getStylesheets().add(url.toExternalForm());
        
        this.voyageReportAction = voyageReportAction;
        
        // A single ImageView is created once and reused on every title rebuild. Because a JavaFX
        // node has only one parent, each new report button takes the icon over from the previous
        // one.
        this.voyageReportImageView = new ImageView(new Image(MainApplicationController.class.getResourceAsStream("/de/lorveria/viewer/resources/images/gui/Icons_reportb.png")));
        this.voyageReportImageView.setFitHeight(24);
        this.voyageReportImageView.setFitWidth(24);
        
        // A renamed voyage gets a completely new title graphic, not just new text.
        voyage1.nameProperty().addListener((a,b,c) -> {
            setTitle(bundle, voyage1);
        });
        setUserData(voyage1);


        // The first title is built here, before the content is loaded. setTitle binds to
        // accordionWidth, so that field must already be assigned.
        setTitle(bundle, voyage1);
        
        // load the FXML definition and bind stuff to this instance
        try {
            final FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);
            // Using this object as the controller injects the boxMeteogram fields, and the three
            // add calls below depend on that.
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("TitledVoyageChart.fxml"));
            VBox voyageChartVBox = (VBox)fxmlLoader.load();
            
            
            setContent(voyageChartVBox);

            // meteogram #1 (0, 1, 17, 7)
            ArrayList<Integer> models = new ArrayList<>();
            // The first list gets four codes: pressure, temperature, weather and cloud cover. Only
            // pressure and temperature go into the list passed as active layers.
            models.add(GridLocation.PARAM_PRESSURE);
            models.add(GridLocation.PARAM_TEMPERATURE);
            models.add(GridLocation.PARAM_WEATHER_WW);
            models.add(GridLocation.PARAM_NE);
            ArrayList<Integer> activeLayers = new ArrayList<>();
            activeLayers.add(GridLocation.PARAM_PRESSURE);
            activeLayers.add(GridLocation.PARAM_TEMPERATURE);
            
            
            this.meteogram1 =  new TrackChartUpdater(locale, bundle, dateFormat, "/de/lorveria/viewer/application/weatherMeteogram.css", formatter, models, activeLayers, voyage1);
          
            boxMeteogram1.getChildren().add(meteogram1.getChart());

            // meteogram #2 (24, 2, 25, 101)
            ArrayList<Integer> models3 = new ArrayList<>();
            models3.add(GridLocation.PARAM_WIND_SPEED);
            models3.add(GridLocation.PARAM_WIND_GUST);
            models3.add(GridLocation.PARAM_WIND_DIRECTION);
            // The literal code 101 is added next to the GridLocation constants.
            models3.add(101);
            ArrayList<Integer> activeLayers3 = new ArrayList<>();
            activeLayers3.add(GridLocation.PARAM_WIND_SPEED);
            activeLayers3.add(GridLocation.PARAM_WIND_GUST);
            
            this.meteogram2 =  new TrackChartUpdater(locale, bundle, dateFormat, "/de/lorveria/viewer/application/windMeteogram.css", formatter, models3, activeLayers3, voyage1);

            boxMeteogram2.getChildren().add(meteogram2.getChart());
            
            
            // meteogram #3 ( 8, 9)
            ArrayList<Integer> models4 = new ArrayList<>();
            models4.add(GridLocation.PARAM_WAVE_HS_SSW);
            models4.add(GridLocation.PARAM_WAVE_DIR_SW);
            ArrayList<Integer> activeLayers4 = new ArrayList<>();
            activeLayers4.add(GridLocation.PARAM_WAVE_HS_SSW);
            
            this.meteogram3 =  new TrackChartUpdater(locale, bundle, dateFormat, "/de/lorveria/viewer/application/wavesMeteogram.css", formatter, models4, activeLayers4, voyage1);

            boxMeteogram3.getChildren().add(meteogram3.getChart());
            
        } catch (IOException e) {
            // Only an IOException is caught and logged as a warning. In that case the constructor
            // still completes, without content or meteograms.
            LogDispatcher.getInstance().log("Error loading voyage chart: " + e.getMessage(), LogDispatcher.LogLevel.WARNING);
        }

        // Expanding and collapsing happen without animation.
        setAnimated(false);
        
        // select the voyage and refresh the meteograms when the pane gets expanded
        expandedProperty().addListener((a,b,c) -> {
            // Only expanding selects and refreshes. Collapsing does not.
            if ((boolean)c) {
                // The voyage is selected in the route planner first. update() then passes its
                // isExpanded check, because the new value is already true.
                routingController.selectItem(voyage);
                update();
            }
        });
        
        // refresh the meteograms when the update count changes
        voyage1.updateCountProperty().addListener((a,b,c) -> {
           // While the pane is collapsed this does nothing, because update() checks isExpanded. A
           // collapsed pane therefore catches up the next time it is expanded.
           update();
        });
        
        // update title when sequence number changed
        voyage1.sequenceProperty().addListener((a,b,c) -> {
           setTitle(bundle, voyage1);
        });
    }

    /**
     * Each call replaces the whole graphic. On the left is a box with the swatch and title, in the
     * middle a growing spacer, and on the right the report button.
     */
    private void setTitle(ResourceBundle bundle, Voyage voyage1) {
        HBox box = new HBox();
        HBox box1 = new HBox();
        HBox box2 = new HBox();
        box.getChildren().add(box1);
        Region r = new Region();
        box.getChildren().add(r);
        
        // The voyage name fills placeholder {0} of the localized pattern.
        String title = MessageFormat.format(bundle.getString("weathermap.voyagePane.title"), voyage1.getName());
        
        VBox vbox = new VBox();
        // This invisible 20x5 rectangle sits above the equally sized swatch in the VBox and pushes
        // the swatch down.
        Rectangle transparent1 = new Rectangle(0, 0, 20, 5);
        transparent1.setFill(Color.TRANSPARENT);
        Rectangle voyageSegmentIcon = new Rectangle(0, 0, 20, 5);
        voyageSegmentIcon.setStroke(Color.web("#777777"));
        voyageSegmentIcon.setStrokeWidth(1);
        try {
            // The colour key is built from the sequence number, so sequence 3 reads
            // "voyage.color.3". A missing key or an unparsable colour throws, and the catch then
            // falls back to "voyage.color.default".
            voyageSegmentIcon.setFill(Color.web(bundle.getString("voyage.color." + voyage1.sequenceProperty().intValue())));
        } catch (Exception e) {
            voyageSegmentIcon.setFill(Color.web(bundle.getString("voyage.color.default")));
        }

        vbox.getChildren().add(transparent1);
        vbox.getChildren().add(voyageSegmentIcon);
        box1.getChildren().add(vbox);
        
        box1.getChildren().add(new Label(" " + title));
        box1.setAlignment(Pos.CENTER_LEFT);
        
        Button voyageReportButton = new Button();
        voyageReportButton.setOnAction(this.voyageReportAction);
        voyageReportButton.setGraphic(voyageReportImageView);
        
        box2.getChildren().add(voyageReportButton);
        box2.setAlignment(Pos.CENTER_RIGHT);
        box.getChildren().add(box2);
       
        
        // The spacer absorbs the extra width, which keeps the report button at the right edge.
        HBox.setHgrow(r, Priority.ALWAYS);
        // With an accordion width of 400, the title box prefers 350. Each rebuild binds its new
        // box again.
        box.prefWidthProperty().bind(accordionWidth.subtract(50));
        setGraphic(box);
        // Clearing the text leaves the graphic as the only title content.
        setText(null);
    }    
    
    /**
     * Refreshes all meteograms if the pane is expanded and visible.
     */
    public void update() {
        
        // Each updater is handed to Platform.runLater, so the charts refresh later on the JavaFX
        // thread, one after another in queue order.
        if (isExpanded() && isVisible()) {
            Platform.runLater(meteogram1);
            Platform.runLater(meteogram2);
            Platform.runLater(meteogram3);
        }
        
    }
    
    /**
     * Refreshes the axis ticks of all three charts directly on the calling thread rather than
     * through runLater.
     */
    public void updateTimeZone() {
        this.meteogram1.refreshAxisTicks();
        this.meteogram2.refreshAxisTicks();
        this.meteogram3.refreshAxisTicks();
    }
    
    public void updateUnits() {
        // Only the wind meteogram has its labels updated here.
        this.meteogram2.updateLabels();

    }
}
