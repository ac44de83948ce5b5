/*
 * Builds a tab that shows one voyage. It loads an FXML layout with this object as its controller,
 * then fills it with a settings pane, a read-only summary pane, a waypoint table and three
 * meteogram charts. Listeners on the voyage redraw the charts when its update count changes and
 * rebuild the tab header when its name or sequence changes. The public update methods push time
 * zone, speed unit and saved-state changes into the subcomponents. They rely on the constructor
 * having finished loading, because the panes and charts are created inside its try block.
 */
package de.lorveria.viewer.application.tabs;

import de.lorveria.viewer.application.MapLegendScales;
import de.lorveria.viewer.application.RouteVoyageController;
import de.lorveria.viewer.application.panes.VoyageSettingsPane;
import de.lorveria.viewer.application.panes.VoyageSummaryPane;
import de.lorveria.viewer.application.license.VoyageTableView;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.fx.components.chart.MeteogramChart;
import de.lorveria.viewer.fx.components.chart.TrackChartUpdater;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

/**
 * voyage tab, regards voyage tab, meteograms and voyage summary
 *
 */
public class VoyageTab extends Tab {

    @FXML
    private TableView<Waypoint> voyageTableView;
    @FXML
    private VBox boxWeather;
    @FXML
    private VBox boxWind;
    @FXML
    private VBox boxWaves;
    @FXML
    private Button saveButton;
    @FXML
    private Button restoreButton;
    @FXML
    private Tab tabTable;
    @FXML
    private TabPane tabPane;
    @FXML
    BorderPane voyageSettingsBorderPane;
    @FXML
    BorderPane voyageSummaryBorderPane;
    private Locale locale;
    /**
     * Used by all three meteogram factories, so it must be assigned before any of them is called.
     */
    private MapLegendScales presentation;
    private ResourceBundle bundle;
    private Voyage voyage;
    /**
     * Declared as MeteogramChart but holds a TrackChartUpdater, and each chart is passed to
     * Platform.runLater, so the chart type is also a Runnable.
     */
    private MeteogramChart weatherMeteogram;
    private MeteogramChart windMeteogram;
    private MeteogramChart wavesMeteogram;
    private RouteVoyageController routingController;
    private URL stylesheets;
    private Image helpIcon;
    private Image icon;
    private Stage stage;
    private SimpleDateFormat sdf;
    private DecimalFormat dfKts;
    private VoyageSettingsPane voyageSettingsPane;
    private VoyageSummaryPane voyageSummaryPane;
    private VoyageTableView voyageTable;

