/*
 * Builds a JavaFX dialog in which the user picks a rectangular area, grid spacing, time steps,
 * forecast period, start delay, parameters and a connection type, and turns them into a request
 * JSON. The constructor prepares buttons and the FXML loader, and load must run next: it injects
 * the controls, reads the settings JSON (only format 1.0), restores the last saved request and
 * computes the first size estimate. The combo boxes depend on each other through listeners: grid
 * drives periods, steps and delay; step drives periods, delay and parameter exclusions; period
 * drives delay. Most changes end in onAction, which re-estimates the file size and disables the
 * continue button when the estimate exceeds maxAllowedSize. While a combo's item list is replaced,
 * its listener is detached, so the swap itself starts no cascade.
 */
package de.lorveria.viewer.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.StepRange;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.fx.components.control.CoordinatesField;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.converter.FormatStringConverter;

public class WodDlg extends BaseDialog {

	/**
	 * Keys of the request JSON, shared by applyLastRequest (reading) and getRequest (writing).
	 * PARAMETERS also names the per-grid exclusion list inside the grid restrictions of the
	 * settings.
	 */
	private static final String TIME_STEPS = "timeSteps";
	private static final String TIME_RESOLUTION = "timeResolution";
	private static final String PARAMETERS = "parameters";
	private static final String START_TIME = "startTime";

	/**
	 * Shows maxAllowedSize. It is editable only outside multi-point mode and is checked when it
	 * loses focus.
	 */
	@FXML
	private TextField maxAllowedFileSize;
	
	/**
	 * Receives the size estimate from onAction, or an empty text when no estimate could be
	 * computed.
	 */
	@FXML
	private Label fileSize;

	@FXML
	private Label techRestrictionsHeadline;

	/**
	 * Lists the grid spacings that allow the current area. ChangedArea rebuilds this list from
	 * allGrids.
	 */
	@FXML
	private ComboBox<Double> comboGrid;

	/**
	 * Periods allowed for the selected grid and step. updatePeriods rebuilds the list.
	 */
	@FXML
	private ComboBox<Double> comboPeriods;

	/**
	 * Start delays smaller than the selected period. updateDelay rebuilds the list.
	 */
	@FXML
	private ComboBox<Double> comboDelay;

	/**
	 * Step ranges allowed for the selected grid. ChangedGrid rebuilds the list.
	 */
	@FXML
	private ComboBox<StepRange> comboTimeSteps;
	
	
	@FXML
	private HBox areaBoxFrom;

	@FXML
	private HBox areaBoxTo;

	@FXML
	private GridPane optionsPane;

	@FXML
	private Label labelComboDelay;

	private Locale locale;
	/**
	 * Taken from the parameter pane in load. The user data of each box is an int[] of parameter
	 * ids, because one box can stand for several ids.
	 */
	private ArrayList<CheckBox> parameterCheckBoxes;
	/**
	 * One box per connection-type option. The user data is the option's JSON object, read for
	 * "id", "size" and the optional "fileFormat". ChangedConnectionType keeps at most one box
	 * selected.
	 */
	private ArrayList<CheckBox> connectionTypes = new ArrayList<>();
	/**
	 * True disables the continue button. It is bound in load and set by onAction.
	 */
	private BooleanProperty submitDisabledProperty = new SimpleBooleanProperty(
	    false);
	private FXMLLoader loader;
	/**
	 * Index 0 holds the top-left corner and index 1 the bottom-right corner.
	 */
	private ArrayList<GeoPosition> area;
	private JsonObject wodSettings;
	private String nextButtonText;
	/**
	 * Grid to {"min","max"} period bounds that do not depend on the step. updatePeriods reads this
	 * map for every grid it handles.
	 */
	private HashMap<Double, HashMap<String, Double>> gridPeriods;
	/**
	 * Grid to a three-element list: default period (index 0), default StepRange (index 1) and
	 * default delay (index 2).
	 */
	private HashMap<Double, ArrayList<Object>> gridDefaults;
	/**
	 * Grid to its allowed step ranges. A grid without a steps entry maps to an empty list.
	 */
	private HashMap<Double, ArrayList<StepRange>> gridSteps;
	/**
	 * Grid to optional "lat" and "lon" [min, max] bounds. A grid without an area entry maps to an
	 * empty map, which places no limit on the area.
	 */
	private HashMap<Double, HashMap<String, ArrayList<Object>>> gridAreas;
	/**
	 * Parameter id to a list of areas. The parameter stays enabled only when the selected area
	 * lies inside at least one of them.
	 */
	private HashMap<Integer, ArrayList<HashMap<String, ArrayList<Object>>>> parameterAreas;
	private DecimalFormat df;
	private Double defaultGrid;
	/**
	 * The four all* lists keep the full settings values in settings order. The combos show
	 * filtered subsets of them, in the same order.
	 */
	private ArrayList<Double> allGrids;
	private ArrayList<Double> allDelays;
	private ArrayList<Double> allPeriods;
	private ArrayList<StepRange> allSteps;
	/**
	 * The listener instances are kept in fields so that the exact same object can be removed and
	 * re-added around each setItems call.
	 */
	private ChangedGrid changedGrid;
	private ChangedStep changedStep;
	private ChangedDelay changedDelay;
	private ChangedPeriod changedPeriod;
	private ChangedConnectionType changedConnectionType;
	/**
	 * The corner positions that drive validation, area filtering and the size estimate.
	 * CoordinatesField controls edit them.
	 */
	private SimpleObjectProperty<GeoPosition> tlProperty;
	private SimpleObjectProperty<GeoPosition> brProperty;
	/**
	 * Grid to parameter ids excluded for every step of that grid.
	 */
	private HashMap<Double, ArrayList<Integer>> parameterExcludedInGrid;
	/**
	 * Grid to step to parameter ids excluded only for that step of that grid.
	 */
	private HashMap<Double, HashMap<StepRange, ArrayList<Integer>>> parameterExcludedInGridAndStep;
	/**
	 * Grid to step to {"min","max"} period bounds. They override gridPeriods while that step is
	 * selected.
	 */
	private HashMap<Double, HashMap<StepRange, HashMap<String, Double>>> gridPeriodsWithSteps;
	private ParameterCheckBoxesPane parameterCheckBoxesPane;
	/**
	 * The size limit that the estimate is compared with. It starts at defaultMaxAllowedSize. The
	 * connection type, a stored request or the text field can lower it, but none of them raises it
	 * above the default.
	 */
	private Integer maxAllowedSize;
	private Integer defaultMaxAllowedSize;
  /**
   * Parameter id (as a decimal string) to parameter name. It stays null when parsing fails.
   */
  private JsonObject mappings = null;
  private JsonObject bitsMap = null;

