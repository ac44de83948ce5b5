/*
 * Builds a read-only tree view of WOD settings from a JSON object. The constructor stores the
 * bundle, settings and root item in fields, sets a title from the meta data, and fills the tree
 * only when settings exist and the format number is missing or exactly 1.0. Filling adds sections
 * in a fixed order: grid, parameter restrictions, periods, steps and delay. Each section appears
 * only when its data is present. Helper methods turn JSON arrays into display text with two
 * locale-aware number formats and append child items to nodes passed in or to the shared root.
 */
package de.lorveria.viewer.fx.tree;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.model.StepRange;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.util.Callback;

public class WodSettingsTree {

    /**
     * Literal JSON keys for the settings body. The meta keys, by contrast, come from the resource
     * bundle.
     */
    public static final String GRID_KEY = "grid";
    public static final String VALUES_KEY = "values";
    public static final String RESTRICTIONS_KEY = "restrictions";
    public static final String STEPS_KEY = "steps";
    public static final String PERIODS_KEY = "periods";
    public static final String DELAY_KEY = "delay";
    public static final String DEFAULT_KEY = "default";
    public static final String AREAS_KEY = "areas";
    public static final String PARAMETERS_KEY = "parameters";
    public static final String LAT_KEY = "lat";
    public static final String LON_KEY = "lon";
    public static final String MIN_KEY = "min";
    public static final String MAX_KEY = "max";
    public static final String EXCLUDE_KEY = "exclude";
    public static final String WITH_STEPS_KEY = "withSteps";
    /**
     * The settings, root item and bundle are shared between the constructor and the builders, so
     * buildTree must run only after all three are assigned.
     */
    private JsonObject settings;
    private TreeItem<String> wodSettingsRoot;
    private ResourceBundle rb;

    public WodSettingsTree(ResourceBundle rb, SimpleDateFormat dateFormat, TreeView wodSettingsTree,
            JsonObject wodSettings) {
        this.rb = rb;
        this.settings = wodSettings;
        wodSettingsTree.setCellFactory(new Callback<TreeView, TreeCell>() {
            @Override
            public TreeCell call(TreeView param) {
                return new TextFieldTreeCell();
            }
        });
        String title = rb.getString("tree.wodsettings.root");
        Double format = null;
        if (wodSettings != null && wodSettings.getValue(rb.getString("settings.meta")) != null) {
            JsonObject meta = (JsonObject) wodSettings.getValue(rb.getString("settings.meta"));
            format = (Double) meta.getValue(rb.getString("settings.meta.format"));
            String version = (String) meta.getValue(rb.getString("settings.meta.version"));
            String date = (String) meta.getValue(rb.getString("settings.meta.date"));
            // The format number uses the bundle locale with pattern "#0.0". For example 1 gives
            // "1.0" and 1.25 gives "1.2" under DecimalFormat's default half-even rounding. "?"
            // stands in the title when no format is given.
            DecimalFormat dcf = (DecimalFormat) NumberFormat.getNumberInstance(rb.getLocale());
            dcf.applyPattern("#0.0");
            String formatString = "?";
            if (format != null) {
                formatString = dcf.format(format);
            }
            if (version != null && date != null) {
                title = MessageFormat.format(rb.getString("tree.wodsettings.root.meta"), version,
                        date, formatString);
            }
        }
        wodSettingsRoot = new TreeItem(title);
        wodSettingsTree.setRoot(wodSettingsRoot);
        wodSettingsTree.setEditable(false);
        wodSettingsRoot.setExpanded(true);
        if (wodSettings != null) {
            // Any other format, for example 2.0, gives a root title with no children, as does a
            // null settings object.
            if (format == null || format.doubleValue() == 1.0) {
                buildTree();
            }
         }
    }

