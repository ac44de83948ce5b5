/*
 * Models one voyage over a base route. It turns the base route's waypoints into a timed sequence
 * of calculated waypoints, attaches weather values to each, and derives speeds, weather warnings,
 * ECA shares and fuel costs from them. recalculate drives the work: it walks the base route leg by
 * leg and inserts intermediate points on a fixed time grid. For each point it calls
 * calculateSpeed, loadWeatherData and updateWarning, then in multi-point mode it runs
 * calculateLegInfo and recalculateCosts. Setters change inputs and notify the registered
 * ChangeListeners, which also clears the saved flag; derived values change only when recalculate
 * or refresh runs. Inputs go to JSON through toJsonObject and come back through the JSON
 * constructor, which also backs the undo snapshot.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.data.EcaAreas;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.ValueFunction;
import de.lorveria.viewer.common.model.ValueInterpolator;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.fx.messages.Message2;
import de.lorveria.viewer.fx.messages.MessageList;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Voyage implements ObservableValue, ChangeListener {

    /**
     * Base route the voyage is planned on; each constructor stores a Route built from JSON here,
     * and recalculate reads its waypoints as input.
     */
    private ObjectProperty<Route> routeProperty      = new SimpleObjectProperty<>();
    /**
     * Six summary rows, created on the first recalculate with that call's bundle and refreshed at
     * the end of every later successful run.
     */
    private ObservableList<SummaryCell> rows         = FXCollections.observableArrayList();
    /**
     * Departure in epoch milliseconds. The route constructor leaves it null, and toJsonObject and
     * recalculate unbox it, so setDepartureTime must run before them.
     */
    private Long departureTime;
    private double baseSpeed;
    /**
     * Wind speed and wave height limits for the weather warnings, compared in loadWeatherData
     * against each point's raw values.
     */
    private SimpleDoubleProperty windLimitProperty   = new SimpleDoubleProperty();
    private SimpleDoubleProperty waveLimitProperty   = new SimpleDoubleProperty();
    private Double draft;
    private Double bunkerPrice;
    private Double bunkerPriceLow;
    private Double hireCosts;
    /**
     * Calculated voyage: timed waypoints built by recalculate, cleared and rebuilt on each run and
     * empty until the first one. Every entry is a FeaturedWaypoint, which the getters cast to.
     */
    private Route voyageRoute;
    /**
     * Model used by calculateSpeed. In multi-point mode it is rebuilt from the wind/wave profile;
     * otherwise recalculate rebuilds it from the application speed profile on every run.
     */
    private ValueFunction speedModel;
    private ConsumptionProfile consumptionProfile;
    private WindWaveSpeedProfile windWaveProfile;
    private GeodesyCalculator geodesy = new GeodesyCalculator();
    /**
     * Grid step of the calculated waypoints in hours; recalculate converts it to milliseconds, so
     * 0.5 gives a point every 30 minutes. Its setter notifies no listener.
     */
    private double calculationInterval;

    private IntegerProperty sequence     = new SimpleIntegerProperty(0);
    private IntegerProperty updateCount  = new SimpleIntegerProperty(0);
    private SimpleStringProperty voyageName = new SimpleStringProperty();
    private boolean consumptionProfileEdited;
    private boolean speedProfileEdited;
    private boolean activeSpeedProfile;
    /**
     * Backing file of the voyage; in multi-point mode a listener renames the voyage after it.
     */
    private SimpleObjectProperty file = new SimpleObjectProperty();
    /**
     * True right after a snapshot is taken or restored, and cleared by every listener
     * notification.
     */
    private SimpleBooleanProperty saved = new SimpleBooleanProperty(false);
    private ArrayList <ChangeListener> listeners = new ArrayList<>();

    /**
     * Undo copy made by re-reading this voyage's own JSON; restoreSnapshot copies its fields back.
     */
    private Voyage snapshot = null;

    /**
     * Fuel totals from recalculateCosts. They are null when there is no consumption profile, when
     * the base speed exceeds the profile's maximum, or when the profile has no value for the base
     * speed.
     */
    private Double totalCost;
    private Double mgoCost;
    private Double ecaCost;
    private Double openSeaCost;
    /**
     * Set by recalculateCosts to the idx value (base-route position plus one) of the last usable
     * HFO and MGO report, and 1 when none applies.
     */
    private int mgoIndex = 0;
    private int hfoIndex = 0;

    /**
     * Hire for the voyage duration plus both bunker costs; null unless the fuel total and both
     * bunker costs are set.
     */
    private Double totalCosts;

    /**
     * Milliseconds spent in ECA areas, summed from each leg's duration times its ECA ratio.
     */
    private Long ecaDuration;
    private Double mgoBunkerCost;
    private Double hfoBunkerCost;

    /**
     * Open wind and wave warning runs while recalculate walks the voyage: the first and latest
     * waypoints of the current run of consecutive checked points that exceed a limit.
     */
    private SimpleObjectProperty<FeaturedWaypoint> windWarningStart = new SimpleObjectProperty<>();
    private SimpleObjectProperty<FeaturedWaypoint> waveWarningStart = new SimpleObjectProperty<>();
    private SimpleObjectProperty<FeaturedWaypoint> windWarningEnd = new SimpleObjectProperty<>();
    private SimpleObjectProperty<FeaturedWaypoint> waveWarningEnd = new SimpleObjectProperty<>();
    /**
     * Errors and warnings from the last recalculate, which clears them at its start.
     */
    private MessageList messages = new MessageList();
    /**
     * Set by recalculate for the warning and cost messages. The knots format and unit come from
     * the first bundle passed in and are kept after that.
     */
    private DecimalFormat knotsFormat;
    private String knotsUnit;
    private SimpleDateFormat dateFormat;

    /**
     * Creates a new voyage from the base route.
     * @param route base route.
     */
    public Voyage(Route route) {
        // The base route is a new Route built from the given route's JSON, and the calculated
        // route starts empty under the same name.
        routeProperty.set(new Route(route.asJSONObject()));
        voyageRoute = new Route(route.getName());
        voyageName.set(route.getName());
        // Keeps the base route's name equal to the voyage name whenever the name changes.
        voyageName.addListener(new RouteNameListener());
        snapshot = null;
        saved.set(false);
        if (AppSettings.getInstance().isMultiPoint()) {
            file.addListener(createFileNameListener());
        }
    }

    /**
     * Reads a voyage written by toJsonObject and, unless it is itself a snapshot, records the
     * loaded state as the undo snapshot.
     */
    public Voyage(JsonObject json) {
        this(json, false);
    }

    public Voyage(JsonObject json,boolean isSnapshot) {
        // baseRoute, departureTime, baseSpeed and calculationInterval are read without a null
        // check, so they must be present; every other key is optional and falls back to null or
        // false.
        Route route = new Route((JsonObject)json.getValue("baseRoute"));
        routeProperty.set(route);
        voyageName.set(route.getName());
        voyageName.addListener(new RouteNameListener());

        // The file listener is attached before the file is set, so in multi-point mode a saved
        // .json path renames the voyage and, through RouteNameListener, its base route.
        if (AppSettings.getInstance().isMultiPoint()) {
            file.addListener(createFileNameListener());
        }
        if (json.getValue("file") != null) {
            File file = new File((String)json.getValue("file"));
            this.file.set(file);
        }
        departureTime = ((Double)json.getValue("departureTime")).longValue();
        baseSpeed = ((Double)json.getValue("baseSpeed")).doubleValue();
        Object o = json.getValue("draft");
        setDraft((o != null)?(Double)o:null);
        o = json.getValue("windLimit");
        setWindLimit(((o != null)?(Double)o:null));
        o = json.getValue("waveLimit");
        setWaveLimit(((o != null)?(Double)o:null));
        o = json.getValue("consumption");
        setConsumptionProfile((o != null)?new ConsumptionProfile((JsonObject)o):null);
        o = json.getValue("windAndWaveProfile");
        // Going through the setter also rebuilds the speed model from the loaded wind/wave
        // profile.
        setWindWaveProfile((o != null)?new WindWaveSpeedProfile((JsonObject)o):null);
        o = json.getValue("bunkerPrice");
        setBunkerPrice((o != null)?(Double)o:null);
        o = json.getValue("bunkerPriceLow");
        setBunkerPriceLow((o != null)?(Double)o:null);
        o = json.getValue("hireCosts");
        setHireCosts((o != null)?(Double)o:null);
        calculationInterval = (Double)json.getValue("calculationInterval");

        o = json.getValue("consumptionProfileEdited");
        setConsumptionProfileEdited((o != null) ? ((Boolean) o).booleanValue() : false);

        o = json.getValue("speedProfileEdited");
        setSpeedProfileEdited((o != null) ? ((Boolean) o).booleanValue() : false);

        o = json.getValue("activeSpeedProfile");
        setActiveSpeedProfile((o != null) ? ((Boolean) o).booleanValue() : false);

        voyageRoute = new Route(route.getName());

        // The snapshot is built with isSnapshot true so that it builds no snapshot of its own,
        // which would recurse without end.
        if (!isSnapshot) {
            // Snapshot for undo
            snapshot = new Voyage(toJsonObject(), true);
            // The setters above each cleared saved through notifyListeners, so the flag is set
            // again after them.
            saved.set(true);
        }

    }

    public MessageList getMessageList() {
        return messages;
    }

    private ChangeListener createFileNameListener() {
        // Strips the five-character .json ending, so north.json becomes north; a null file or any
        // other ending leaves the name unchanged.
        return (o, oldValue, newValue) -> {
            if (newValue != null) {
                String fn = ((File) newValue).getName();
                if (fn.endsWith(".json")) {
                    voyageName.set(fn.substring(0, fn.length() - 5));

                }
            }
        };
    }

    public JsonObject toJsonObject() {
        // Writes only the inputs, never the calculated voyage. Optional values are omitted when
        // null and the three edit flags only when true, which the JSON constructor reads back as
        // null and false. A DoubleProperty's getValue never yields null, so both limits are always
        // written, as 0 when unset.
        JsonObject result = new JsonObject();
        if (file.get() != null) {
            result.putValue("file", ((File)file.get()).getPath());
        }
        result.putValue("baseRoute", routeProperty.get().asJSONObject());
        result.putValue("departureTime", new Double(departureTime.doubleValue()));
        result.putValue("baseSpeed", new Double(baseSpeed));
        if (draft != null) {
            result.putValue("draft", draft);
        }

        if (windLimitProperty.getValue() != null) {
            result.putValue("windLimit", windLimitProperty.getValue());
        }
        if (waveLimitProperty.getValue() != null) {
            result.putValue("waveLimit", waveLimitProperty.getValue());
        }
        if (consumptionProfileEdited) {
            result.putValue("consumptionProfileEdited", new Boolean(consumptionProfileEdited));
        }
        if (speedProfileEdited) {
            result.putValue("speedProfileEdited", new Boolean(speedProfileEdited));
        }
        if (activeSpeedProfile) {
            result.putValue("activeSpeedProfile", new Boolean(activeSpeedProfile));
        }
        if (consumptionProfile != null) {
            result.putValue("consumption", consumptionProfile.asJSONObject());
        }
        if (windWaveProfile != null) {
            result.putValue("windAndWaveProfile", windWaveProfile.asJSONObject());
        }
        if (bunkerPrice != null) {
            result.putValue("bunkerPrice", bunkerPrice);
        }
        if (bunkerPriceLow != null) {
            result.putValue("bunkerPriceLow", bunkerPriceLow);
        }
        if (hireCosts != null) {
            result.putValue("hireCosts", hireCosts);
        }
        result.putValue("calculationInterval", new Double(calculationInterval));
        return result;
    }


    public IntegerProperty sequenceProperty() {
        return sequence;
    }

    public Route getBaseRoute() {
        return routeProperty.get();
    }

    public Route getRoute() {
        return voyageRoute;
    }

    public ObservableList<SummaryCell> getRows() {
        return rows;
    }

    public Double getTotalDistance() {
        // Measures along the calculated voyage rather than the base route; null before the first
        // recalculate or when it produced no points.
        if (voyageRoute != null && voyageRoute.getList().size() > 0) {
            // Get distance from route with reported waypoints but from the voyage itself
            WaypointRoute route = new WaypointRoute(voyageRoute.getList());
            return route.distanceFromStart(voyageRoute.getList().get(voyageRoute.getList().size() - 1));
        }
        return null;
    }

    public Double getDistanceTo(int index) {
        // index counts into the calculated voyage list and must lie within its size.
        if (voyageRoute != null && voyageRoute.getList().size() > 0) {
            // Get distance from route with reported waypoints but from the voyage itself
            WaypointRoute route = new WaypointRoute(voyageRoute.getList());
            return route.distanceFromStart(voyageRoute.getList().get(index));
        }
        return null;
    }

    /**
     * Get timestamp of the last waypoint in the voyage.
     */
    public Long getEndTimestamp() {
        if (voyageRoute != null && voyageRoute.getList().size() > 0) {
            return ((FeaturedWaypoint) voyageRoute.getList().get(voyageRoute.getList().size() - 1)).getTimestamp();
        }
        return null;
    }

    public Long getDepartureTime() {
        return departureTime;
    }

    public FeaturedWaypoint interpolateWaypoint(long timestamp) {
        FeaturedWaypoint wp = null;
        // Returns null unless the voyage has at least two points and the timestamp lies between
        // the first and last of them.
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            FeaturedWaypoint wpStart = (FeaturedWaypoint)voyageRoute.getList().get(0);
            FeaturedWaypoint wpEnd = (FeaturedWaypoint)voyageRoute.getList().get(voyageRoute.getList().size() - 1);
            if (timestamp < wpStart.getTimestamp() || timestamp > wpEnd.getTimestamp()) {
                return wp; // Timestamp out of range
            }
            FeaturedWaypoint wpFrom = wpStart;
            // Stops at the first voyage point at or after the timestamp and places the result
            // between it and the point before. At the first point the elapsed time is 0, so the
            // start coordinate is used.
            for (int i=0; i<voyageRoute.getList().size(); i++) {
                FeaturedWaypoint wpTo = (FeaturedWaypoint)voyageRoute.getList().get(i);
                if (timestamp <= wpTo.getTimestamp()) {
                    try {
                        GeoPosition position = wpFrom.getCoordinate();
                        // Without a speed at wpFrom the point stays on wpFrom; with a speed there
                        // but none at wpTo it is put on wpTo.
                        if (wpFrom.getSpeed() != null) {
                            if (wpTo.getSpeed() == null) {
                                position = wpTo.getCoordinate();
                            } else {
                                // Distance run since wpFrom at wpFrom's speed: at 12 per hour, 30
                                // minutes after wpFrom gives 6, placed along the leg toward wpTo.
                                double distance = wpFrom.getSpeed() * (timestamp - wpFrom.getTimestamp()) / 3600000.0;
                                position = geodesy.pointAtDistance(wpFrom.getCoordinate(), wpTo.getCoordinate(), distance, wpFrom.getLegType());
                            }
                        }
                        wp = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, null, position, wpFrom.getLegType(), Long.valueOf(timestamp));
                        // Voyage courses are stored in degrees; the returned point carries
                        // radians.
                        wp.setCourse(wpFrom.getCourse() * (Math.PI / 180));

                        break;
                    } catch (Exception ex) {
                        // A failure on one leg is printed, and the search moves on to the next
                        // point.
                        System.out.println(ex.getMessage());
                    }
                }
                wpFrom = wpTo;
            }
        }
        return wp;
    }

    public void refresh(ResourceBundle bundle, SimpleDateFormat dateFormat) {
        // Unlike recalculate alone, this also tells listeners of the change, which clears the
        // saved flag.
        recalculate(bundle, dateFormat);
        notifyListeners(this);
    }

    /**
     *  Calculate speeds and position for each interpolated waypoint on the route.
     */
    public void recalculate(ResourceBundle bundle, SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
        if (knotsFormat == null) {
            knotsFormat = ((DecimalFormat)NumberFormat.getNumberInstance(bundle.getLocale()));
            knotsFormat.applyPattern(bundle.getString("others.kts.pattern"));
            knotsUnit = bundle.getString("parameter.unit.knots");
        }
        // The calculated voyage and the messages are rebuilt from scratch on every run.
        voyageRoute.getList().clear();

        messages.getMessages().clear();

        if (rows.size() == 0) {
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.DISTANCE, this));
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.TIME, this));
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.SPEED, this));
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.HFO, this));
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.LSFO, this));
            rows.add(new SummaryCell(bundle, SummaryCell.Mode.COSTS, this));
        }
        // Warnings still open from the previous run are dropped without a message.
        windWarningStart.set(null);
        waveWarningStart.set(null);
        windWarningEnd.set(null);
        waveWarningEnd.set(null);
        GeoPosition position = null;
        GeoConstants.RouteType legType = GeoConstants.RouteType.GC;
        double speedFrom=baseSpeed;
        double elapsedHours = 0.0d;
        double courseToNext = 0;
        // Outside multi-point mode the speed model is rebuilt from the application speed profile
        // on every run; if that fails, the model is null and an error is logged.
        if (!AppSettings.getInstance().isMultiPoint()) {
            try {
                JsonObject settings = new JsonObject(AppSettings.getInstance().getSpeedProfileJson());
                ConsumptionModel model = new ConsumptionModel(new WindWaveSpeedProfile(settings));
                speedModel = new ValueInterpolator(model);
            } catch (Exception ex) {
                speedModel = null;
                LogDispatcher.getInstance().log("Calculating voyage, could not set speed profile", LogDispatcher.LogLevel.ERROR);
            }
        }
        // Grid parameters requested for every calculated point; fillWeather marks missing but
        // registered ones for retry.
        int[] requestIndices = new int[]{GridLocation.PARAM_WIND_GUST, GridLocation.PARAM_WIND_U,
                GridLocation.PARAM_WIND_V, GridLocation.PARAM_PRESSURE, GridLocation.PARAM_GEOPOTENTIAL_500,
                GridLocation.PARAM_TEMPERATURE, GridLocation.PARAM_VISIBILITY, GridLocation.PARAM_CURRENT_U,
                GridLocation.PARAM_CURRENT_V, GridLocation.PARAM_RAIN_RRR, GridLocation.PARAM_NE,
                GridLocation.PARAM_WAVE_HS_SSW, GridLocation.PARAM_WAVE_DIR_SW,
                GridLocation.PARAM_WAVE_HS_SEA, GridLocation.PARAM_WAVE_MEAN_PERIOD,
                GridLocation.PARAM_WAVE_DIR_SEA, GridLocation.PARAM_WAVE_HS_W,
                GridLocation.PARAM_WAVE_PERIOD_W, GridLocation.PARAM_WAVE_MEAN_DIR,
                GridLocation.PARAM_WAVE_PERIOD_SEA, GridLocation.PARAM_WEATHER_WW,
                GridLocation.PARAM_SEA_SURFACE_TEMP, GridLocation.PARAM_SEA_ICE_COVER};

        try {
            Route r = routeProperty.get();
            FeaturedWaypoint wpFrom = null;
            long timeFrom = 0;
            // Grid step in milliseconds: 1.0 hours gives 3,600,000.
            long timeStep = (long)(calculationInterval * 1000 * 60 * 60);

            double legDistanceUp = 0.0d;
            double hfoDistanceUp = 0.0d;
            double mgoDistanceUp = 0.0d;
            // Distance run from the start, stored on each point as its distanceToMe.
            double distanceUp = 0.0d;

            // idle is set on arrival at a waypoint with idle time. The next pass then stays on
            // that waypoint for the idle hours and adds a departure copy instead of advancing i.
            boolean idle = false;
            Double idleTime = 0.0d;

            int i = 0;
            while (i < r.getList().size()) {
                Waypoint wpTemp = null;
                Waypoint wpTo;
                double step;
                double time;
                double distance;
                // First pass: the first base waypoint becomes the first voyage point at departure
                // time, or at its own timestamp if it is reported. i is not advanced, so the next
                // pass takes the leg that starts there.
                if (position == null) {
                    // Setting first position
                    wpTo = r.getList().get(i);
                    position = wpTo.coordinate;
                    legType = wpTo.getLegType();
                    elapsedHours=0.0d;
                    timeFrom = departureTime;
                    if (wpTo.getWpType() == Waypoint.WaypointType.REPORTED) {
                        timeFrom = ((FeaturedWaypoint)wpTo).getTimestamp();
                    }
                    if (i + 1 < r.getList().size()) {
                        Waypoint next = r.getList().get(i + 1);
                        courseToNext = (geodesy.bearing(position, next.getCoordinate(), legType)) * (180 / Math.PI);
                    }
                    wpFrom = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, wpTo, timeFrom);
                    wpFrom.setCourse(courseToNext);
                    speedFrom = calculateSpeed(wpFrom, wpFrom);
                    // Time to the next whole multiple of the grid step since the epoch. With a
                    // one-hour grid and a 10:20 UTC start it is 40 minutes, so intermediate points
                    // fall on full hours.
                    step = timeStep - (timeFrom % timeStep);
                    time = 0.0d;
                    distance = 0.0d;
                } else {
                    // Without a pending idle stay the walk ends at the last base waypoint; a last
                    // waypoint with idle time still gets its departure point.
                    if ((idle == false) && (i == r.getList().size() - 1)) {
                        break;
                    }
                    // Calc elapsed time between wpFrom and wpTo
                    if (!idle) {
                        i++;
                        wpTo = r.getList().get(i);
                        // A reported waypoint fixes the leg time so its timestamp is met.
                        // Otherwise the time is distance over the current speed, and a speed of 0
                        // gives zero time and an error log.
                        if (wpTo.getWpType() == Waypoint.WaypointType.REPORTED) {
                            time = ((FeaturedWaypoint) wpTo).getTimestamp() - (timeFrom + elapsedHours * 1000 * 60 * 60);
                        } else if (speedFrom != 0) {
                            time = 3600000 * (geodesy.distance(wpFrom.getCoordinate(), wpTo.getCoordinate(), wpFrom.getLegType()) / speedFrom);
                        } else {
                            LogDispatcher.getInstance().log("Calulating voyage with speed == 0 without reported point.", LogDispatcher.LogLevel.ERROR);
                            time = 0;
                        }
                    } else {
                        // Departure after the idle time at the same waypoint
                        wpTo = new Waypoint(r.getList().get(i).asJSONObject());
                        wpTo.setIdleTime(0.0d);
                        wpTo.setName(wpTo.getName() + " " + bundle.getString("voyage.wp.departure"));
                        speedFrom = 0;
                        time = wpFrom.getIdleTime() * 60 * 60 * 1000;
                        wpFrom.setIdleTime(null);
                    }
                    distance = geodesy.distance(wpFrom.getCoordinate(), wpTo.getCoordinate(), wpFrom.getLegType());
                    // Current time is the start plus the elapsed hours, rounded to whole seconds,
                    // and step again runs to the next grid instant.
                    step = timeStep - (long)(Math.round(timeFrom / 1000.0 + elapsedHours * 60 * 60) * 1000.0) % timeStep;
                }
                // Each grid instant passed before reaching wpTo adds an intermediate point, after
                // which the speed is recalculated and the remaining time re-derived. On a one-hour
                // grid, 25 to go at 10 per hour with a first step of 0.5 h gives points after 5
                // and 15 run. Then 1.0 h is left, which is not more than the step, so the loop
                // exits and wpTo is reached after 2.5 h.
                while (time > step) {
                    // New intermediate Waypoint moved forward by the before calculated step
                    double forwardDistance = speedFrom * (step / 3600000);
                    distance = distance - forwardDistance;
                    distanceUp += forwardDistance;
                    // During an idle stay the speed is 0, so the position stays put.
                    if (forwardDistance != 0) {
                        position = geodesy.pointAtDistance(position, wpTo.getCoordinate(), forwardDistance, legType);
                    }

                    elapsedHours += step / 3600000;
                    // timestamp of new intermediate waypoint
                    long temp = (long)(Math.round(timeFrom / 1000.0 + elapsedHours * 60 * 60) * 1000.0);
                    if (!idle) {
                        courseToNext = (geodesy.bearing(position, wpTo.getCoordinate(), legType)) * (180 / Math.PI);
                    }

                    // Waypoint with course to next point
                    FeaturedWaypoint midpoint = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, null, position, legType, Long.valueOf(temp));
                    midpoint.setCourse(courseToNext);
                    midpoint.setDistanceToMe(distanceUp);
                    midpoint.setIdleTime(idleTime);
                    voyageRoute.getList().add(midpoint);

                    loadWeatherData(bundle, midpoint, requestIndices);

                    // The midpoint's speed uses wpFrom for the next-report average but the
                    // midpoint's own position, time and course for the model.
                    if (idle) {
                        speedFrom = 0;
                    } else {
                        speedFrom = calculateSpeed(wpFrom, midpoint);
                    }
                    // At speed 0 the remaining time only counts down; otherwise it is re-derived
                    // from the distance left, so a speed change shortens or lengthens the rest of
                    // the leg.
                    if (speedFrom == 0) {
                        time = time - step;
                    } else {
                        time = 3600000 * distance / speedFrom;
                    }
                    step = timeStep;
                }
                // wpTo is reached with the leftover time, so its voyage point is stamped at the
                // start plus all elapsed hours.
                position = wpTo.getCoordinate();
                elapsedHours += time / 3600000;
                distanceUp += speedFrom * (time / 3600000);

                legType = wpTo.getLegType();
                long temp3 = (long)(Math.round(timeFrom / 1000.0 + elapsedHours * 60 * 60) * 1000.0);
                if (i + 1 < r.getList().size()) {
                    Waypoint next = r.getList().get(i + 1);
                    // A waypoint's course points to the next base waypoint; the last one keeps the
                    // course of the leg before it.
                    courseToNext = (geodesy.bearing(wpTo.getCoordinate(), next.getCoordinate(), legType)) * (180 / Math.PI);
                }

                // Set the course for the waypoint
                wpFrom = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, wpTo, temp3);
                wpFrom.setCourse(courseToNext);
                wpFrom.setDistanceToMe(distanceUp);
                // idx is the base-route position plus one, which recalculateCosts matches against
                // reports; the arrival and departure points of an idle stay share it.
                wpFrom.setIdx(i+1);
                // An idle time above 0 marks this point as the arrival and makes the next pass
                // produce the stay and its departure point.
                if ((wpFrom.getIdleTime() != null) && (wpFrom.getIdleTime().doubleValue() > 0.0d)) {
                    idleTime = wpFrom.getIdleTime();
                    idle = true;
                    wpFrom.setName(wpFrom.getName() + " "+bundle.getString("voyage.wp.arrival"));
                } else {
                    idleTime = 0.0d;
                    idle = false;
                }
                voyageRoute.getList().add(wpFrom);

                loadWeatherData(bundle, wpFrom, requestIndices);
                speedFrom = calculateSpeed(wpFrom, wpFrom);
            }

            // Closes any warning still open at the end of the voyage so that it is reported.
            updateWarning(false, null, windWarningStart, windWarningEnd, "Wind speed exceeds wind speed limit of "+knotsFormat.format(windLimitProperty.getValue())+" "+knotsUnit);
            updateWarning(false, null, waveWarningStart, waveWarningEnd, "Wave height exceeds wave height limit of "+FeaturedWaypoint.getPresentation().formatParameterValue(GridLocation.PARAM_WAVE_HS_SSW, true, Float.valueOf(waveLimitProperty.floatValue())));

            // ECA shares and costs run only in multi-point mode, after all points exist, because
            // each leg's info needs the following point.
            if (AppSettings.getInstance().isMultiPoint()) {
                if (voyageRoute != null && voyageRoute.getList().size() > 1) {
                    calculateLegInfo();
                }
                recalculateCosts();
            }

            rows.forEach(row -> row.refresh());

        } catch (Exception e) {
            // Any failure ends the calculation with a log entry, and the voyage keeps the points
            // built so far.
            LogDispatcher.getInstance().log("Error calculating voyage data: "+e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
        // The counter is raised on every run, even a failed one, so observers of
        // updateCountProperty see each recalculation.
        updateCount.set(updateCount.get() + 1);
    }

    /**
     * Recalculate fuel costs for a voyage.
     */
    private void recalculateCosts() {
        // Every result starts as null, so a run that stops early leaves no values from an earlier
        // run.
        totalCost = null;
        mgoCost = null;
        ecaCost= null;
        openSeaCost = null;
        ecaDuration = null;
        totalCosts = null;
        mgoBunkerCost = null;
        hfoBunkerCost = null;

        // Skip wps before first report. Before the first report there is no reference to calculate consumption to.
        hfoIndex = 1;
        mgoIndex = 1;

        // Don't calculate cost if there is no consumption profile set.
        if (getConsumptionProfile() != null) {
            Double maxSpeed = getConsumptionProfile().getMaxSpeed();
            // A base speed above the profile's maximum gives an error message and leaves every
            // cost null.
            if (maxSpeed != null && getBaseSpeed() > maxSpeed) {
                messages.addMessage(new Message2(new Date(),
                        Message2.Level2.ERROR, Message2.Category.ROUTING,
                        "Cost Calculation Error for: "+getName(),
                        "Base Speed (" + knotsFormat.format(getBaseSpeed()) + " " + knotsUnit
                        + ") exceeds consumption profiles maximum speed of "
                        + knotsFormat.format(maxSpeed) + " " + knotsUnit + ".", this));
            } else {
                totalCost = new Double(0.0d);
                mgoCost = new Double(0.0d);
                ecaCost = new Double(0.0d);
                openSeaCost = new Double(0.0d);
                ecaDuration = new Long(0L);
                mgoBunkerCost = new Double(0.0d);
                hfoBunkerCost = new Double(0.0d);
                Double hfoPr = bunkerPrice;
                Double mgoPr = bunkerPriceLow;
                // A missing price counts as 0 in the sums; the warnings further down report it.
                if (mgoPr == null) {
                    mgoPr = 0.0d;
                }
                if (hfoPr == null) {
                    hfoPr = 0.0d;
                }
                if (voyageRoute != null && voyageRoute.getList().size() > 1) {
                    Long time = getDepartureTime();

                    double hCons = 0;
                    double mCons = 0;

                    // origin is the base waypoint behind the first voyage point, and its HFO and
                    // MGO values are the starting figures.
                    FeaturedWaypoint startWP = (FeaturedWaypoint) voyageRoute.getList().get(0);
                    FeaturedWaypoint origin = (startWP.getOrigin() instanceof FeaturedWaypoint) ? (FeaturedWaypoint) startWP.getOrigin() : null;

                    FeaturedWaypoint wpHFO = getHfoWaypoint();
                    // HFO used up to the last report is the start's value minus the report's: 500
                    // at the start and 470 at the report gives 30. It counts only when the report
                    // lies after the first waypoint (idx above 1) and both values exist, and
                    // hfoIndex then moves to that report.
                    if (wpHFO != null && wpHFO.getIdx() > 1 && origin != null
                            && ((FeaturedWaypoint) wpHFO.getOrigin()).getHfo() != null && origin.getHfo() != null) {
                        hCons = origin.getHfo() - ((FeaturedWaypoint) wpHFO.getOrigin()).getHfo();
                        hfoIndex = wpHFO.getIdx();
                    }

                    FeaturedWaypoint wpMGO = getMgoWaypoint();
                    if (wpMGO != null && wpMGO.getIdx() > 1 && origin != null
                            && ((FeaturedWaypoint) wpMGO.getOrigin()).getMgo() != null && origin.getMgo() != null) {
                        mCons = origin.getMgo() - ((FeaturedWaypoint) wpMGO.getOrigin()).getMgo();
                        mgoIndex = wpMGO.getIdx();
                    }

                    totalCost = totalCost + (hCons + mCons);
                    mgoCost = mgoCost + mCons;
                    if (hfoPr != null) {
                        hfoBunkerCost = hfoBunkerCost + hCons * hfoPr;
                        mgoBunkerCost = mgoBunkerCost + mCons * mgoPr;
                    }

                    // idx becomes the voyage-list position of the last point with an origin whose
                    // idx is at most hfoIndex, and legs from there on are forecast as HFO. Without
                    // a usable report it stays 0 and every leg counts.
                    int idx = 0;
                    if (hfoIndex > 1 ) {
                        for (int i = 0; i < voyageRoute.getList().size(); i++) {
                            FeaturedWaypoint wp = (FeaturedWaypoint) voyageRoute.getList().get(i);
                            if (wp.getOrigin() != null) {
                                int wpIdx = wp.getIdx();
                                if (wpIdx <= hfoIndex) {
                                    idx = i;
                                }
                            }
                        }
                    }

                    int midx = 0;
                    if (mgoIndex > 1 ) {
                        for (int i = 0; i < voyageRoute.getList().size(); i++) {
                            FeaturedWaypoint wp = (FeaturedWaypoint) voyageRoute.getList().get(i);
                            if (wp.getOrigin() != null) {
                                int wpIdx = wp.getIdx();
                                if (wpIdx <= mgoIndex) {
                                    midx = i;
                                }
                            }
                        }
                    }

                    // -1 when there is no reported point, in which case every leg enters the ECA
                    // and open-sea split.
                    int lastReportIndex = getLastReportIndexForCosts();

                    for (int i = 0; i < voyageRoute.getList().size()-1; i++) {
                        FeaturedWaypoint fromWP = (FeaturedWaypoint) voyageRoute.getList().get(i);
                        FeaturedWaypoint toWP = (FeaturedWaypoint) voyageRoute.getList().get(i + 1);
                        long diff = toWP.getTimestamp() - fromWP.getTimestamp();
                        // The end of the first leg gives the time from which hire duration is
                        // counted below.
                        if (i == 0) {
                            time = toWP.getTimestamp();
                        }
                        // ECA ratios come from calculateLegInfo, which must already have run on
                        // this voyage.
                        double ecaFactor = fromWP.getLegInfo().getEcaRatio();
                        ecaDuration = ecaDuration + (long)(ecaFactor * (double)diff);
                        if (i>=idx || i>=midx) {
                            // Daily consumption at base speed: 24 per day over a 12-hour leg gives
                            // 12. With an ECA ratio of 0.25, 9 of that goes to HFO and 3 to MGO,
                            // each priced at its bunker price.
                            Double consumption = getConsumptionProfile().getValue(getBaseSpeed());
                            // A profile with no value for the base speed voids the fuel totals and
                            // stops the loop; the bunker costs keep what was already summed.
                            if (consumption == null) {
                                totalCost = null;
                                mgoCost = null;
                                ecaCost = null;
                                openSeaCost = null;
                                break;
                            }
                            double cost = ((double) diff / 86400000) * consumption;

                            // ECA | Open Sea cost split
                            if (i >= lastReportIndex) {
                                openSeaCost = openSeaCost + cost * (1 - ecaFactor);
                                ecaCost = ecaCost + cost * ecaFactor;
                            }

                            // HFO
                            if (i>=idx) {
                                totalCost = totalCost + cost * (1 - ecaFactor);
                                if (hfoPr != null) {
                                    hfoBunkerCost = hfoBunkerCost + cost * (hfoPr * (1 - ecaFactor));
                                } else {
                                    hfoBunkerCost = null;
                                }
                            }

                            // MGO
                            if (i>=midx) {
                                mgoCost = mgoCost + cost * ecaFactor;
                                totalCost = totalCost + cost * ecaFactor;
                                if (hfoPr != null) {
                                    mgoBunkerCost = mgoBunkerCost + cost * (mgoPr * ecaFactor);
                                } else {
                                    mgoBunkerCost = null;
                                }
                            }
                        }
                    }

                    // With a positive duration and neither price set, one warning covers both.
                    // Otherwise HFO is reported missing if part of the time is outside ECA, and
                    // LSFO if any time is inside.
                    if (getDuration() > 0 && bunkerPrice == null && bunkerPriceLow == null) {
                        messages.addMessage(new Message2(new Date(),
                                Message2.Level2.WARNING, Message2.Category.ROUTING,
                                "Cost Calculation Warning for: "+getName(), "No bunker prices set.", this));
                    } else {
                        if (ecaDuration < getDuration() && bunkerPrice == null) {
                            messages.addMessage(new Message2(new Date(),
                                    Message2.Level2.WARNING, Message2.Category.ROUTING,
                                    "Cost Calculation Error for: "+getName(), "Missing HFO bunker costs.", this));
                        }
                        if (ecaDuration > 0 && bunkerPriceLow == null) {
                            messages.addMessage(new Message2(new Date(),
                                    Message2.Level2.WARNING, Message2.Category.ROUTING,
                                    "Cost Calculation Error for: "+getName(), "Missing LSFO bunker costs.", this));
                        }
                    }

                    if (getDuration() > 0 && getHireCosts() == null) {
                        messages.addMessage(new Message2(new Date(),
                                Message2.Level2.WARNING, Message2.Category.ROUTING,
                                "Cost Calculation Warning for: "+getName(), "Missing operation costs.", this));
                    }

                    if (totalCost != null && hfoBunkerCost != null && mgoBunkerCost != null &&
                            getEndTimestamp() != null && time != null) {
                        // Hire is charged per day of duration: 2.5 days at 10,000 per day adds
                        // 25,000 to the bunker costs. Without hire costs only the bunker costs
                        // remain.
                        double duration = (getEndTimestamp() - time) / (1000.0 * 60 * 60 * 24);
                        if (getHireCosts() != null) {
                            totalCosts = (duration * getHireCosts()) + hfoBunkerCost + mgoBunkerCost;
                        } else {
                            totalCosts = (duration * 0) + hfoBunkerCost + mgoBunkerCost;
                        }
                    }
                }
            }
        } else {
            messages.addMessage(new Message2(new Date(),
                    Message2.Level2.WARNING, Message2.Category.ROUTING,
                    "Cost Calculation Error for: "+getName(), "No consumption profile set.", this));
        }
    }


    public int getLastReportIndex() {
        // Larger of the HFO and MGO report idx values from the last cost calculation, or 1 when
        // neither applied.
        return Math.max(hfoIndex, mgoIndex);
    }
    /**
     * Checks intersection of the ECA area with route geometry.
     */
    private void calculateLegInfo() throws Exception {

        EcaAreas ecaAreas = EcaAreas.getInstance();

        // The last voyage point starts no leg, so it gets no leg info.
        for (int i=0; i<voyageRoute.getList().size()-1; i++) {

            FeaturedWaypoint wp0 = (FeaturedWaypoint)voyageRoute.getList().get(i);
            FeaturedWaypoint wp1 = (FeaturedWaypoint)voyageRoute.getList().get(i+1);

            double distance = geodesy.distance(wp0.getCoordinate(), wp1.getCoordinate(), wp0.getLegType());
            double distanceInEca = 0.0d;
            ArrayList<GeoPosition> segList = new ArrayList<>();
            HashMap<Double, ArrayList<GeoPosition>> segments = new HashMap<>();

            // Calculate distance in areas
            for (ArrayList<GeoPosition> segment : ecaAreas.findCrossingSegments(wp0.getCoordinate(), wp1.getCoordinate())) {
                segments.put(geodesy.greatCircleDistance(wp0.getCoordinate(), segment.get(0)), segment);
            }

            ArrayList<Double> orderedKeys = new ArrayList<>(segments.keySet());
            orderedKeys.sort(null);

            for (Double key: orderedKeys) {
                ArrayList<GeoPosition> section = segments.get(key);
                GeoPosition from = section.get(0);
                GeoPosition to = section.get(1);
                segList.add(from);
                segList.add(to);
                distanceInEca += geodesy.distance(from, to, wp0.getLegType());
            }
            // Share of the leg inside ECA areas: pieces of 20 and 15 inside a 100-long leg give
            // 0.35; a zero-length leg gets 0.
            double ecaRatio = 0.0d;
            if (distance != 0) {
                ecaRatio = distanceInEca / distance;
            }
            wp0.setLegInfo(segList, ecaRatio);
        }
    }
    /**
     * Calculate the speed at wp1, using the average speed from wp0 to the next reported waypoint if there is one.
     * @return speed
     */
    private double calculateSpeed(FeaturedWaypoint wp0, FeaturedWaypoint wp1) {
        // Chooses the speed in order. A reported waypoint ahead gives the average speed needed to
        // reach it, with a negative value clamped to 0. Otherwise multi-point mode uses the speed
        // model and stores five detail values on wp1, and an active speed profile uses the model
        // without details. Failing all of these, the base speed is used. The speed and its kind
        // are stored on wp1.
        double speed =baseSpeed;
        FeaturedWaypoint.SpeedType type = FeaturedWaypoint.SpeedType.BASE;
        Double avgSpeed = getAverageSpeedToNextReport(wp0);
        if ((avgSpeed != null) && (avgSpeed < 0.0d)) {
            speed = 0.0d;
            type = FeaturedWaypoint.SpeedType.AVG_FROM_REPORTED_WPS;
        } else if ((avgSpeed != null) && (avgSpeed >= 0.0d)) {
            speed = avgSpeed.doubleValue();
            type = FeaturedWaypoint.SpeedType.AVG_FROM_REPORTED_WPS;
        } else if (AppSettings.getInstance().isMultiPoint() && (speedModel != null)) {
            Double values[] = new Double[5];
            wp1.setSpeedDetails(values);
            speed = speedModel.evaluate(wp1.getCoordinate(), wp1.getTimestamp(), wp1.getCourse(), baseSpeed, values);
            type = FeaturedWaypoint.SpeedType.SPEED_IMPACT;
        } else if (!AppSettings.getInstance().isMultiPoint() && isActiveSpeedProfile()) {
            speed = speedModel.evaluate(wp1.getCoordinate(), wp1.getTimestamp(), wp1.getCourse(), baseSpeed, null);
            type = FeaturedWaypoint.SpeedType.SPEED_IMPACT;
        }
        wp1.getSpeedTypeProperty().set(type);
        wp1.setSpeed(speed);
        return speed;
    }

    /**
     * Get average speed to next Waypoint with message status REPORTED.
     */
    private Double getAverageSpeedToNextReport(FeaturedWaypoint wp) {
        // Searches the base route after wp's origin for the next reported waypoint. The route
        // distance between the two, over the hours from wp's timestamp to the report, gives the
        // speed: 60 over 6 hours gives 10. A report timestamped before wp gives a negative value,
        // and null means no report follows.
        Route r = routeProperty.get();
        WaypointRoute twpRoute = new WaypointRoute(r.getList());
        Waypoint pivot = wp.getOrigin();
        int index = twpRoute.indexOf(pivot) + 1;
        while (index < r.getList().size()) {
            Waypoint wpTemp = r.getList().get(index);
            if (wpTemp.getWpType() == Waypoint.WaypointType.REPORTED) {
                try {
                    double distance = twpRoute.distanceFromStart(wpTemp) - twpRoute.distanceFromStart(pivot);
                    long diff = ((FeaturedWaypoint) wpTemp).getTimestamp() - wp.getTimestamp();
                    double diffInHours = (double) diff / 3600000;
                    return distance / diffInHours;
                } catch (Exception ex) {}
            }
            index ++;
        }
        return null;
    }

    private void loadWeatherData(ResourceBundle bundle, FeaturedWaypoint wp, int[] requestIndices) {
        // Only points covered by a registered data item get weather. Other points get no values
        // and no limit check, so they neither open nor close a warning run.
        if (DataRegistry.getInstance().hasItemAt(wp.getCoordinate())) {
            ArrayList<Integer> retryIndices = new ArrayList<>(5);

            TimeBlend blend = TimeBlend.create(wp.getTimestamp(), wp.getCoordinate());
            if (blend != null) {
                fillWeather(blend, wp, requestIndices, retryIndices);
            }
            // Parameters the registry offers but the first blend lacked are requested up to three
            // more times, each with a blend chosen for the first still-missing parameter. The loop
            // ends early once nothing is missing or no blend is found.
            int retries = 3;
            while (retryIndices.size() > 0 && blend != null && retries-- > 0) {
                int[] ridx = new int[retryIndices.size()];
                for (int i = 0; i < retryIndices.size(); i++) {
                    ridx[i] = retryIndices.get(i);
                }
                retryIndices.clear();
                blend = TimeBlend.createForValue(wp.getTimestamp(), wp.getCoordinate(), ridx[0]);
                if (blend != null) {
                    fillWeather(blend, wp, ridx, retryIndices);
                }
            }
            // Add TWS, TWD, current speed and current direction
            GridLocation loc = wp.getData();
            Long time = wp.getTimestamp();
            // Wind and current speed and direction are derived from their U and V components, but
            // only when both components are present.
            if (loc.getDataAt(time) != null) {
                if (loc.getDataAt(time).get(GridLocation.PARAM_WIND_U) != null &&
                        loc.getDataAt(time).get(GridLocation.PARAM_WIND_V) != null) {
                    double tws = WindMath.vectorLength(loc.getDataAt(time).get(GridLocation.PARAM_WIND_U), loc.getDataAt(time).get(GridLocation.PARAM_WIND_V));
                    double twd = WindMath.directionDegrees(loc.getDataAt(time).get(GridLocation.PARAM_WIND_U), loc.getDataAt(time).get(GridLocation.PARAM_WIND_V));
                    loc.setFloatValue(time, GridLocation.PARAM_WIND_SPEED, (float) tws, 0L);
                    loc.setFloatValue(time, GridLocation.PARAM_WIND_DIRECTION, (float) twd, 0L);

                }
                if (loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_U) != null
                        && loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_V) != null) {
                    double tws = WindMath.vectorLength(loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_U), loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_V));
                    double twd = WindMath.directionDegrees(loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_U), loc.getDataAt(time).get(GridLocation.PARAM_CURRENT_V));
                    loc.setFloatValue(time, GridLocation.PARAM_CURRENT_SPEED, (float) tws, 0L);
                    loc.setFloatValue(time, GridLocation.PARAM_CURRENT_DIRECTION, (float) twd, 0L);
                }
            }

            // Set Warning states. The limit properties store an unset (null) limit as 0, so 0
            // means no limit.
            if (windLimitProperty.get() > 0) {
                Float tws = wp.getTWSRaw();
                updateWarning((tws != null) && tws.floatValue() > windLimitProperty.getValue().doubleValue(), wp, windWarningStart, windWarningEnd, "Wind speed exceeds wind speed limit of "+knotsFormat.format(windLimitProperty.getValue())+" "+knotsUnit);
            }

            if (waveLimitProperty.get() > 0) {
                Float wave = wp.getWaveHeightRaw();
                Float swell = wp.getSwellHeightRaw();
                Float windSea = wp.getWindseaHeightRaw();
                updateWarning((wave != null && wave.floatValue() > waveLimitProperty.getValue().doubleValue()) ||
                              (swell != null && swell.floatValue() > waveLimitProperty.getValue().doubleValue()) ||
                              (windSea != null && windSea.floatValue() > waveLimitProperty.getValue().doubleValue()), wp, waveWarningStart, waveWarningEnd,
                        "Wave height exceeds wave height limit of "+FeaturedWaypoint.getPresentation().formatParameterValue(GridLocation.PARAM_WAVE_HS_SSW, true, Float.valueOf(waveLimitProperty.floatValue())));
            }
        }
    }

    /**
     * Create warning if exceeding warning is active.
     */
    private void updateWarning(boolean warning, FeaturedWaypoint wp, SimpleObjectProperty<FeaturedWaypoint> warningStart, SimpleObjectProperty<FeaturedWaypoint> warningEnd, String message) {
        // Tracks one run of exceeding points: an exceeding point opens a run or extends its end,
        // and the first non-exceeding check closes it with one message. Points at 10:00 and 11:00
        // exceeding and 12:00 not give "from 10:00 to 11:00"; a one-point run reads "at 10:00".
        // dateFormat comes from recalculate.
        if (warningStart.get() != null) {
            if (!warning) {
                if (warningStart.get() == warningEnd.get()) {
                    messages.addMessage(new Message2(new Date(),
                            Message2.Level2.WARNING, Message2.Category.VOYAGE_WEATHER,
                            "Weather Warning for: "+getName(), message+" at "
                            +dateFormat.format(new Date(warningStart.get().getTimestamp().longValue())), null));
                } else {
                    messages.addMessage(new Message2(new Date(),
                            Message2.Level2.WARNING, Message2.Category.VOYAGE_WEATHER,
                            "Weather Warning for: "+getName(), message+" from "
                            +dateFormat.format(new Date(warningStart.get().getTimestamp().longValue()))
                            +" to "
                            +dateFormat.format(new Date(warningEnd.get().getTimestamp().longValue())), null));
                }
                warningStart.set(null);
                warningEnd.set(null);
            } else {
                warningEnd.set(wp);
            }
        }
        if ((warningStart.get() == null) && warning) {
            warningStart.set(wp);
            warningEnd.set(wp);
        }
    }

    /**
     * Fill weather data into waypoint data store.
     */
    public void fillWeather(TimeBlend blend, FeaturedWaypoint wp, int indices[], ArrayList<Integer> retryIndices) {
        Long time = wp.getTimestamp();
        GridLocation loc = wp.getData();
        // Found values are stored at the point's timestamp; a missing value is queued for retry
        // only if the registry knows that parameter at all.
        for (int i=0; i<indices.length; i++) {
            Float value = blend.valueAt(wp, indices[i]);
            if (value != null) {
                loc.setFloatValue(time, indices[i], value.floatValue(), 0L);
            } else if (DataRegistry.getInstance().hasIndex(indices[i])) {
                retryIndices.add(indices[i]);
            }
        }
    }

    public void setConsumptionProfile(ConsumptionProfile consumptionProfile) {
        this.consumptionProfile = consumptionProfile;
        notifyListeners(this);
    }

    public void setWindWaveProfile(WindWaveSpeedProfile profile) {
        if (profile == null) {
            windWaveProfile = null;
            speedModel = null;
        } else {
            windWaveProfile = profile;
            // The speed model is built on a new profile parsed from the given one's JSON.
            ConsumptionModel model = new ConsumptionModel(new WindWaveSpeedProfile(profile.asJSONObject()));
            speedModel = new ValueInterpolator(model);
        }
        notifyListeners(this);
    }

    public WindWaveSpeedProfile getWindWaveProfile() {
        return windWaveProfile;
    }

    public ConsumptionProfile getConsumptionProfile() {
        return consumptionProfile;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
        notifyListeners(this);
    }

    public void setBaseSpeed(double baseSpeed) {
        this.baseSpeed = baseSpeed;
        notifyListeners(this);
    }

    public double getBaseSpeed() {
        return baseSpeed;
    }

    public Double getDraft() {
        return draft;
    }

    public void setDraft(Double draft) {
        this.draft = draft;
        notifyListeners(this);
    }

    public DoubleProperty windLimitProperty () {
        return windLimitProperty;
    }

    public Double getWindLimit() {
        return windLimitProperty.getValue();
    }

    public void setWindLimit(Double windLimit) {
        this.windLimitProperty.setValue(windLimit);
        notifyListeners(this);
    }

    public DoubleProperty waveLimitProperty () {
        return waveLimitProperty;
    }

    public Double getWaveLimit() {
        return waveLimitProperty.getValue();
    }

    public void setWaveLimit(Double waveLimit) {
        this.waveLimitProperty.setValue(waveLimit);
        notifyListeners(this);
    }

    public void setCalculationInterval(double interval) {
        // Like the edit-flag setters, this neither notifies listeners nor clears saved.
        this.calculationInterval = interval;
    }

    public double getCalculationInterval() {
        return calculationInterval;
    }

    public IntegerProperty updateCountProperty() {
        return updateCount;
    }

    public void setBunkerPrice(Double price) {
        this.bunkerPrice = price;
        notifyListeners(this);
    }

    public void setBunkerPriceLow(Double price) {
        this.bunkerPriceLow = price;
        notifyListeners(this);
    }

    public Double getBunkerPrice() {
        return bunkerPrice;
    }

    public Double getBunkerPriceLow() { return bunkerPriceLow; }

    public void setHireCosts(Double hireCosts) {
        this.hireCosts = hireCosts;
        notifyListeners(this);
    }

    public Double getHireCosts() {
        return hireCosts;
    }

    public void setConsumptionProfileEdited(boolean consumptionProfileEdited) {
        this.consumptionProfileEdited = consumptionProfileEdited;
    }

    public boolean isConsumptionProfileEdited() {
        return consumptionProfileEdited;
    }

    public void setSpeedProfileEdited(boolean speedProfileEdited) {
        this.speedProfileEdited = speedProfileEdited;
    }

    public boolean isSpeedProfileEdited() {
        return speedProfileEdited;
    }

    public void setActiveSpeedProfile(boolean activeSpeedProfile) {
        this.activeSpeedProfile = activeSpeedProfile;
        notifyListeners(this);
    }

    public boolean isActiveSpeedProfile() {
        return activeSpeedProfile;
    }

    public File getFile() {
        if (file.get() == null) {
            return null;
        }
        return (File)file.get();
    }

    public void setFile(File file) {
        this.file.set(file);
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // Notify all listeners that a waypoint of the voyage has been changed.
        if (observable instanceof Waypoint) {
            notifyListeners(observable);
        }
    }

    private void notifyListeners(ObservableValue o) {
        for (ChangeListener l : listeners) {
            // Each listener gets the source as both observable and new value, with null as the old
            // value.
            l.changed(o, null, o);
        }
        // Every notification clears the saved flag. Only snapshot creation and restore set it.
        saved.set(false);
    }

    @Override
    public void addListener(InvalidationListener invalidationListener) {

    }

    @Override
    public void removeListener(InvalidationListener invalidationListener) {

    }

    @Override
    public void addListener(ChangeListener changeListener) {
        listeners.add(changeListener);
    }

    @Override
    public void removeListener(ChangeListener changeListener) {
        listeners.remove(changeListener);
    }

    @Override
    public Object getValue() {
        // The voyage is its own value, so listeners receive the voyage itself.
        return this;
    }

    public void saveSnapshot() {
        // The snapshot is rebuilt from the current inputs' JSON, so later edits do not reach it.
        snapshot = new Voyage(toJsonObject(), true);
        saved.set(true);
    }

    public SimpleBooleanProperty savedProperty() {
        return saved;
    }

    public void restoreSnapshot(ResourceBundle bundle) {
        if (snapshot != null) {
            // Fields are copied directly instead of through setters, so listeners hear of the
            // restore only once at the end. The calculated voyage and costs keep their old values
            // until the next recalculate.
            baseSpeed = snapshot.baseSpeed;
            departureTime = snapshot.departureTime;
            calculationInterval = snapshot.calculationInterval;
            bunkerPrice = snapshot.bunkerPrice;
            bunkerPriceLow = snapshot.bunkerPriceLow;
            hireCosts = snapshot.hireCosts;
            draft = snapshot.draft;
            windLimitProperty.set(snapshot.windLimitProperty.getValue());
            waveLimitProperty.set(snapshot.waveLimitProperty.getValue());
            consumptionProfile = snapshot.consumptionProfile;
            consumptionProfileEdited = snapshot.consumptionProfileEdited;
            windWaveProfile = snapshot.windWaveProfile;
            speedProfileEdited = snapshot.speedProfileEdited;
            activeSpeedProfile = snapshot.activeSpeedProfile;
            // Only multi-point mode rebuilds the speed model here; in the other mode recalculate
            // rebuilds it from the application profile.
            if (AppSettings.getInstance().isMultiPoint()) {
                if (windWaveProfile != null) {
                    ConsumptionModel model = new ConsumptionModel(new WindWaveSpeedProfile(windWaveProfile.asJSONObject()));
                    speedModel = new ValueInterpolator(model);
                } else {
                    speedModel = null;
                }
            }
            // Set route
            routeProperty.get().saveWithWPListFrom(snapshot.routeProperty.get());
            notifyListeners(this);
            // saved is set after the notification because notifying clears it.
            saved.set(true);
        }
    }

    public String getName() {
        return voyageName.get();
    }

    public StringProperty nameProperty() {
        return voyageName;
    }

    public SimpleObjectProperty fileProperty() {
        return file;
    }

    public Long getTimestampOf(Waypoint wp) {
        // Speed up if it is reported wp
        if (wp instanceof FeaturedWaypoint && wp.getWpType() == Waypoint.WaypointType.REPORTED) {
            return ((FeaturedWaypoint) wp).getTimestamp();
        }

        // Find calculated wp with this origin
        for (Waypoint tempVal : getRoute().getList()) {
            if (wp == ((FeaturedWaypoint)tempVal).getOrigin()) {
                return (((FeaturedWaypoint)tempVal).getTimestamp());
            }
        }
        return null;
    }

    /**
     * Find the latest timestamp of the base route waypoints before wp, at least the departure time.
     */
    public Long getTimestampUpTo(Waypoint wp) {
        // Latest timestamp among base waypoints before wp, never earlier than departure: departure
        // 08:00 with earlier timestamps 07:00 and 09:30 gives 09:30.
        Long time = getDepartureTime();
        ObservableList<Waypoint> route = getBaseRoute().getList();
        int index = new WaypointRoute(route).indexOfVisibleWaypoint(wp);
        for (int i=0; i<index; i++) {
            Waypoint twp = route.get(i);
            if (twp.getTimestamp() != null && twp.getTimestamp() > time) {
                time = twp.getTimestamp();
            }
        }
        return time;
    }

    public Long getEarliestTimestampAfter(Waypoint wp) {
        // Smallest timestamp among the base waypoints after wp, which need not be the next one;
        // null when none has a timestamp.
        Long time = null;
        ObservableList<Waypoint> route = getBaseRoute().getList();
        int index = new WaypointRoute(route).indexOfVisibleWaypoint(wp) + 1;
        for (int i=index; i<route.size(); i++) {
            Waypoint twp = route.get(i);
            if (twp.getTimestamp() != null) {
                if (time == null) {
                    time = twp.getTimestamp();
                } else if (twp.getTimestamp() < time) {
                    time = twp.getTimestamp();
                }
            }
        }
        return time;
    }

    public Double getRemainingDistance() {
        Double distance = getTotalDistance();
        Double distanceUpToReport = 0.0d;
        int last = new WaypointRoute(voyageRoute.getList()).lastReportedIndex();
        // Distance left after the last reported voyage point; with no report, or a report at index
        // 0, it is the whole distance.
        if (last > 0) {
            distanceUpToReport = getDistanceTo(last);
        }
        return distance - distanceUpToReport;
    }

    public Long getRemainingDuration() {
        Long endWp = getEndTimestamp();
        Long startWp = getDepartureTime();
        int last = new WaypointRoute(voyageRoute.getList()).lastReportedIndex();
        // Counts from the last reported point's timestamp, or from departure when there is none.
        if (last >= 0) {
            startWp = voyageRoute.getList().get(last).getTimestamp();
        }
        return endWp - startWp;
    }

    public Double getTotalCost() { return totalCost; }

    public Double getMgoCost() { return mgoCost; }

    public Double getHfoConsumption() {
        // HFO share of the fuel total, or null while either total is unset.
        return totalCost != null && mgoCost != null ? totalCost - mgoCost : null;
    }

    public Double getOpenSeaCost() {
        return openSeaCost;
    }

    public Double getEcaCost() {
        return ecaCost;
    }

    public Double getNextAverageSpeed() {
        Long end = getEndTimestamp();
        Long start = getDepartureTime();
        FeaturedWaypoint startWP = getStartWaypoint();
        // Starts at the first voyage point's time, which is a reported first waypoint's timestamp
        // or else departure: 240 over 20 hours gives 12.
        if (startWP != null && startWP.getTimestamp() != null) {
            start = startWP.getTimestamp();
        }
        if (start != null && end != null) {
            return getTotalDistance() / ((double) (end - start) / 3600000);
        }
        return null;
    }

    /**
     * Get speed at the last reported waypoint, or at the start of the voyage.
     */
    public Double getCurrentSpeed() {
        // The speed stored at the last reported voyage point, or else at the first voyage point;
        // null with no points.
        FeaturedWaypoint wp = getLastReportWaypoint();
        if (wp != null) {
            return wp.getSpeed();
        }
        if (voyageRoute != null && voyageRoute.getList().size() > 0) {
            return ((FeaturedWaypoint)voyageRoute.getList().get(0)).getSpeed();
        }
        return null;
    }

    /**
     * Average speed to destination.
     */
    public Double getAverageSpeed() {
        Long duration = getRemainingDuration();
        Double distance = getRemainingDistance();

        if (duration != null && distance != null) {
            // Remaining distance over remaining hours: 120 over 10 hours gives 12.
            return distance / ((double) duration / 3600000);
        }
        return null;
    }

    public Double getTotalCosts() { return totalCosts; }

    public Double getMgoBunkerCost() {
        return mgoBunkerCost;
    }

    public Double getHfoBunkerCost() {
        return hfoBunkerCost;
    }

    public Long getEcaDuration() {
        return ecaDuration;
    }

    public Long getDuration() {
        Long end = getEndTimestamp();
        Long start = getDepartureTime();
        FeaturedWaypoint startWP = getStartWaypoint();
        if (startWP != null && startWP.getTimestamp() != null) {
            start = startWP.getTimestamp();
        }
        if (start != null && end != null) {
            return end - start;
        }
        return null;
    }

    public FeaturedWaypoint getStartWaypoint() {
        // Like the end and report lookups below, this needs at least two voyage points, so a
        // one-point voyage yields null.
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            return (FeaturedWaypoint) voyageRoute.getList().get(0);
        }
        return null;
    }

    public FeaturedWaypoint getEndWaypoint() {
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            return (FeaturedWaypoint) voyageRoute.getList().get(voyageRoute.getList().size() - 1);
        }
        return null;
    }

    private int getLastReportIndexForCosts() {
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            return new WaypointRoute(voyageRoute.getList()).lastReportedIndex();
        }
        return -1;
    }

    public FeaturedWaypoint getMgoWaypoint() {
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            // Last voyage point with a reported MGO value, which recalculateCosts uses as the MGO
            // reference; getHfoWaypoint does the same for HFO.
            int index = new WaypointRoute(voyageRoute.getList()).lastReportedMgoIndex();
            if (index >=0) {
                return (FeaturedWaypoint) voyageRoute.getList().get(index);
            }
        }
        return null;
    }

    public FeaturedWaypoint getHfoWaypoint() {
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            int index = new WaypointRoute(voyageRoute.getList()).lastReportedHfoIndex();
            if (index >=0 ) {
                return (FeaturedWaypoint) voyageRoute.getList().get(index);
            }
        }
        return null;
    }

    public FeaturedWaypoint getLastReportWaypoint() {
        if (voyageRoute != null && voyageRoute.getList().size() > 1) {
            int index = new WaypointRoute(voyageRoute.getList()).lastReportedIndex();
            if (index >=0 ) {
                return (FeaturedWaypoint) voyageRoute.getList().get(index);
            }
        }
        return null;
    }

    public String formatDuration(ResourceBundle bundle) {
        return formatDuration(bundle, getDuration());
    }

    private String formatDuration(ResourceBundle bundle, Long duration) {
        StringBuilder t = new StringBuilder();
        if (duration != null) {
            // Formats as hours:minutes:seconds with unpadded hours: 93,784,000 ms gives 26:03:04
            // followed by the localized hours word. A null duration gives " - ".
            Integer hours = new Integer((int) Math.abs(duration / (1000.0 * 60 * 60)));
            t.append(hours.toString());
            duration = (long) (duration - (hours * 1000.0 * 60 * 60));
            t.append(":");
            Integer minutes = new Integer((int) Math.abs(duration / (1000.0 * 60)));
            t.append(String.format("%02d", minutes));
            duration = (long) (duration - (minutes * 1000.0 * 60));
            t.append(":");
            Integer seconds = new Integer((int) Math.abs(duration / 1000.0));
            t.append(String.format("%02d", seconds));
            t.append(" "+bundle.getString("others.hours"));
        } else {
            t.append(" - ");
        }
        return t.toString();
    }

    public String formatRemainingDuration(ResourceBundle bundle) {
        return formatDuration(bundle, getRemainingDuration());
    }

    public String formatEcaDuration(ResourceBundle bundle) {
        return formatDuration(bundle, getEcaDuration());
    }

    /**
     * Check if weather data is missing for any waypoint of the voyage.
     */
    public boolean hasMissingWeatherData() {
        DataRegistry registry = DataRegistry.getInstance();
        // True as soon as one voyage point has no data item; an empty voyage gives false.
        for (Waypoint wp : getRoute().getList()) {
            if (registry.findFirstItemAt(((FeaturedWaypoint)wp).getCoordinate()) == null) {
                return true;
            }
        }
        return false;
    }

    public double getSpeedImpactPercent() {
        DataRegistry registry = DataRegistry.getInstance();
        ObservableList<Waypoint> route = getRoute().getList();
        int count = 0;
        int missing = 0;
        // Among points whose speed came from the speed model, those still at exactly base speed
        // that have no data item, or lie outside its time range, count as missing. With 2 missing
        // of 10 the result is 80, and with no such points it is 100.
        for (Waypoint wp : route) {
            FeaturedWaypoint iwp = (FeaturedWaypoint) wp;
            if ((iwp.getSpeedTypeProperty().get() != null) &&
                    (iwp.getSpeedTypeProperty().get() == FeaturedWaypoint.SpeedType.SPEED_IMPACT)) {
                count++;
                if (iwp.getSpeed().doubleValue() == getBaseSpeed()) {
                    GribSource source = registry.findFirstItemAt(iwp.getCoordinate());
                    if (source == null) {
                        missing++;
                    } else {
                        ArrayList<Long> timestamps = source.getDataSet().getTimes();
                        if (timestamps.size() <= 0 || timestamps.get(0) > iwp.getTimestamp() ||
                                timestamps.get(timestamps.size() - 1) < iwp.getTimestamp()) {
                            missing++;
                        }
                    }
                }
            }
        }
        return count == 0 ? 100.0d : 100.0d * (count-missing) / (double)count;
    }

    private class RouteNameListener implements ChangeListener {
        @Override
        public void changed(ObservableValue observableValue, Object o, Object t1) {
            // Copies every new voyage name onto the base route.
            routeProperty.get().setName((String)t1);
        }
    }
}