	/**
	 * Sets up the dialog title, buttons and FXMLLoader only. The controls exist after load has
	 * run.
	 */
	public WodDlg(ResourceBundle bundle, URL stylesheetURL, Image icon, Image alertIcon,
	    ArrayList<GeoPosition> area, JsonObject settings, Stage stage) {
		super(stage, bundle, stylesheetURL, icon, alertIcon);

    this.locale = bundle.getLocale();
    this.area = area;
    this.wodSettings = settings;

    try {
      // If parsing fails, mappings stays null. applyLastRequest then skips restoring parameters,
      // getBits falls back to its default, and getRequest leaves out "parameters".
      mappings = new JsonObject(GridLocation.parameterNamesJson);
    } catch (Exception ex) {
      LogDispatcher.getInstance().log("Error receiving parameter mapping",
          LogDispatcher.LogLevel.WARNING);
    }

    try {
      // A missing "bits" entry or a failed cast leaves bitsMap null, so the size estimate uses
      // getBits' default for every parameter.
      bitsMap = (JsonObject) settings.getValue("bits");
    } catch (Exception ex) {
      LogDispatcher.getInstance().log("Error getting bits map from wod settings",
          LogDispatcher.LogLevel.WARNING);
    }

    // build additional locale specific objects
    this.df = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
    this.df.applyPattern("#0");

    // create dlg itself
    this.nextButtonText = bundle.getString("button.continue");
    // The button text is stored because load passes it to bindButtonDisableProperty together with
    // submitDisabledProperty.
    ButtonType nextButtonType = new ButtonType(nextButtonText,
        ButtonBar.ButtonData.NEXT_FORWARD);
    ButtonType cancelButtonType = new ButtonType(bundle.getString("button.cancel"),
        ButtonBar.ButtonData.CANCEL_CLOSE);

    getDialogPane().getButtonTypes().addAll(cancelButtonType, nextButtonType);
    setTitle(bundle.getString("dlg.wod.title"));
    setHeaderText(bundle.getString("dlg.wod.header"));
    setHelp(bundle.getString("dlg.wod.help"));

    // create controls
    loader = new FXMLLoader();
    loader.setResources(bundle);
    // With this object as controller, loader.load in load fills the @FXML fields. Before that call
    // they are null.
    loader.setController(this);
    loader.setLocation(getClass().getResource("WodDlg.fxml"));
  }

	/**
	 * Must be called once, after the constructor and before getRequest. area must hold at least
	 * two positions. The method throws when the settings have no "meta" or when its "format" is
	 * not 1.0, and it passes on any exception from parsing the settings.
	 */
	public void load(Stage stage, ParameterCheckBoxesPane parameterCheckBoxesPane,
	    File requestDir, String sep, Integer defaultMaxAllowedSize) throws Exception {

		this.defaultMaxAllowedSize = defaultMaxAllowedSize;
		this.maxAllowedSize = defaultMaxAllowedSize;
		this.parameterCheckBoxesPane = parameterCheckBoxesPane;
		
    GeoPosition tl = this.area.get(0);
    GeoPosition br = this.area.get(1);
    // The @FXML fields can only be used from this point on.
    VBox content = (VBox) loader.load();
    
		if( !AppSettings.getInstance().isMultiPoint() ) {
			content.setPrefHeight(520);
		}
    
    // Sends every ActionEvent that targets a CheckBox (parameter or connection-type box) to
    // onAction. Ticking a box therefore recomputes the size and applies the mirroring rule for the
    // weather parameter.
    content.addEventFilter(ActionEvent.ACTION, new EventHandler() {
      @Override
      public void handle(Event event) {
        if (event.getTarget() instanceof CheckBox)
          onAction((ActionEvent) event);
      }
    });

    // Placeholder positions at 0/0 so the properties are never null. The real corners are set
    // further down.
    this.tlProperty = new SimpleObjectProperty<>(
        new GeoPosition(0, 0, GeoPosition.CoordinateType.LATLON));
    this.brProperty = new SimpleObjectProperty<>(
        new GeoPosition(0, 0, GeoPosition.CoordinateType.LATLON));

    ScrollPane scrollPane = new ScrollPane();
    VBox.setVgrow(scrollPane, Priority.ALWAYS);
    this.getDialogPane().setContent(scrollPane);

    scrollPane.setContent(content);
    // Inserts the parameter pane as the second child of the FXML root.
    content.getChildren().add(1, this.parameterCheckBoxesPane.getPane());
    this.parameterCheckBoxes = this.parameterCheckBoxesPane.getParameterCheckBoxes();

		if( !AppSettings.getInstance().isMultiPoint() )
			parameterCheckBoxesPane.hideOthers();
    parameterCheckBoxesPane.hideApparentWind();
    
    parameterCheckBoxesPane.setWODTooltips();
    this.maxAllowedFileSize.textProperty().set(this.maxAllowedSize.toString());

    // A missing "meta" leaves wodVersion null, which leads to the exception at the end.
    Double wodVersion = null;
    if (this.wodSettings.getValue("meta") != null) {
      JsonObject meta = (JsonObject) this.wodSettings.getValue("meta");
      wodVersion = (Double) meta.getValue("format");
    }
    if (wodVersion != null && wodVersion == 1.0) {
      setControlsAndListeners_1dot0(this.wodSettings);

      // disable buttons if size is too high
      bindButtonDisableProperty(this.nextButtonText, submitDisabledProperty);

      // set initial value for grid
      this.comboGrid.getSelectionModel().select(this.defaultGrid);

      // init support for changing top left and bottom right corner
      ChangedArea tlChangedArea = new ChangedArea();
      // Order matters here. tl is set while no listener is attached, both properties are then
      // watched, and br is set last. The one ChangedArea call therefore sees both real corners and
      // not the 0/0 placeholder.
      this.tlProperty.set(tl);
      this.tlProperty.addListener(tlChangedArea);
      this.brProperty.addListener(tlChangedArea);
      this.brProperty.set(br);

      // Top Left Coord
      this.areaBoxFrom.getChildren().add(
          new CoordinatesField(bundle, stylesheets, icon, true, this.tlProperty, stage));

      this.areaBoxFrom.getChildren().add(
          new CoordinatesField(bundle, stylesheets, icon, false, this.tlProperty, stage));

      // Bottom Right Coord
      this.areaBoxTo.getChildren().add(
          new CoordinatesField(bundle, stylesheets, icon, true, this.brProperty, stage));

      this.areaBoxTo.getChildren().add(
          new CoordinatesField(bundle, stylesheets, icon, false, this.brProperty, stage));

			this.maxAllowedFileSize.setEditable(!AppSettings.getInstance().isMultiPoint());
			if( this.maxAllowedFileSize.isEditable() ) {
				// the entered size is checked when the field loses focus
				this.maxAllowedFileSize.focusedProperty().addListener(new ChangeListener() {
					@Override
					public void changed(ObservableValue arg0, Object oldValue, Object newValue) {
						// A newValue of false means the field has just lost focus.
						if(!(Boolean) newValue) {
							String newValueStr = WodDlg.this.maxAllowedFileSize.textProperty().get().trim();
							try {
								// Non-numeric or blank text throws here, and the catch below shows
								// the parse alert and restores the current limit.
								Integer newValue2 = new Integer(newValueStr);
								if( newValue2 != null && newValue2 != WodDlg.this.maxAllowedSize ) {
									// if the new size is smaller or equal to default, use new value
									if( newValue2 <= defaultMaxAllowedSize ) {
										WodDlg.this.maxAllowedSize = newValue2;
										WodDlg.this.onAction(null);
									} else {
										new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon,
												bundle.getString("dlg.wod.size.alert.title"),
												bundle.getString("dlg.wod.size.alert.header"),
												MessageFormat.format(bundle.getString("dlg.wod.size.alert.txt"), defaultMaxAllowedSize.toString()),
												stage).showAndWait();
										WodDlg.this.maxAllowedFileSize.setText(WodDlg.this.maxAllowedSize.toString());
									}
								}
							} catch(Exception ex) {
								new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon,
										bundle.getString("dlg.wod.size.parse.alert.title"),
										bundle.getString("dlg.wod.size.parse.alert.header"),
										MessageFormat.format(bundle.getString("dlg.wod.size.parse.alert.txt"), newValueStr),
										stage).showAndWait();
								WodDlg.this.maxAllowedFileSize.setText(WodDlg.this.maxAllowedSize.toString());
							}
						}
					}
				});
			}
			
			// Runs after all controls and listeners exist, so the restored selections go through
			// the same cascades as user input.
			this.applyLastRequest(requestDir, sep);
      // Computes the first size estimate and button state, whether or not a stored request was
      // found.
      this.onAction(null);

      // Falls back to the first grid when the restored grid is not among the grids allowed for the
      // current area.
      if (!this.comboGrid.getItems()
          .contains(this.comboGrid.getSelectionModel().getSelectedItem()))
        this.comboGrid.getSelectionModel().select(0);