    private void buildTree() {
        // The "#0" pattern rounds to whole numbers: 12.6 gives "13" and 12.5 gives "12" under
        // half-even rounding.
        DecimalFormat whichIsLikeInt = (DecimalFormat) NumberFormat.getNumberInstance(rb
                .getLocale());
        whichIsLikeInt.applyPattern("#0");
        DecimalFormat whichIsReal = (DecimalFormat) NumberFormat.getNumberInstance(rb.getLocale());
        // The "#0.0#" pattern shows one or two decimals: 3 gives "3.0" and 3.456 gives "3.46".
        whichIsReal.applyPattern("#0.0#");
        // grid stays null without a "grid" key, which makes the restriction builder skip the
        // grid-based exclusions.
        JsonObject grid = null;
        if (this.settings.getValue(GRID_KEY) != null) {
            TreeItem gridTreeItem = new TreeItem(rb.getString("tree.wodsettings.grids"));
            wodSettingsRoot.getChildren().add(gridTreeItem);
            grid = (JsonObject) settings.getValue(GRID_KEY);
            buildGrid(whichIsLikeInt, whichIsReal, gridTreeItem, grid);
         }
        JsonArray restrictionsArray = null;
        if (settings.getValue(PARAMETERS_KEY) != null) {
            JsonObject parameters = (JsonObject) settings.getValue(PARAMETERS_KEY);

            if (parameters.getValue(RESTRICTIONS_KEY) != null) {
                restrictionsArray = (JsonArray) parameters.getValue(RESTRICTIONS_KEY);
            }
        }
        // Always called, even with no restrictions and no grid. It adds its section only if at
        // least one parameter yields a node.
        buildParameterRestrictions(whichIsLikeInt, whichIsReal, grid, restrictionsArray);

        // Periods and delay share buildPlainValues, so their "values" arrays must hold plain
        // numbers only, while steps accept mixed entries.
        if (settings.getValue(PERIODS_KEY) != null) {
            TreeItem periodsTreeItem = new TreeItem(rb.getString("tree.wodsettings.periods"));
            wodSettingsRoot.getChildren().add(periodsTreeItem);
            JsonObject periodsObject = (JsonObject) settings.getValue(PERIODS_KEY);
            buildPlainValues(whichIsLikeInt, periodsTreeItem, periodsObject);
         }
        if (settings.getValue(STEPS_KEY) != null) {
            TreeItem stepsTreeItem = new TreeItem(rb.getString("tree.wodsettings.steps"));
            wodSettingsRoot.getChildren().add(stepsTreeItem);
            JsonObject stepsObject = (JsonObject) settings.getValue(STEPS_KEY);
            buildStepValues(whichIsLikeInt, stepsTreeItem, stepsObject);
         }
        if (settings.getValue(DELAY_KEY) != null) {
            TreeItem delayTreeItem = new TreeItem(rb.getString("tree.wodsettings.delay"));
            wodSettingsRoot.getChildren().add(delayTreeItem);
            JsonObject delayObject = (JsonObject) settings.getValue(DELAY_KEY);
            buildPlainValues(whichIsLikeInt, delayTreeItem, delayObject);
        }
     }