    /**
     * constructor
     *
     * @param messages resource bundle
     * @param sdf time format
     * @param stylesheets style sheets
     * @param icon application icon
     * @param helpIcon help icon
     * @param stage primary stage
     * @param voyage backing voyage
     * @param routingController controller
     * @param speedProfileList speed profile list
     * @param print print property
     * @param onButtonDetailsPushed table details button pushed
     */
    public VoyageTab(ResourceBundle messages, SimpleDateFormat sdf, URL stylesheets, Image icon, Image helpIcon, Stage stage, Voyage voyage, final RouteVoyageController routingController, ObservableList<SpeedProfile> speedProfileList, BooleanProperty print, EventHandler<ActionEvent> onButtonDetailsPushed) {
        //init members
        locale = messages.getLocale();
        bundle = messages;
        this.stylesheets = stylesheets;
        this.helpIcon = helpIcon;
        this.icon = icon;
        this.stage = stage;
        this.sdf = sdf;
        this.voyage = voyage;

        this.routingController = routingController;
        // setGraphic reads bundle and voyage, so both must be assigned before this listener can
        // fire or the first header is built.
        voyage.nameProperty().addListener(
                (ObservableValue<? extends String> ov, String oldValue, String newValue) -> {
                    setGraphic();
                });
        setGraphic();

        // Setting this object as controller binds the @FXML fields and the onSave, onRestore and
        // onClose handlers to this instance; the location is resolved relative to this class's
        // package.
        FXMLLoader loader = new FXMLLoader();
        loader.setResources(messages);
        loader.setController(this);
        loader.setLocation(getClass().getResource("VoyageTab.fxml"));
        try {
            //load fxml, and set backing java controller code
            BorderPane borderPane = (BorderPane) loader.load();
            setContent(borderPane);

            //voyage settings pane pushed, for manipulations of voyage object
            voyageSettingsPane = new VoyageSettingsPane(messages, sdf, stylesheets, stage, icon, helpIcon, speedProfileList, null, voyage, false);
            voyageSettingsBorderPane.setCenter(voyageSettingsPane.getPane());

            //voyage summary pane, only for viewing of values
            voyageSummaryPane = new VoyageSummaryPane(messages, stylesheets, new MapLegendScales(bundle, locale), sdf, stage, icon, helpIcon, voyage);
            voyageSummaryBorderPane.setCenter(voyageSummaryPane.getPane());

            //create voyage table from table view
            voyageTable = new VoyageTableView(stage, messages, stylesheets, new MapLegendScales(bundle, messages.getLocale()), sdf, icon, helpIcon, voyageTableView, voyage.getRoute().getList(), voyage.getRoute(), print);

            // Assigned here, after the panes and before the meteogram factories that read it.
            presentation = new MapLegendScales(messages, locale);
            // The cast assumes the locale's number instance is a DecimalFormat; the display
            // pattern comes from the bundle key others.kts.pattern.
            dfKts = (DecimalFormat) NumberFormat.getNumberInstance(messages.getLocale());
            dfKts.applyPattern(messages.getString("others.kts.pattern"));

            //get meteograms
            weatherMeteogram = getWeatherMeteogram();
            boxWeather.getChildren().add(weatherMeteogram.getChart());

            windMeteogram = getWindMeteogram();
            boxWind.getChildren().add(windMeteogram.getChart());

            wavesMeteogram = getWavesMeteogram();
            boxWaves.getChildren().add(wavesMeteogram.getChart());

            //meteograms change listener, on ETA-update
            voyage.updateCountProperty().addListener(
                    (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                        update();
                    });
            voyage.sequenceProperty().addListener(
                    (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                        setGraphic();
                    });

            //update meteograms and view
            update();
            updateDisabledProperties();

            //create details button, setup pushed action handler
            ImageView imageView = new ImageView(new Image(MainApplicationController.class.getResourceAsStream("/de/lorveria/viewer/resources/images/gui/Icons_reportb.png")));
            imageView.setFitHeight(24);
            imageView.setFitWidth(24);

            Button button = new Button();
            button.setOnAction(onButtonDetailsPushed);
            button.setGraphic(imageView);

            HBox hbox = new HBox();
            Label text = new Label(messages.getString("voyagetab.details.title"));
            hbox.getChildren().add(text);
            hbox.getChildren().add(new Label("  "));
            hbox.getChildren().add(button);
            hbox.setAlignment(Pos.CENTER_LEFT);
            // The header of the inner table tab is replaced by a title label, a spacer label and
            // the details button.
            tabTable.setGraphic(hbox);

            tabPane.getStyleClass().add("tab-higher");

        } catch (Exception ex) {
            LogDispatcher.getInstance().log("Error loading voyage tab: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * update timezone for voyage summary, time fields and meteograms
     */
    public void updateTimeZone() {
        // Refreshes every component that shows times: the summary data, the settings fields, the
        // table's time header and the tick labels of all three charts.
        voyageSummaryPane.updateVoyageSummaryData();
        voyageSettingsPane.updateTimeZone();
        voyageTable.updateTimeHeader();
        weatherMeteogram.refreshAxisTicks();
        windMeteogram.refreshAxisTicks();
        wavesMeteogram.refreshAxisTicks();
    }

    /**
     * update rows, on speed unit change
     */
    public void updateSpeedUnit() {
        // Only the table rows and the wind chart labels are refreshed, since these show speeds.
        voyageTable.refreshRows();
        windMeteogram.updateLabels();
    }

    /**
     * update disabled properties, on voyage saved flag etc.
     */
    public void updateDisabledPropertiesAndProfileSettings() {
        // Rebinds the buttons, reloads the profile settings and disabled state of the settings
        // pane, and rebuilds the header.
        updateDisabledProperties();
        voyageSettingsPane.updateSpeedProfileSettings(voyage);
        voyageSettingsPane.updateDisabledProperties(voyage);
        setGraphic();
    }

    /**
     * The restore and save buttons are disabled exactly while savedProperty is true. bind replaces
     * an earlier binding, so calling this again is harmless. In SP_DEMO, save is set to disabled
     * permanently instead of bound.
     */
    private void updateDisabledProperties() {
        restoreButton.disableProperty().bind(voyage.savedProperty());
        if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_DEMO) {
            saveButton.disableProperty().set(true);
        } else {
            saveButton.disableProperty().bind(voyage.savedProperty());
        }
    }

    /**
     * The header is a 20 by 5 colour swatch stacked under a transparent rectangle of the same
     * size, followed by a label. The swatch colour comes from the bundle key
     * voyage.color.<sequence>. For sequence 3 that is voyage.color.3. A missing key or an
     * unparsable colour throws, and the catch falls back to voyage.color.default.
     */
    private void setGraphic() {
        //setup tab graphics
        HBox box = new HBox();
        VBox voyageVbox = new VBox();
        Rectangle box1 = new Rectangle(0, 0, 20, 5);
        box1.setFill(Color.TRANSPARENT);
        Rectangle box2 = new Rectangle(0, 0, 20, 5);
        box2.setStroke(Color.web("#777777"));
        box2.setStrokeWidth(1.0d);
        try {
            box2.setFill(Color.web(bundle.getString("voyage.color." + voyage.sequenceProperty().intValue())));
        } catch (Exception exr) {
            box2.setFill(Color.web(bundle.getString("voyage.color.default")));
        }
        voyageVbox.getChildren().add(box1);
        voyageVbox.getChildren().add(box2);
        box.getChildren().add(voyageVbox);
        // SP_WW shows only the voyage name; every other product puts the localized tab title in
        // front of it.
        if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW) {
            box.getChildren().add(new Label("  " + voyage.getName() + "    "));
        } else {
            box.getChildren().add(new Label("  " + bundle.getString("voyagetab.title") + " " + voyage.getName() + "    "));
        }
        // Calls Tab's one-argument setGraphic, not this no-argument method.
        setGraphic(box);
    }

    /**
     * The first list gives the parameters the chart plots; the second is a subset of them, passed
     * to the updater as its axis list.
     */
    private TrackChartUpdater getWavesMeteogram() {
        //series
        List<Integer> list1 = new ArrayList<>();
        list1.add(GridLocation.PARAM_WAVE_HS_SSW);
        list1.add(GridLocation.PARAM_WAVE_DIR_SW);

        List<Integer> listAxis = new ArrayList<>();
        listAxis.add(GridLocation.PARAM_WAVE_HS_SSW);
        return new TrackChartUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/wavesMeteogram.css", presentation, list1, listAxis, voyage);
    }

    /**
     * Same scheme as the waves chart, with wind speed and gust in the axis list.
     */
    private TrackChartUpdater getWindMeteogram() {
        //series 
        List<Integer> list2 = new ArrayList<>();
        list2.add(GridLocation.PARAM_WIND_SPEED);
        list2.add(GridLocation.PARAM_WIND_GUST);
        list2.add(GridLocation.PARAM_WIND_DIRECTION);
        list2.add(101);

        List<Integer> listAxis = new ArrayList<>();
        listAxis.add(GridLocation.PARAM_WIND_SPEED);
        listAxis.add(GridLocation.PARAM_WIND_GUST);
        return new TrackChartUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/windMeteogram.css", presentation, list2, listAxis, voyage);
    }

    /**
     * Same scheme, with pressure and temperature in the axis list.
     */
    private MeteogramChart getWeatherMeteogram() {
        //series 
        List<Integer> list2 = new ArrayList<>();
        list2.add(GridLocation.PARAM_PRESSURE);
        list2.add(GridLocation.PARAM_TEMPERATURE);
        list2.add(GridLocation.PARAM_WEATHER_WW);
        list2.add(GridLocation.PARAM_NE);

        List<Integer> listAxis = new ArrayList<>();
        listAxis.add(GridLocation.PARAM_PRESSURE);
        listAxis.add(GridLocation.PARAM_TEMPERATURE);
        return new TrackChartUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/weatherMeteogram.css", presentation, list2, listAxis, voyage);
    }

    /**
     * Platform.runLater runs each chart on the FX application thread, so update-count changes
     * fired from any thread still redraw there, in the order weather, wind, waves.
     */
    private void update() {
        Platform.runLater(weatherMeteogram);
        Platform.runLater(windMeteogram);
        Platform.runLater(wavesMeteogram);
    }

    /**
     * voyage backing object, voyage data object
     *
     * @return voyage voyage
     */
    public Voyage getVoyage() {
        return voyage;
    }

    /**
     * save button pushed, routing controller signaled
     */
    @FXML
    private void onSave() {
        // Saving is delegated to the routing controller; the saved flag then drives the button
        // bindings set up in updateDisabledProperties.
        routingController.saveVoyage(voyage, stage, bundle, stylesheets, helpIcon);
    }

    /**
     * restore button pushed, routing controller reset signaled
     */
    @FXML
    private void onRestore() {
        // Restoring is delegated to the routing controller, which receives the voyage and the
        // bundle.
        routingController.restoreItem(voyage, bundle);
    }

    /**
     * close button pushed, close voyage
     */
    @FXML
    public void onClose() {
        // Closes like the tab pane's own close button, so a close request can still be vetoed
        // by consuming it. The pane is taken first: a handler may already have removed the tab.
        // This requires the tab to be in a TabPane.
        TabPane pane = getTabPane();
        Event request = new Event(this, this, Tab.TAB_CLOSE_REQUEST_EVENT);
        Event.fireEvent(this, request);
        // Because of the short-circuit, nothing more happens when the request was consumed or the
        // tab was already gone. The CLOSED event is fired only when an onClosed handler is set.
        if (!request.isConsumed() && pane.getTabs().remove(this) && getOnClosed() != null) {
            Event.fireEvent(this, new Event(Tab.CLOSED_EVENT));
        }
    }

    public void refresh() {
    }
}