      // The box holding PARAM_NE follows the box holding PARAM_WEATHER_WW: it is selected and
      // locked while that box is ticked, and freed when it is not. If no box carries the weather
      // id, showAW stays null and nothing changes. If several boxes carry it, the last one wins.
      Boolean showAW = null;
      for (CheckBox parameterCheckBox : this.parameterCheckBoxes) {
        int[] paramIds = (int[]) parameterCheckBox.getUserData();
        for (int paramId : paramIds)
          if (paramId == GridLocation.PARAM_WEATHER_WW)
            showAW = parameterCheckBox.isSelected();
      }
      if (showAW != null) {
        for (CheckBox parameterCheckBox : this.parameterCheckBoxes) {
          int[] paramIds = (int[]) parameterCheckBox.getUserData();
          for (int paramId : paramIds)
            if (paramId == GridLocation.PARAM_NE) {
              parameterCheckBox.setSelected(showAW);
              parameterCheckBox.setDisable(showAW);
            }
        }
      }

      // adapt the dialog height to the content
      this.setPrefHeight(stage, scrollPane, content.getPrefHeight(), 154);

    } else
      throw new Exception("Unsupported format '" + wodVersion + "' in wod settings");
  }
  
  /**
   * Reads the stored request from requestDir + sep + name + "." + suffix and copies its values
   * into the controls. A missing file does nothing. Any parse, cast or missing-key error is logged
   * as a warning and stops the restore at that point, so values already applied stay.
   */
  private void applyLastRequest(File requestDir, String sep) {
    String fileSuffix = this.bundle.getString("request.file.suffix");
    File requestFile = new File(requestDir + sep
        + this.bundle.getString("request.wod.filename") + "." + fileSuffix);

    if (requestFile.exists()) {
      try {
        FileStorage fileStorage = new FileStorage();
        String json = fileStorage.readFile(requestFile.getPath(),
            "reading last wod request");

        JsonObject lastRequest = new JsonObject(json);

        // connection type
        Object connectionType = lastRequest.getValue("connectionType");
        if (connectionType != null) {
          // Each box is selected only when its id equals the stored id. The -1 that getRequest
          // writes when no type is chosen therefore deselects all boxes. Each change fires
          // ChangedConnectionType.
          if (this.connectionTypes.size() > 0) {
            double connType = (Double) connectionType;
            for (CheckBox ct : this.connectionTypes)
              ct.setSelected(connType == (Double) ((JsonObject) ct.getUserData())
                  .getValue("id"));
          }
        }

        // The limit is first reset to the default and then lowered with min, so a stored value can
        // only reduce it. With a default of 5000, a stored 8000 gives 5000 and a stored 2000 gives
        // 2000.
        this.maxAllowedSize = this.defaultMaxAllowedSize;
        Object maxFileSize = lastRequest.getValue("maxFileSize");
        if (maxFileSize != null) {
          this.maxAllowedSize = Math.min(this.maxAllowedSize,
              ((Double) maxFileSize).intValue());
        }
        this.maxAllowedFileSize.setText(this.maxAllowedSize.toString());

        // parameters
        Object parameters = lastRequest.getValue("parameters");
        Object aparentWind = null;

        if (parameters != null) {
          JsonArray parametersArray = (JsonArray) parameters;

          // Disabled boxes keep their state. An enabled box is selected when any of its ids maps
          // to a name in the stored list, and deselected otherwise.
          if (this.mappings != null) {
            for (CheckBox parameterCheckBox : this.parameterCheckBoxes) {
              if (!parameterCheckBox.isDisabled()) {
                boolean foundParameterName = false;

                int[] paramIds = (int[]) parameterCheckBox.getUserData();
                for (int paramId : paramIds) {
                  Object parameterName = this.mappings.getValue(new Integer(paramId)
                      .toString());
                  if (parameterName != null && parametersArray.getValues()
                      .contains((String) parameterName))
                    foundParameterName = true;
                }
                if (foundParameterName != parameterCheckBox.isSelected())
                  parameterCheckBox.setSelected(foundParameterName);
              }
            }
          }
        }

        // grid et al
        Double grid = (Double) lastRequest.getValue("grid");
        // Setting the grid fires ChangedGrid, which resets step, period and delay to that grid's
        // defaults. The stored step, delay and period are therefore applied after this line so
        // they win.
        this.comboGrid.setValue(grid);
        
      	JsonArray timeResolutionJson = (JsonArray) lastRequest.getValue(TIME_RESOLUTION);
      	StepRange stepRange = null;
      	// A one-element array becomes a single-value StepRange, which matches how the array read
      	// here is stored. A missing key throws and ends the restore.
      	if( timeResolutionJson.getValues().size()==1 ) {
      		Double timeResolution = (Double) timeResolutionJson.getValues().get(0);
      		stepRange = new StepRange(timeResolution, this.df);
      	} else {
      		stepRange = new StepRange(timeResolutionJson.getValues(), this.df);
      	}
        // Selecting the step fires ChangedStep, which recomputes the allowed periods and delays.
        this.comboTimeSteps.getSelectionModel().select(stepRange);

        Double startTime = (Double) lastRequest.getValue(START_TIME);
        this.comboDelay.setValue(startTime);
        
        if(stepRange !=null) {
        	Double defPeriod = null;
        	Double numSteps = (Double) lastRequest.getValue(TIME_STEPS);
        	// The stored request holds a tick count, not a period. The first period in allPeriods
        	// whose tick count for the stored start time reaches that count is chosen. Example: if
        	// 24 gives 5 ticks and 48 gives 9, a stored count of 9 selects 48. If no period
        	// reaches it, none is selected here.
        	for( int i=0; i<this.allPeriods.size(); i++ ) {
    	 		defPeriod = this.allPeriods.get(i);
        		int max = stepRange.getTicks(startTime, this.allPeriods.get(i)).size();
         		if( max>=numSteps.intValue() ) {
         			this.comboPeriods.getSelectionModel().select(defPeriod);
         			break;
           	};
        	}
        }
      } catch (Exception ex) {
        LogDispatcher.getInstance().log("Reading last wod request: " + ex.getMessage(),
            LogDispatcher.LogLevel.WARNING);
      }
    }
  }
  
  /**
   * Parses a format-1.0 settings object into the lookup maps and fills and wires the combos. The
   * "grid", "periods", "steps", "delay" and "parameters"."restrictions" sections are required, and
   * a missing one throws on access. "connectionTypes" and the grid "areas" may be absent.
   */
  private void setControlsAndListeners_1dot0(JsonObject wodSettings) {
    // ////////// connection types
    this.changedConnectionType = new ChangedConnectionType();
    if (wodSettings.getValue("connectionTypes") != null) {
      JsonObject ctObject = (JsonObject) wodSettings.getValue("connectionTypes");
      if (ctObject.getValue("options") != null) {

        JsonArray ctOptions = (JsonArray) ctObject.getValue("options");
        // The headline is shown only when at least one connection-type option exists.
        this.techRestrictionsHeadline.setVisible(ctOptions.getValues().size() > 0);
        int nextRow = 1;
        for (JsonObject ctOption : (ArrayList<JsonObject>) ctOptions.getValues()) {
          String ct = "";
          // "text" is either a plain string or an object keyed by language code. When the dialog's
          // language is missing from that object, the label text is null.
          if (ctOption.getValue("text") instanceof String)
            ct = (String) ctOption.getValue("text");
          else
            ct = (String) ((JsonObject) ctOption.getValue("text"))
                .getValue(this.bundle.getLocale().getLanguage());
          // This one option text is shown as "Sat" instead.
          if ("Iridium".equals(ct))
            ct = new String("Sat");
          CheckBox ctCheckBox = new CheckBox(ct);
          ctCheckBox.setUserData(ctOption);
          ctCheckBox.selectedProperty().addListener(this.changedConnectionType);
          this.connectionTypes.add(ctCheckBox);
          this.optionsPane.add(ctCheckBox, 0, nextRow++);
        }
      }
    }

    // ////////// grid settings
    JsonObject gridObject = (JsonObject) wodSettings.getValue("grid");
    this.defaultGrid = (Double) gridObject.getValue("default");

    // restrictions
    JsonObject restrictions = (JsonObject) gridObject
        .getValue("restrictions");
    // "areas" may be null and is checked below. periods and steps are read without a check.
    JsonArray periods = (JsonArray) restrictions.getValue("periods");
    JsonArray steps = (JsonArray) restrictions.getValue("steps");
    JsonArray areas = (JsonArray) restrictions.getValue("areas");

    this.parameterExcludedInGridAndStep = new HashMap<>();
    this.parameterExcludedInGrid = new HashMap<>();
    Object parameteresObject = null;
    // Each entry has the form [grid, {"exclude": [names], "withSteps": [steps]}]. With withSteps,
    // the exclusions apply only to the listed steps of that grid; without it, they apply to the
    // whole grid. Entries without "exclude" are ignored, and a later entry for the same grid
    // replaces an earlier one.
    if (restrictions.getValue(PARAMETERS) != null)
      for (JsonArray grid : (ArrayList<JsonArray>) ((JsonArray) restrictions
          .getValue(PARAMETERS)).getValues()) {
        Double gridValue = (Double) grid.getValues().get(0);
        ArrayList<Integer> excluded = new ArrayList<>();
        JsonObject foo = ((JsonObject) grid.getValues().get(1));
        parameteresObject = foo.getValue("exclude");
        Object parameters2 = foo.getValue("withSteps");
        if (parameteresObject != null) {
          for (String excludedParam : (ArrayList<String>) ((JsonArray) parameteresObject)
              .getValues()) {
            excluded
                .add(new Integer(GridLocation.getParameterId(excludedParam)));
          }
          if (parameters2 != null) {
            HashMap<StepRange, ArrayList<Integer>> withStepsExcluded = new HashMap<>();
            for (Object step : ((JsonArray) parameters2).getValues()) {
              Object s = null;

              if (step instanceof Double)
                s = new StepRange((Double) step, this.df);
              else
                s = new StepRange(((JsonArray) step).getValues(), this.df);

              // All listed steps share the same excluded-ids list.
              withStepsExcluded.put((StepRange) s, excluded);
            }
            this.parameterExcludedInGridAndStep.put(gridValue,
                withStepsExcluded);
          } else
            this.parameterExcludedInGrid.put(gridValue, excluded);
        }
      }

    // create hashmaps for faster access
    this.gridDefaults = new HashMap<>();
    this.gridPeriods = new HashMap<>();
    this.gridSteps = new HashMap<>();
    this.gridAreas = new HashMap<>();
    this.parameterAreas = new HashMap<>();
    this.allGrids = new ArrayList<>();
    this.allSteps = new ArrayList<>();
    this.allDelays = new ArrayList<>();
    this.allPeriods = new ArrayList<>();
    this.gridPeriodsWithSteps = new HashMap<>();

    // set items in Grid
    ObservableList<Double> olGrid = FXCollections.observableArrayList();

    // for each grid spacing
    for (JsonArray gridArray : (ArrayList<JsonArray>) ((JsonArray) gridObject
        .getValue("values")).getValues()) {

      // set default values and store in hash by grid
      Double currentGrid = (Double) gridArray.getValue(0);
      this.allGrids.add(currentGrid);
      olGrid.add(currentGrid);
      this.comboGrid.setItems(olGrid);

      // store grid dependent defaults
      ArrayList<Object> gridSpec = new ArrayList<>();
      JsonArray defaultsJA = (JsonArray) gridArray.getValue(1);
      // The list layout (period, StepRange, delay) is what gridDefaults.get(..).get(0/1/2) relies
      // on elsewhere.
      gridSpec.add(defaultsJA.getValue(0));

      Object tmp = defaultsJA.getValue(1);
      if (defaultsJA.getValue(1) instanceof Double)
        gridSpec.add(new StepRange((Double) tmp, this.df));
      else
        gridSpec.add(new StepRange(((JsonArray) tmp).getValues(), this.df));
      gridSpec.add(defaultsJA.getValue(2));
      this.gridDefaults.put(currentGrid, gridSpec);

      // grid restrictions, if available
      HashMap<StepRange, HashMap<String, Double>> gridPeriodsWithSteps = new HashMap<>();
      // Only the first restriction entry whose grid matches is used, because of the break below.
      // Inside that entry, each object without "withSteps" overwrites gridPeriods, and each object
      // with it maps every listed step to its bounds.
      for (Object gridRestrictionObject : periods.getValues()) {
        if (((Double) ((JsonArray) gridRestrictionObject).getValue(0))
            .doubleValue() == currentGrid.doubleValue()) {
          for (int i = 1; i < ((JsonArray) gridRestrictionObject)
              .size(); i++) {
            JsonObject grs = (JsonObject) ((JsonArray) gridRestrictionObject)
                .getValue(i);
            Double minPeriod = (Double) grs.getValue("min");
            Double maxPeriod = (Double) grs.getValue("max");
            HashMap<String, Double> minMaxPeriod = new HashMap<>();
            minMaxPeriod.put("min", minPeriod);
            minMaxPeriod.put("max", maxPeriod);

            if (grs.getValue("withSteps") == null)
              this.gridPeriods.put(currentGrid, minMaxPeriod);
            else {
              JsonArray innerSteps = (JsonArray) grs.getValue("withSteps");
              for (Object step : innerSteps.getValues()) {
                Object s = null;

                if (step instanceof Double)
                  s = new StepRange((Double) step, this.df);
                else
                  s = new StepRange(((JsonArray) step).getValues(), this.df);

                gridPeriodsWithSteps.put((StepRange) s, minMaxPeriod);
              }
              this.gridPeriodsWithSteps.put(currentGrid,
                  gridPeriodsWithSteps);
            }
          }
          break;
        }
      }

      // Values that are neither a number nor an array are skipped. A grid with no matching entry
      // gets an empty list, and ChangedGrid then offers no steps.
      ArrayList<StepRange> gridSteps = new ArrayList<>();
      for (Object stepsObject : steps.getValues()) {
        if (((Double) ((JsonArray) stepsObject).getValue(0)).doubleValue() == currentGrid
            .doubleValue()) {
          JsonArray stepsArray = (JsonArray) ((JsonArray) stepsObject)
              .getValue(1);
          for (Object step : stepsArray.getValues()) {
            if (step instanceof Double){
              StepRange range = new StepRange((Double) step, this.df);
              gridSteps.add(range);
            }
            else if (step instanceof JsonArray) {
              StepRange range = new StepRange(((JsonArray) step).getValues(),
                  this.df);
              gridSteps.add(range);
            }
          }
          break;
        }
      }
      this.gridSteps.put(currentGrid, gridSteps);

      // Only the first matching area entry per grid is kept. A missing lat or lon key leaves that
      // axis unbounded.
      HashMap<String, ArrayList<Object>> gridAreas = new HashMap<>();
      if (areas != null) {
        for (Object gridAreaObject : areas.getValues()) {
          if (((Double) ((JsonArray) gridAreaObject).getValue(0))
              .doubleValue() == currentGrid.doubleValue()) {
            JsonObject x = (JsonObject) ((JsonArray) gridAreaObject)
                .getValue(1);
            JsonArray lat = (JsonArray) x.getValue("lat");
            JsonArray lon = (JsonArray) x.getValue("lon");

            if (lat != null)
              gridAreas.put("lat", (ArrayList<Object>) lat.getValues());
            if (lon != null)
              gridAreas.put("lon", (ArrayList<Object>) lon.getValues());
            break;
          }
        }
      }
      this.gridAreas.put(currentGrid, gridAreas);
    }

    this.changedGrid = new ChangedGrid();
    this.comboGrid.getSelectionModel().selectedItemProperty()
        .addListener(this.changedGrid);

    // Each entry has the form [parameterName, {"areas": [{lat, lon}, ...]}] and is stored under
    // the id that GridLocation derives from the name.
    for (JsonArray jo : (ArrayList<JsonArray>) ((JsonArray) ((JsonObject) wodSettings
        .getValue("parameters")).getValue("restrictions"))
            .getValues()) {
      int paramId = GridLocation.getParameterId((String) jo.getValue(0));
      JsonObject areaObject = (JsonObject) jo.getValue(1);
      ArrayList<HashMap<String, ArrayList<Object>>> paramAreas = new ArrayList<>();
      for (JsonObject obj : (ArrayList<JsonObject>) ((JsonArray) areaObject
          .getValue("areas")).getValues()) {
        JsonArray lat = (JsonArray) obj.getValue("lat");
        JsonArray lon = (JsonArray) obj.getValue("lon");
        HashMap<String, ArrayList<Object>> area = new HashMap<>();
        if (lat != null)
          area.put("lat", (ArrayList<Object>) lat.getValues());
        if (lon != null)
          area.put("lon", (ArrayList<Object>) lon.getValues());
        paramAreas.add(area);
      }
      this.parameterAreas.put(paramId, paramAreas);
    }

  	// ////////// periods
    NumberFormat df2 = NumberFormat.getInstance(this.locale);
    df2.setMaximumFractionDigits(0);
    this.comboPeriods.setConverter(new FormatStringConverter<Double>(df2));
    JsonObject periodObject = (JsonObject) wodSettings.getValue("periods");
    ObservableList<Double> ol1 = FXCollections.observableArrayList();

    for (Object period : ((JsonArray) periodObject.getValue("values")).getValues()) {
      ol1.add((Double) period);
      this.allPeriods.add((Double) period);
    }
    this.comboPeriods.setItems(ol1);

    // init period
    this.changedPeriod = new ChangedPeriod();
    this.comboPeriods.getSelectionModel().selectedItemProperty()
        .addListener(this.changedPeriod);

  	// ////////// steps
    JsonObject timeResolutionObject = (JsonObject) wodSettings.getValue("steps");
    ObservableList<StepRange> ol2 = FXCollections.observableArrayList();
    // Steps can be single numbers or arrays, and both become StepRange objects. Other value types
    // are skipped.
    for (Object timeResolution : ((JsonArray) timeResolutionObject.getValue("values")).getValues()) {
      if (timeResolution instanceof Double) {
        StepRange timeResoluationLiteral = new StepRange((Double) timeResolution, this.df);
        this.allSteps.add(timeResoluationLiteral);
        ol2.add(timeResoluationLiteral);
      }
      else if (timeResolution instanceof JsonArray) {
        StepRange timeResoluationLiteral = new StepRange(((JsonArray) timeResolution).getValues(), this.df);
        this.allSteps.add(timeResoluationLiteral);
        ol2.add(timeResoluationLiteral);
      }
    }
    this.comboTimeSteps.setItems(ol2);
     // init step
    this.changedStep = new ChangedStep();
    this.comboTimeSteps.getSelectionModel().selectedItemProperty()
        .addListener(this.changedStep);

  	// ////////// delay
    NumberFormat df3 = NumberFormat.getInstance(this.locale);
    df3.setMaximumFractionDigits(0);
    this.comboDelay.setConverter(new FormatStringConverter<Double>(df3));
    JsonObject delayObject = (JsonObject) wodSettings.getValue("delay");
    ObservableList<Double> ol3 = FXCollections.observableArrayList();
    for (Object delay : ((JsonArray) delayObject.getValue("values")).getValues()) {
      this.allDelays.add((Double) delay);
      ol3.add((Double) delay);
    }
    this.comboDelay.setItems(ol3);

    // init delay
    this.changedDelay = new ChangedDelay();
    this.comboDelay.getSelectionModel().selectedItemProperty()
        .addListener(this.changedDelay);
    
    // Outside multi-point mode the delay is hidden but still selected, and getRequest still uses
    // it.
    if( !AppSettings.getInstance().isMultiPoint() ) {
    	this.comboDelay.setVisible(false);
    	this.labelComboDelay.setVisible(false);
    }
  }
  
  /**
   * Recomputes the enabled state of parameter ids 0 to 30 in three checks: area, then grid
   * exclusion, then grid-and-step exclusion. Example: an area with lat [-10, 60] and lon [-20, 40]
   * contains tl (55, -10) and br (30, 20), because -10 ≤ 30, 60 ≥ 55, -20 ≤ -10 and 40 ≥ 20, so
   * that parameter stays enabled.
   */
  private void updateDisabledParameters() {

    double left_lon = this.tlProperty.get().getLongitude();
    double right_lon = this.brProperty.get().getLongitude();
    double upper_lat = this.tlProperty.get().getLatitude();
    double lower_lat = this.brProperty.get().getLatitude();

    // PARAM_WIND_V and PARAM_CURRENT_V are skipped and never passed to setDisabledProperty.
    for (int param_id = 0; param_id < 31; param_id++) {
      if (param_id == GridLocation.PARAM_WIND_V || param_id == GridLocation.PARAM_CURRENT_V)
        continue;

      boolean enable_param = true;

      // check region restriction
      ArrayList<HashMap<String, ArrayList<Object>>> areas = this.parameterAreas
          .get(param_id);
      // With area restrictions, the parameter starts disabled and is enabled only by an area that
      // contains the whole selection.
      if (areas != null) {
        enable_param = false;
        for (HashMap<String, ArrayList<Object>> area : areas) {
          ArrayList<Object> lats = area.get("lat");
          ArrayList<Object> lons = area.get("lon");

          if (lats != null && (!((Double) lats.get(0) <= lower_lat
              && (Double) lats.get(1) >= upper_lat)))
            continue;
          if (lons != null && (!((Double) lons.get(0) <= left_lon
              && (Double) lons.get(1) >= right_lon)))
            continue;
          enable_param = true;
          break;
        }
      }
      Double grid = this.comboGrid.getSelectionModel()
          .getSelectedItem();

      if (enable_param && this.parameterExcludedInGrid.containsKey(grid))
        for (Integer i : this.parameterExcludedInGrid.get(grid))
          if (i == param_id) {
            enable_param = false;
            break;
          }

      // Step-specific exclusions are checked only while the parameter is still enabled and only
      // for the step currently selected.
      if (enable_param && this.parameterExcludedInGridAndStep.containsKey(grid)) {
        HashMap<StepRange, ArrayList<Integer>> withSteps = this.parameterExcludedInGridAndStep
            .get(grid);

        StepRange sel_step = this.comboTimeSteps.getSelectionModel()
            .getSelectedItem();
        for (StepRange step : withSteps.keySet()) {
          if (step.equals(sel_step)) {
            ArrayList<Integer> param_ids = withSteps.get(step);
            if (param_ids != null)
              for (Integer i : param_ids)
                if (i == param_id) {
                  enable_param = false;
                  break;
                }
          }
        }
      }

      this.setDisabledProperty(param_id, enable_param);
    }
  }

	/**
	 * Acts only on boxes carrying param_id whose disabled state differs from the requested one.
	 * Disabling always happens. Enabling happens for every id under the MP_WW product; under other
	 * products the sea-ice-cover and sea-surface-temperature boxes stay disabled once disabled.
	 * Disabling does not deselect a box.
	 */
	private void setDisabledProperty(Integer param_id, boolean enable_param) {
		for (CheckBox cb : this.parameterCheckBoxes) {
			int[] ids = (int[]) cb.getUserData();
			for (int id : ids)
				if (id == param_id && cb.isDisabled() == enable_param) {
					if( !enable_param ) {
						// disable parameter if enable_param==false (default)
						cb.setDisable(!enable_param);
					} else if( AppSettings.getInstance().getProduct() == AppSettings.ProductType.MP_WW ) {
						cb.setDisable(!enable_param);
					} else if( id != GridLocation.PARAM_SEA_ICE_COVER && id != GridLocation.PARAM_SEA_SURFACE_TEMP ) {
						cb.setDisable(!enable_param);
					}
				}
		}
	}

	/**
	 * Builds the request JSON from the current selections. When either corner is outside the
	 * extended bounds, it shows an alert and returns null. The area is written as "lats" [lower,
	 * upper] and "lons" [left, right], without any wrap adjustment. A step must be selected,
	 * because selectedItem is dereferenced.
	 */
	public JsonObject getRequest() {

		boolean correctArea = this.tlProperty.get().isWithinExtendedBounds() && this.brProperty.get().isWithinExtendedBounds();
		if (correctArea) {

			JsonObject root = new JsonObject();
			root.putValue("msgType", RequestDialog.Request_Msg_Type.WOD_REQUEST.ordinal());

			JsonObject area = new JsonObject();
			JsonArray lats = new JsonArray();
			lats.getValues().add(this.brProperty.get().getLatitude());
			lats.getValues().add(this.tlProperty.get().getLatitude());

			area.putValue("lats", lats);

			JsonArray lons = new JsonArray();
		
			lons.getValues().add(this.tlProperty.get().getLongitude());
			double bottomRigthLon = this.brProperty.get().getLongitude();
			lons.getValues().add(bottomRigthLon);

			area.putValue("lons", lons);
			root.putValue("region", area);

			
			
			// A limit of zero or below is left out of the request.
			if (this.maxAllowedSize > 0) {
				root.putValue("maxFileSize", this.maxAllowedSize);
			}
			
			// -1 stays in place when no connection-type box is selected. Otherwise the selected
			// box's id and optional fileFormat replace it.
			root.putValue("connectionType", new Double(-1));

			if (this.connectionTypes.size() > 0) {
				for (CheckBox cb : this.connectionTypes) {
					if (cb.isSelected()) {
						JsonObject tmp = (JsonObject) cb.getUserData();
						root.putValue("connectionType",
								new Double((Double) tmp.getValue("id")));
						if (tmp.getValue("fileFormat") != null) {
							root.putValue("fileFormat",
									(String) tmp.getValue("fileFormat"));
						}
					}
				}
			}

			root.putValue("grid", this.comboGrid.getValue());
			StepRange selectedItem = this.comboTimeSteps.getValue();
			root.putValue(WodDlg.TIME_RESOLUTION,selectedItem.toJsonArray());
			// timeSteps is the number of ticks the step range yields for the chosen delay and
			// period. applyLastRequest later turns this count back into a period.
			root.putValue(WodDlg.TIME_STEPS, selectedItem.getTicks(
					this.comboDelay.getValue(),
					this.comboPeriods.getValue()).size());
			root.putValue(WodDlg.START_TIME, this.comboDelay.getValue());

			int bitmask = 1;
			root.putValue("bitmaskWanted", Integer.valueOf(bitmask));

			JsonArray paramdata = new JsonArray();
			try {
				for (CheckBox cb : this.parameterCheckBoxes) { 
					if (cb.isSelected()) {
						int[] ids = (int[]) cb.getUserData();
						for (int id : ids) {
							// Every id of a selected box adds its mapped name, and ids without a
							// name are skipped. A null mappings throws, which is logged, and the
							// request is then returned without "parameters".
							Object parameterName = this.mappings.getValue(new Integer(id).toString());
							if (parameterName != null) {
								paramdata.getValues().add((String) parameterName);
							}
						}
					}
				}

				root.putValue(WodDlg.PARAMETERS, paramdata);

			} catch (Exception ex) {
				LogDispatcher.getInstance().log(
						"Error writing request data: " + ex.getMessage(),
						LogDispatcher.LogLevel.ERROR);
			}

			return root;
		}

		new AlertDlg(Alert.AlertType.ERROR, this.bundle, this.stylesheets, this.icon,
				this.bundle.getString("dlg.wod.title"),
				this.bundle.getString("dlg.wod.alert.header"),
				this.bundle.getString("dlg.wod.alert.txt"), this.stage)
				.showAndWait();

		return null;
	}

	/**
	 * Estimates the download size in kB. For each id of each enabled, selected box, it computes a
	 * byte count from the grid point count and getBits, sums these, and multiplies by the number
	 * of time steps. The result is returned scaled by 0.7 unless a selected connection type uses
	 * the grb format. It returns null when the grid or a corner cannot be read.
	 */
	private Double calculateSize() {

		Double ret = null;

  	
		try {

			// steps stays 0 when period or step range is missing, so the estimate becomes 0 and
			// onAction disables the button.
			int steps = 0;
			try {
				Double peri = this.comboPeriods.getValue();
				// throws if period or step range is not selected
				StepRange sr = this.comboTimeSteps.getValue();
				steps = sr.getTicks(this.comboDelay.getValue(), peri).size(); 
			} catch(Exception ex) {}

			double left_lon = this.tlProperty.get().getLongitude();
			double right_lon = this.brProperty.get().getLongitude();
			// Handles an area that crosses the date line: left 170 and right -170 give right 190,
			// a width of 20.
			if (right_lon <= left_lon)
				right_lon += 360.;
			double upper_lat = this.tlProperty.get().getLatitude();
			double lower_lat = this.brProperty.get().getLatitude();
			double grid = this.comboGrid.getValue();
			// Grid points include both edges. A width of 10 at grid 0.5 gives 10 / 0.5 + 1 = 21
			// columns.
			int numx = (int) ((right_lon - left_lon) / grid) + 1;
			int numz = (int) ((upper_lat - lower_lat) / grid) + 1;

			ret = new Double(0);
			

      for (CheckBox cb : this.parameterCheckBoxes) {
        if (!cb.isDisabled() && cb.isSelected()) {
          int[] ids = (int[]) cb.getUserData();
          for (int id : ids) {
            Integer bits = getBits(id);

            // Example with numx 21, numz 11 and 4 bits: 924 bits, and 924 % 8 = 4, so 12 +
            // floor(115.5) = 127 bytes. That count is odd, so it becomes 128, and the field adds
            // 68 + 128 + 4 = 200 bytes.
            int numbytes = (numx * numz * bits % 8 != 0)
                ? (int) (12 + Math.floor(numx * numz * bits / 8.))
                : (int) (11 + Math.floor(numx * numz * bits / 8.));
            if (numbytes % 2 == 1)
              numbytes++;

            ret += 68 + numbytes + 4;
          }
        }
      }

			if (ret != null) {
				// Continuing the example: 3 such fields over 9 steps give 200 × 3 × 9 = 5400,
				// which becomes 5.4 after dividing by 1000.
				ret *= steps;
				ret /= 1000.; //(get kb)
			}
		
		} catch( Exception ex ) { } 
		
		if (ret == null)
			return null;
		// apply reduction factor, except for the grb file format
		ret *= 0.7;
		for (CheckBox cb : this.connectionTypes) {
      if (cb.isSelected()) {
      	Object fileFormat = ((JsonObject) cb.getUserData()).getValue("fileFormat");
        if (fileFormat != null && "grb".equalsIgnoreCase((String) fileFormat) ) {
          ret /= 0.7;
        }
      }
		}
		
		return ret;
	}

	/**
	 * Runs whenever a corner changes. It rejects a top latitude below the bottom one, refreshes
	 * the parameter exclusions, offers only grids whose area bounds contain the selection, and
	 * re-runs the size check.
	 */
	private class ChangedArea implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {
			if (WodDlg.this.tlProperty.get().getLatitude() < WodDlg.this.brProperty
					.get().getLatitude()) {
				new AlertDlg(Alert.AlertType.ERROR, WodDlg.this.bundle,
						WodDlg.this.stylesheets, WodDlg.this.icon,
						WodDlg.this.bundle.getString("dlg.wod.area.alert.title"), WodDlg.this.bundle
								.getString("dlg.wod.area.alert.header"), WodDlg.this.bundle
								.getString("dlg.wod.area.alert.txt"), WodDlg.this.stage)
						.showAndWait();
				// Restoring the old value fires this listener again, this time with a valid area,
				// before the outer call goes on with the same corners.
				if (observable == WodDlg.this.tlProperty) {
					WodDlg.this.tlProperty.set((GeoPosition) oldValue);
				} else {
					WodDlg.this.brProperty.set((GeoPosition) oldValue);
				}
			}

			WodDlg.this.updateDisabledParameters();

			double left_lon = WodDlg.this.tlProperty.get().getLongitude();
			double right_lon = WodDlg.this.brProperty.get().getLongitude();
			double upper_lat = WodDlg.this.tlProperty.get().getLatitude();
			double lower_lat = WodDlg.this.brProperty.get().getLatitude();

			Set<Double> gridKeys = WodDlg.this.gridAreas.keySet();
			ObservableList<Double> grids = FXCollections.observableArrayList();

			Double sel_item = WodDlg.this.comboGrid.getSelectionModel()
					.selectedItemProperty().get();
			boolean hasSelected = false;
			boolean hasDefault = false;
			for (Double grid : WodDlg.this.allGrids) {
				boolean ok = false;

				// Every grid has a gridAreas entry. An empty entry gives null lats and lons, so
				// that grid is offered for any area.
				if (gridKeys.contains(grid)) {
					HashMap<String, ArrayList<Object>> gridArea = WodDlg.this.gridAreas
							.get(grid);
					ArrayList<Object> lons = gridArea
							.get("lon");
					ArrayList<Object> lats = gridArea
							.get("lat");

					if ((lats == null || ((Double) lats.get(0) <= lower_lat
							&& (Double) lats.get(1) >= upper_lat))
							&& (lons == null
							|| ((Double) lons.get(0) <= left_lon && (Double) lons
									.get(1) >= right_lon)))
						ok = true;
				} else
					ok = true;

				if (ok) {
					grids.add(grid);

					if (grid.equals(sel_item))
						hasSelected = true;

					if (grid.equals(WodDlg.this.defaultGrid))
						hasDefault = true;
				}
			}

			// changedGrid is detached while the list is swapped and reattached before the select
			// below, so only the explicit selection runs the grid cascade.
			WodDlg.this.comboGrid.getSelectionModel().selectedItemProperty()
					.removeListener(WodDlg.this.changedGrid);
			WodDlg.this.comboGrid.setItems(grids);
			WodDlg.this.comboGrid.getSelectionModel().selectedItemProperty()
					.addListener(WodDlg.this.changedGrid);

			// When the previous grid is no longer offered, the default grid is chosen if it is
			// offered, otherwise the first one.
			if (!hasSelected) {
				if (hasDefault) {
					WodDlg.this.comboGrid.getSelectionModel().select(WodDlg.this.defaultGrid);
				} else
					WodDlg.this.comboGrid.getSelectionModel().select(0);
			}

			WodDlg.this.onAction(null);
		}
	}

	/**
	 * Keeps connection types mutually exclusive and derives the size limit from them. The limit is
	 * reset to the default, and if a box was ticked it becomes min(default, that option's "size").
	 * With a default of 5000 and size 2000 the limit is 2000. Unticking the only box leaves 5000.
	 */
	private class ChangedConnectionType implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {

			WodDlg.this.maxAllowedSize = WodDlg.this.defaultMaxAllowedSize;
			if((Boolean)newValue) {
				// if a box is set, the other one is deselected
				for(CheckBox cb: WodDlg.this.connectionTypes) {
					// Other boxes are unticked with this listener detached, so unticking them does
					// not re-enter it and reset the limit.
					if (cb.selectedProperty() != observable && cb.isSelected() ) {
						cb.selectedProperty().removeListener(
								WodDlg.this.changedConnectionType);
						cb.setSelected(false);
						cb.selectedProperty().addListener(
								WodDlg.this.changedConnectionType);
					}
					
					if( cb.isSelected() ) {
						JsonObject obj = (JsonObject)cb.getUserData();
						WodDlg.this.maxAllowedSize = Math.min(WodDlg.this.maxAllowedSize, ((Double)obj.getValue("size")).intValue());
					}
				}
			}

			WodDlg.this.maxAllowedFileSize.textProperty().set(WodDlg.this.maxAllowedSize.toString());

			// recalculate the file size
			WodDlg.this.onAction(null);
		}
	}

	/**
	 * Only the estimate changes with the delay, because the tick count depends on it.
	 */
	private class ChangedDelay implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {
			WodDlg.this.onAction(null);
		}
	}

	/**
	 * Runs the grid cascade. Periods are updated first, still using the old step. The step list is
	 * then filtered to this grid, preferring the grid default over the previous choice; that
	 * selection fires ChangedStep, which updates periods and delays again for the new step.
	 * Finally the grid's default delay is selected and exclusions and size are refreshed.
	 */
	private class ChangedGrid implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {

		  WodDlg.this.updatePeriods(newValue);

			StepRange selectedItem = WodDlg.this.comboTimeSteps.getSelectionModel()
					.selectedItemProperty().get();
			StepRange defaultItem = (StepRange) WodDlg.this.gridDefaults
					.get(newValue).get(1);

			boolean hasSelected = false;
			boolean hasDefault = false;

			ObservableList<StepRange> steps = FXCollections.observableArrayList();
			for (StepRange step : WodDlg.this.allSteps) {
				// Steps keep the order of allSteps, not the order of the grid's own list.
				if (WodDlg.this.gridSteps.get(newValue).contains(step)) {
					steps.add(step);

					if (step.equals(selectedItem))
						hasSelected = true;

					if (step.equals(defaultItem))
						hasDefault = true;
				}
			}

			WodDlg.this.comboTimeSteps.getSelectionModel()
					.selectedItemProperty()
					.removeListener(WodDlg.this.changedStep);
			WodDlg.this.comboTimeSteps.setItems(steps);
			WodDlg.this.comboTimeSteps.getSelectionModel()
					.selectedItemProperty().addListener(WodDlg.this.changedStep);

			// the grid default step is preferred over the previous selection
			if (hasDefault)
				WodDlg.this.comboTimeSteps.getSelectionModel().select(defaultItem);
			else if (hasSelected)
				WodDlg.this.comboTimeSteps.getSelectionModel().select(selectedItem);
			else
				WodDlg.this.comboTimeSteps.getSelectionModel().select(0);

			Double defaultDelay = (Double) WodDlg.this.gridDefaults
					.get(newValue).get(2);
			WodDlg.this.comboDelay.getSelectionModel().select(defaultDelay);

			// run this after updates to periods, steps & c.
			WodDlg.this.updateDisabledParameters();
			WodDlg.this.onAction(null);
		}
	}

	/**
	 * The allowed delays depend on the period, so they are filtered again before the size is
	 * recomputed.
	 */
	private class ChangedPeriod implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {

		  WodDlg.this.updateDelay(newValue);
			WodDlg.this.onAction(null);
		}
	}

	/**
	 * Period bounds and parameter exclusions can depend on the step, so both are refreshed. The
	 * unboxing below throws when no grid is selected.
	 */
	private class ChangedStep implements ChangeListener {
		@Override
		public void changed(ObservableValue observable, Object oldValue,
				Object newValue) {
			double grid = (double) WodDlg.this.comboGrid.getSelectionModel()
					.getSelectedItem();

			WodDlg.this.updatePeriods(grid);
			WodDlg.this.updateDelay(newValue);
			WodDlg.this.updateDisabledParameters();
			WodDlg.this.onAction(null);
		}
	}

	/**
	 * Offers only delays strictly smaller than the selected period. With period 48 and delays [0,
	 * 6, 12, 24, 48, 72], it offers 0, 6, 12 and 24. The previous delay is kept if still allowed,
	 * otherwise the grid default is used, otherwise the first item. With no period selected the
	 * list is empty. The select call fires ChangedDelay because the listener is attached again
	 * first.
	 */
	private void updateDelay(Object newValue) {
    Double oldDelay = WodDlg.this.comboDelay.getSelectionModel()
        .selectedItemProperty().get();
    Double grid = WodDlg.this.comboGrid.getSelectionModel()
        .selectedItemProperty().get();

    Double defaultDelay = (Double) WodDlg.this.gridDefaults
        .get(grid).get(2);

    boolean hasValid = false;
    boolean hasDefault = false;

    ObservableList<Double> delays = FXCollections.observableArrayList();
    for (Double delay : WodDlg.this.allDelays) {
      if (WodDlg.this.comboPeriods.getSelectionModel()
          .getSelectedItem() == null)
        continue;

      if (delay < WodDlg.this.comboPeriods.getSelectionModel()
          .getSelectedItem()) {
        delays.add(delay);

        if (oldDelay != null && delay.doubleValue() == oldDelay.doubleValue())
          hasValid = true;

        // check for grid default
        if (delay.doubleValue() == defaultDelay.doubleValue())
          hasDefault = true;
      }
		}

    WodDlg.this.comboDelay.getSelectionModel().selectedItemProperty()
        .removeListener(WodDlg.this.changedDelay);
    WodDlg.this.comboDelay.setItems(delays);
    WodDlg.this.comboDelay.getSelectionModel().selectedItemProperty()
        .addListener(WodDlg.this.changedDelay);

    if (hasValid)
      WodDlg.this.comboDelay.getSelectionModel().select(oldDelay);
    else if (hasDefault)
      WodDlg.this.comboDelay.getSelectionModel().select(defaultDelay);
    else
      WodDlg.this.comboDelay.getSelectionModel().select(0);
  }

  /**
   * Offers periods within [min, max], inclusive at both ends. The bounds come from gridPeriods, or
   * from gridPeriodsWithSteps when the current step has its own bounds. With min 24, max 120 and
   * periods [12, 24, 48, 96, 168], it offers 24, 48 and 96. The grid default wins over the
   * previous period, the reverse of updateDelay. gridPeriods must hold the grid, otherwise
   * minmax.get throws.
   */
  private void updatePeriods(Object grid) {
    Double oldPeriod = WodDlg.this.comboPeriods
        .getSelectionModel().selectedItemProperty().get();
    StepRange selectedItem = WodDlg.this.comboTimeSteps.getSelectionModel()
        .selectedItemProperty().get();

    Double defaultItem = (Double) WodDlg.this.gridDefaults.get(grid)
        .get(0);

    HashMap<String, Double> minmax = WodDlg.this.gridPeriods.get(grid);
    Double min_period = minmax.get("min");
    Double max_period = minmax.get("max");

    // check for step-dependent min/max period
    if (WodDlg.this.gridPeriodsWithSteps.containsKey(grid)) {
      HashMap<StepRange, HashMap<String, Double>> withSteps = WodDlg.this.gridPeriodsWithSteps
          .get(grid);
      for (StepRange step : withSteps.keySet()) {
        if (step.equals(selectedItem)) {
          HashMap<String, Double> minmax_step = withSteps.get(step);
          min_period = minmax_step.get("min");
          max_period = minmax_step.get("max");
          break;
        }
      }
    }

    boolean hasValid = false;
    boolean hasDefault = false;

    ObservableList<Double> periods = FXCollections.observableArrayList();
    for (Double period : WodDlg.this.allPeriods) {
      if (period < min_period || period > max_period)
        continue;

      periods.add(period);

      if (period.equals(oldPeriod))
        hasValid = true;

      // check for grid default
      if (period.equals(defaultItem))
        hasDefault = true;
    }

    WodDlg.this.comboPeriods.getSelectionModel().selectedItemProperty()
        .removeListener(WodDlg.this.changedPeriod);
    WodDlg.this.comboPeriods.setItems(periods);
    WodDlg.this.comboPeriods.getSelectionModel().selectedItemProperty()
        .addListener(WodDlg.this.changedPeriod);

    // The select call fires ChangedPeriod, which then refreshes the delays and the estimate.
    if (hasDefault)
      WodDlg.this.comboPeriods.getSelectionModel().select(defaultItem);
    else if (hasValid)
      WodDlg.this.comboPeriods.getSelectionModel().select(oldPeriod);
    else
      WodDlg.this.comboPeriods.getSelectionModel().select(0);
  }
  
  /**
   * Called by FXML, by the CheckBox event filter, and internally with null. It applies the
   * weather-parameter mirroring when a box was clicked, shows the estimate, and sets the button
   * state. Example with limit 5000: an estimate of 5.4 enables the button, while 0 (no steps or no
   * parameters) or 6000 disables it.
   */
  @FXML
	void onAction(ActionEvent evt) {
		
  	Boolean showAW = null; // nicht null wenn aw (de-)selektiert wird
  	if( evt!=null && evt.getTarget() instanceof CheckBox ) {
			CheckBox src = (CheckBox) evt.getTarget();
			if( src.getUserData() instanceof int[] ) {
  			for(int id: (int[])src.getUserData()) {
  				if( id == GridLocation.PARAM_WEATHER_WW) {
  					showAW = src.isSelected();
  					System.out.println("needCloudCover: " + showAW);
  				}
  			}
  		}
  	}
  	
  	if( showAW != null ) {
			for (CheckBox parameterCheckBox : this.parameterCheckBoxes) {
				int[] paramIds = (int[]) parameterCheckBox.getUserData();
				for (int paramId : paramIds)
					if (paramId == GridLocation.PARAM_NE) {
						parameterCheckBox.setSelected(showAW);
						parameterCheckBox.setDisable(showAW);
					}
			}
		}

    Double size = calculateSize();
		// The estimate is shown rounded to a whole number in the dialog's locale, followed by the
		// kB unit text.
		this.fileSize.setText(size!=null? String.format(locale, "%.0f", size)+" "+bundle.getString("unit.kb") : "");
		
		// The label check passes only when the limit is positive, an estimate exists and the
		// estimate does not exceed the limit.
		CheckMode checkMode = CheckMode.ALWAYS_FALSE;
		if( this.maxAllowedSize > 0
				&& size != null && this.maxAllowedSize >= size ) {
		 	checkMode = CheckMode.ALWAYS_TRUE;
		}
		this.checkInput(this.fileSize, checkMode);
    // A zero estimate passes the limit check but still disables the button.
    this.submitDisabledProperty.set(checkMode == CheckMode.ALWAYS_FALSE
        || (size != null && size <= 0));
	}

  /**
   * Returns the bits per value that the settings' "bits" object gives for the parameter's mapped
   * name. It returns 4 when bitsMap is null, when the name has no entry, or when the lookup
   * throws, for example because mappings is null.
   */
  private Integer getBits(int paramId) {
    try {
      String parameterName = (String) this.mappings.getValue(
          new Integer(paramId).toString());

      if (this.bitsMap != null && this.bitsMap.getValue(parameterName) != null) {
        return ((Double) this.bitsMap.getValue(parameterName)).intValue();
      }
    } catch (Exception ex) {
      LogDispatcher.getInstance().log("Error receiving parameter mapping",
          LogDispatcher.LogLevel.WARNING);
    }

    // default
    return 4;
  }
}
