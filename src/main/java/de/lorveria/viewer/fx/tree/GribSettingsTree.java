/*
 * Builds a read-only tree view of GRIB settings from a JSON object, all inside the constructor and
 * without keeping any state. The root title gets the meta version and date when both are present.
 * Two expanded branches follow. The durations branch gets one text leaf per duration entry. The
 * mappings branch groups each mapping under center, process and parameter nodes, creating each
 * node on first sight and reusing it afterwards. Each mapping ends in a leaf showing the source
 * and target parameter and level.
 */
package de.lorveria.viewer.fx.tree;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.util.Callback;

public class GribSettingsTree {

    public GribSettingsTree(ResourceBundle rb, SimpleDateFormat dateFormat,
            TreeView gribSettingsTree, JsonObject gribSettings) {
        gribSettingsTree.setCellFactory(new Callback<TreeView, TreeCell>() {
            @Override
            public TreeCell call(TreeView param) {
                return new TextFieldTreeCell();
            }
        });

        String root = rb.getString("tree.gribsettings.root");
        String durationsRoot = rb.getString("tree.gribsettings.duration");
        // The meta keys are read through the resource bundle, not as literals. The plain root
        // title stays unless both the version and the date strings exist.
        if (gribSettings != null && gribSettings.getValue(rb.getString("settings.meta")) != null) {
            JsonObject meta = (JsonObject) gribSettings.getValue(rb.getString("settings.meta"));
            String version = (String) meta.getValue(rb.getString("settings.meta.version"));
            String date = (String) meta.getValue(rb.getString("settings.meta.date"));
            if (version != null && date != null) {
                root = MessageFormat.format(rb.getString("tree.gribsettings.root.meta"), version,
                        date);
            }
        }

        TreeItem rootItem = new TreeItem(root);
        gribSettingsTree.setRoot(rootItem);
        gribSettingsTree.setEditable(false);
        rootItem.setExpanded(true);

        TreeItem mappingsRoot = new TreeItem(rb.getString("tree.gribsettings.mappings"));
        rootItem.getChildren().add(mappingsRoot);
        mappingsRoot.setExpanded(true);

        TreeItem durationItem = new TreeItem(rb.getString("tree.gribsettings.durations"));
        rootItem.getChildren().add(durationItem);
        durationItem.setExpanded(true);

        // A null settings object or a missing "durations" key leaves the durations branch empty
        // but still shown.
        if (gribSettings != null && gribSettings.getValue("durations") != null) {
            JsonArray durationsArray = (JsonArray) gribSettings.getValue("durations");

            for (JsonObject durationObject : (ArrayList<JsonObject>) durationsArray.getValues()) {
                // JSON numbers arrive as Double and are truncated by intValue, so 2.9 becomes 2.
                // Each entry must carry numeric "parameter" and "duration" values.
                int parameterId = ((Double) durationObject.getValue("parameter")).intValue();
                int duration = ((Double) durationObject.getValue("duration")).intValue();
                // The bundle pattern gets the parameter as argument 0 and the duration as argument
                // 1. MessageFormat formats these ints with locale grouping, so 1000 may show as
                // "1,000".
                String text = MessageFormat.format(durationsRoot, parameterId, duration);
                TreeItem durationLeaf = new TreeItem(text);
                durationItem.getChildren().add(durationLeaf);
            }
        }

        // Mappings must carry numeric center, process, parameter, source level and target fields.
        // Each is truncated to int like the durations.
        if (gribSettings != null && gribSettings.getValue("mappings") != null) {
            JsonArray mappingsArray = (JsonArray) gribSettings.getValue("mappings");
            for (JsonObject mapping : (ArrayList<JsonObject>) mappingsArray.getValues()) {
                int center = ((Double) mapping.getValue("center")).intValue();
                // A linear search over existing center nodes makes mappings with the same center,
                // for example two with center 7, share one node. Nodes appear in order of first
                // occurrence, not sorted.
                TreeItem centerItem = null;
                for (Iterator iterator = mappingsRoot.getChildren().iterator(); iterator
                        .hasNext();) {
                    TreeItem treeItem = (TreeItem) iterator.next();
                    if (((Integer) treeItem.getValue()).intValue() == center) {
                        centerItem = treeItem;
                        break;
                    }
                }
                if (centerItem == null) {
                    centerItem = new TreeItem(Integer.valueOf(center));
                    mappingsRoot.getChildren().add(centerItem);
                }

                int process = ((Double) mapping.getValue("process")).intValue();
                TreeItem processItem = null;
                // The same find-or-create step one level down, limited to the children of the
                // chosen center, so equal process numbers under different centers stay separate.
                for (Iterator iterator = centerItem.getChildren().iterator(); iterator.hasNext();) {
                    TreeItem treeItem = (TreeItem) iterator.next();
                    if (((Integer) treeItem.getValue()).intValue() == process) {
                        processItem = treeItem;
                        break;
                    }
                }
                if (processItem == null) {
                    processItem = new TreeItem(Integer.valueOf(process));
                    centerItem.getChildren().add(processItem);
                }

                int parameterId = ((Double) mapping.getValue("parameter")).intValue();
                TreeItem parameterItem = null;
                // The third find-or-create level, again scoped to the chosen process node.
                for (Iterator iterator = processItem.getChildren().iterator(); iterator.hasNext();) {
                    TreeItem treeItem = (TreeItem) iterator.next();
                    if (((Integer) treeItem.getValue()).intValue() == parameterId) {
                        parameterItem = treeItem;
                        break;
                    }
                }
                if (parameterItem == null) {
                    parameterItem = new TreeItem(Integer.valueOf(parameterId));
                    processItem.getChildren().add(parameterItem);
                }

                int levelOrLayerType = ((Double) mapping.getValue("levelOrLayerType")).intValue();
                int levelOrLayerHeight = ((Double) mapping.getValue("levelOrLayerHeight"))
                        .intValue();
                int toParamaterId = ((Double) mapping.getValue("toParameter")).intValue();
                int toLevelOrLayerType = ((Double) mapping.getValue("toLevelOrLayerType"))
                        .intValue();
                int toLevelOrLayerHeight = ((Double) mapping.getValue("toLevelOrLayerHeight"))
                        .intValue();

                // For parameter 33, level type 103 and height 10 mapped to 34/103/10, the leaf
                // text is "33 / 103 / 10  --->  34 / 103 / 10". The paired single-space appends
                // put two spaces on each side of the arrow.
                StringBuilder sb = new StringBuilder();
                sb.append(parameterId);
                sb.append(" / ");
                sb.append(levelOrLayerType);
                sb.append(" / ");
                sb.append(levelOrLayerHeight);
                sb.append(" ");
                sb.append(" ");
                sb.append("--->");
                sb.append(" ");
                sb.append(" ");
                sb.append(toParamaterId);
                sb.append(" / ");
                sb.append(toLevelOrLayerType);
                sb.append(" / ");
                sb.append(toLevelOrLayerHeight);
                TreeItem mappingLeaf = new TreeItem(sb.toString());
                // Leaves are never merged, so two identical mappings produce two identical leaves
                // under the same parameter node.
                parameterItem.getChildren().add(mappingLeaf);
            }
        }

    }
}