    /**
     * Scans parameter ids 0 to 30 in turn, so ids outside that range never show up. For each id it
     * looks at two sources. First come "parameters.restrictions" entries of the form [name,
     * {areas}] whose name maps to the id through GridLocation.getParameterId. Second come grid
     * restriction entries [gridValue, {exclude, withSteps}] whose exclude list names the id. The
     * parameter node exists only if one of them matched, and the section root is created once, on
     * the first such node. The caller ignores the returned root.
     */
    private TreeItem<String> buildParameterRestrictions(DecimalFormat whichIsLikeInt,
            DecimalFormat whichIsReal, JsonObject gridSettings, JsonArray parametersRestrictions) {
        TreeItem<String> rootItem = null;

        for (int parameterId = 0; parameterId < 31; parameterId++) {
            TreeItem<String> parameterItem = null;

            if (parametersRestrictions != null) {
                for (Object o : parametersRestrictions.getValues()) {
                    int searchedId = GridLocation.getParameterId((String) ((JsonArray) o)
                            .getValue(0));

                    if (searchedId == parameterId) {
                        JsonObject parameterRestrictions = (JsonObject) ((JsonArray) o).getValue(1);
                        // A matching entry without "areas" creates no node. One with areas gets
                        // one area child per area object.
                        if (parameterRestrictions.getValue(AREAS_KEY) != null) {
                            parameterItem = new TreeItem(parameterName(parameterId));
                            for (JsonObject area : (ArrayList<JsonObject>) ((JsonArray) parameterRestrictions
                                    .getValue(AREAS_KEY)).getValues()) {
                                addArea(whichIsLikeInt, parameterItem, area);
                            }

                        }
                    }
                }
            }
            if (gridSettings != null) {
                JsonObject restrictionsObject = (JsonObject) gridSettings.getValue(RESTRICTIONS_KEY);
                if (restrictionsObject != null) {
                    if (restrictionsObject.getValue(PARAMETERS_KEY) != null) {

                        JsonArray parametersArray = (JsonArray) restrictionsObject
                                .getValue(PARAMETERS_KEY);

                        // Each grid entry holds the grid value at index 0 and its restriction
                        // object at index 1.
                        for (JsonArray parameterArray : (ArrayList<JsonArray>) parametersArray
                                .getValues()) {
                            Double gridValue = (Double) parameterArray.getValues().get(0);
                            JsonObject parameterObject = (JsonObject) parameterArray.getValues()
                                    .get(1);
                            Object excludeObject = parameterObject.getValue(EXCLUDE_KEY);
                            Object withStepsObject = parameterObject.getValue(WITH_STEPS_KEY);
                            if (excludeObject != null) {
                                for (String paramName : (ArrayList<String>) ((JsonArray) excludeObject)
                                        .getValues()) {
                                    int searchedId = GridLocation.getParameterId(paramName);

                                    if (searchedId == parameterId) {
                                        // Without areas the node is created here on the first
                                        // exclusion, so exclusions alone are enough to list a
                                        // parameter.
                                        if (parameterItem == null) {
                                            parameterItem = new TreeItem(parameterName(parameterId));
                                        }

                                        // One child per grid value that excludes this parameter,
                                        // labelled with the value in one-or-two-decimal form, for
                                        // example "2.5".
                                        TreeItem gridValueItem = new TreeItem(rb
                                                .getString("tree.wodsettings.excludedInGrid")
                                                + " " + whichIsReal.format(gridValue));
                                        parameterItem.getChildren().add(gridValueItem);

                                        // Every step listed for that grid value becomes a child of
                                        // the grid value node, not of the parameter node.
                                        if (withStepsObject != null) {

                                            for (Object stepValueObject : ((JsonArray) withStepsObject)
                                                    .getValues()) {
                                                Double stepValue = null;
                                                StepRange stepRange = null;
                                                // A step is either a single number or an array. Both
                                                // are wrapped in a StepRange with the decimal
                                                // format, and its text is shown after the bundle
                                                // label.
                                                if (stepValueObject instanceof Double) {
                                                    stepRange = new StepRange(
                                                            (Double) stepValueObject,
                                                            whichIsReal);
                                                } else {
                                                    stepRange = new StepRange(
                                                            ((JsonArray) stepValueObject)
                                                                    .getValues(), whichIsReal);
                                                }
                                                TreeItem stepValueItem = new TreeItem(
                                                        rb.getString("tree.wodsettings.excludedInGrid.withStep")
                                                                + " " + stepRange.toString());
                                                gridValueItem.getChildren().add(stepValueItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
            if (parameterItem != null) {
                if (rootItem == null) {
                    rootItem = new TreeItem<String>(
                            rb.getString("tree.wodsettings.parameterRestrictions"));
                    wodSettingsRoot.getChildren().add(rootItem);
                }
                rootItem.getChildren().add(parameterItem);

            }
        }
        return rootItem;
    }

    /**
     * Looks up "parameter.name.<id>" in the bundle. If the lookup throws, for example on a missing
     * key, the id's digits are used instead, so 7 gives "7".
     */
    private String parameterName(int parameterId) {
        try {
            return rb.getString("parameter.name." + parameterId);
        } catch (Exception e) {

        }
        return new Integer(parameterId).toString();
    }

    /**
     * Requires "restrictions" in the grid object with "periods" and "steps" arrays. Only "areas"
     * may be absent, because addRestrictedAreas alone checks for null. Each "values" entry [dotId,
     * defaults] becomes a node labelled with dotId in decimal form. Its children come in order:
     * periods, steps, defaults, restricted area. A final leaf shows the grid's "default" dot id.
     */
    private void buildGrid(DecimalFormat whichIsLikeInt, DecimalFormat whichIsReal,
            TreeItem gridTreeItem, JsonObject gridObject) {
        JsonObject restrictions = (JsonObject) gridObject.getValue(RESTRICTIONS_KEY);
        JsonArray periods = (JsonArray) restrictions.getValue(PERIODS_KEY);
        JsonArray steps = (JsonArray) restrictions.getValue(STEPS_KEY);
        JsonArray areas = (JsonArray) restrictions.getValue(AREAS_KEY);

        JsonArray valuesArray = (JsonArray) gridObject.getValue(VALUES_KEY);
        for (JsonArray valuesObject : (ArrayList<JsonArray>) valuesArray.getValues()) {
            Double dotId = (Double) valuesObject.getValue(0); // dotId
            TreeItem valueTreeItem = new TreeItem(whichIsReal.format(dotId));
            gridTreeItem.getChildren().add(valueTreeItem);

            addPeriods(whichIsLikeInt, periods, dotId, valueTreeItem);

            addSteps(whichIsLikeInt, steps, dotId, valueTreeItem);

            JsonArray defaultGridValuesArray = (JsonArray) valuesObject.getValue(1);
            addDefaultItem(whichIsLikeInt, valueTreeItem, defaultGridValuesArray);

            addRestrictedAreas(whichIsLikeInt, areas, dotId, valueTreeItem);

        }
        Double defaultValueDotId = (Double) gridObject.getValue(DEFAULT_KEY);
        String defaultValueText = rb.getString("tree.wodsettings.default") + " "
                + whichIsReal.format(defaultValueDotId);
        gridTreeItem.getChildren().add(new TreeItem(defaultValueText));
    }

    private void addDefaultItem(DecimalFormat whichIsLikeInt, TreeItem valueTreeItem,
            JsonArray defaultGridValuesArray) {
        StringBuilder sb = formatValues(whichIsLikeInt, defaultGridValuesArray);
        TreeItem defaultValuesTreeItem = new TreeItem(rb.getString("tree.wodsettings.default")
                + " " + sb.toString());
        valueTreeItem.getChildren().add(defaultValuesTreeItem);
    }

    private void addPeriods(DecimalFormat whichIsLikeInt, JsonArray periods, Double dotId,
            TreeItem valueTreeItem) {
        for (Object o : periods.getValues()) {
            // Dot ids are matched by exact double equality, so 2.5 matches only an entry whose
            // first element is 2.5. Every element after index 0 of the matched entry is one period
            // object.
            if (((Double) ((JsonArray) o).getValue(0)).doubleValue() == dotId.doubleValue()) { // dot
                for (int i = 1; i < ((JsonArray) o).size(); i++) {
                    JsonObject periodObject = (JsonObject) ((JsonArray) o).getValue(i); // periode
                    StringBuilder sb = formatRange(whichIsLikeInt, periodObject);
                    String periodText = rb.getString("tree.wodsettings.periods") + " "
                            + sb.toString();
                    TreeItem periodsItem = new TreeItem(periodText);
                    valueTreeItem.getChildren().add(periodsItem);
                }
                // Only the first entry for a dot is used, and later entries for the same dot are
                // ignored.
                break;
            }
        }
    }

    private void addRestrictedAreas(DecimalFormat whichIsLikeInt, JsonArray restrictedAreas,
            Double dotId, TreeItem valueTreeItem) {
        if (restrictedAreas == null) {
            return;
        }
        for (Object areaObject : restrictedAreas.getValues()) {
            // The area entry has the form [dotId, {lat, lon}]. As with periods, only the first
            // matching entry adds a child, because of the break.
            if (((Double) ((JsonArray) areaObject).getValue(0)).doubleValue() == dotId
                    .doubleValue()) { // restricted area
                JsonObject restrictedAreaObject = (JsonObject) ((JsonArray) areaObject).getValue(1); // area
                StringBuilder sb = formatCoordinates(whichIsLikeInt, restrictedAreaObject);
                String resultText = rb.getString("tree.wodsettings.areas.restricted") + " "
                        + sb.toString();
                TreeItem areaItem = new TreeItem(resultText);
                valueTreeItem.getChildren().add(areaItem);
                break;
            }
        }
    }

    private void addSteps(DecimalFormat whichIsLikeInt, JsonArray steps, Double dotId,
            TreeItem valueTreeItem) {
        // Step entries have the form [dotId, values]. The first one matching the dot adds a single
        // child with all its values joined.
        for (Object stepsObject : steps.getValues()) {
            if (((Double) ((JsonArray) stepsObject).getValue(0)).doubleValue() == dotId
                    .doubleValue()) {
                JsonArray stepValues = (JsonArray) ((JsonArray) stepsObject).getValue(1);
                StringBuilder sb = formatMixedValues(whichIsLikeInt, stepValues);
                TreeItem stepsValuesItem = new TreeItem(rb.getString("tree.wodsettings.steps") + " "
                        + sb.toString());
                valueTreeItem.getChildren().add(stepsValuesItem);
                break;
            }
        }
    }

    /**
     * The whole mixed "values" array becomes one leaf under the steps section.
     */
    private void buildStepValues(DecimalFormat whichIsLikeInt, TreeItem stepsTreeItem,
            JsonObject stepsObject) {
        JsonArray veryMixedArray = (JsonArray) stepsObject.getValue(VALUES_KEY);
        StringBuilder sb = formatMixedValues(whichIsLikeInt, veryMixedArray);
        stepsTreeItem.getChildren().add(new TreeItem(sb.toString()));
    }

    /**
     * One leaf joins all numbers with " / ". It is used for both periods and delay, so the
     * parameter name does not restrict it to periods.
     */
    private void buildPlainValues(DecimalFormat whichIsLikeInt, TreeItem periodsTreeItem,
            JsonObject jsonObject) {
        JsonArray allTheArray = (JsonArray) jsonObject.getValue(VALUES_KEY);
        StringBuilder sb = formatNumbers(whichIsLikeInt, allTheArray);
        periodsTreeItem.getChildren().add(new TreeItem(sb.toString()));
    }

    private void addArea(DecimalFormat whichIsLikeInt, TreeItem parameterItem,
            JsonObject areaObject) {
        StringBuilder sb = formatCoordinates(whichIsLikeInt, areaObject);
        String areaText = rb.getString("tree.wodsettings.area") + " " + sb.toString();
        TreeItem areaItem = new TreeItem(areaText);
        parameterItem.getChildren().add(areaItem);
    }

    /**
     * lat and lon are each [min, max] arrays, fed as arguments 0 and 1 into bundle patterns after
     * whole-number formatting. The comma appears only when both exist, and neither gives an empty
     * text. For lat [40, 60] and lon [-10, 5] the result is the lat text, ", ", then the lon text.
     */
    private StringBuilder formatCoordinates(DecimalFormat whichIsLikeInt,
            JsonObject restrictedAreaObject) {
        StringBuilder sb = new StringBuilder();
        Object latObject = restrictedAreaObject.getValue(LAT_KEY);
        Object lonObject = restrictedAreaObject.getValue(LON_KEY);
        if (latObject != null) {
            JsonArray minMaxArray = (JsonArray) latObject;
            sb.append(MessageFormat.format(rb.getString("tree.wodsettings.lat"),
                    whichIsLikeInt.format(minMaxArray.getValue(0)),
                    whichIsLikeInt.format(minMaxArray.getValue(1))));
        }
        if (latObject != null && lonObject != null) {
            sb.append(", ");
        }
        if (lonObject != null) {
            JsonArray minMaxArray = (JsonArray) lonObject;
            sb.append(MessageFormat.format(rb.getString("tree.wodsettings.lon"),
                    whichIsLikeInt.format(minMaxArray.getValue(0)),
                    whichIsLikeInt.format(minMaxArray.getValue(1))));
        }
        return sb;
    }

    /**
     * Requires numeric "min" and "max". For min 0 and max 72 the text is "0 - 72". With
     * "withSteps", the bundle label follows directly with no space before it, then a space and the
     * steps in mixed form.
     */
    private StringBuilder formatRange(DecimalFormat whichIsLikeInt, JsonObject periodObject) {
        StringBuilder sb = new StringBuilder();
        Double min = (Double) periodObject.getValue(MIN_KEY);
        Double max = (Double) periodObject.getValue(MAX_KEY);
        sb.append(whichIsLikeInt.format(min));
        sb.append(" - ");
        sb.append(whichIsLikeInt.format(max));
        if (periodObject.getValue(WITH_STEPS_KEY) != null) {
            JsonArray steps = (JsonArray) periodObject.getValue(WITH_STEPS_KEY);
            sb.append(rb.getString("tree.wodsettings.withStep")+" ");
            sb.append(formatMixedValues(whichIsLikeInt, steps));
        }
        return sb;
    }

    private StringBuilder formatValues(DecimalFormat whichIsLikeInt, JsonArray gridValues) {
        return formatMixedValues(whichIsLikeInt, gridValues);
    }

    // Entries are single numbers or arrays of pairs; the second value of a pair is shown as " (-x)".
    private StringBuilder formatMixedValues(DecimalFormat whichIsLikeInt, JsonArray veryMixedArray) {
        // For [6, [12, 3, 24, 6]] the outer loop writes "6", then " / ". The inner loop writes
        // "12", " (-3)", ", 24", " (-6)", which gives "6 / 12 (-3), 24 (-6)". An entry that is
        // neither number nor array adds only its separator, and an empty array gives an empty
        // text.
        StringBuilder sb = new StringBuilder();
        int outerC = 0;
        for (Object mp : veryMixedArray.getValues()) {
            if (outerC > 0) {
                sb.append(" / ");
            }
            if (mp instanceof Double) {
                sb.append(whichIsLikeInt.format((Double) mp));
            } else if (mp instanceof JsonArray) {
                int inneC = 0;

                for (Object value : ((JsonArray) mp).getValues()) {
                    // A comma goes before every even index except the first, so it separates pairs
                    // rather than single values.
                    if (inneC > 0 && inneC % 2 == 0) {
                        sb.append(", ");
                    }
                    if (inneC % 2 == 1) {
                        sb.append(" (-");
                        sb.append(whichIsLikeInt.format((Double) value));
                        sb.append(")");
                    } else {
                        sb.append(whichIsLikeInt.format((Double) value));
                    }
                    inneC++;
                }
            }
            outerC++;
        }
        return sb;
    }

    private StringBuilder formatNumbers(DecimalFormat format, JsonArray allTheArray) {
        StringBuilder sb1 = new StringBuilder();
        int c = 0;
        // Every entry is treated as a Double, so the array must hold numbers only. [0, 6, 12]
        // gives "0 / 6 / 12".
        for (Double d : (ArrayList<Double>) allTheArray.getValues()) {
            if (c > 0) {
                sb1.append(" / ");
            }
            sb1.append(format.format(d));
            c++;
        }
        return sb1;
    }
}
