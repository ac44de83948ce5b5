package de.lorveria.viewer.fx.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.model.FxTestSupport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class SettingsTreeTest {

    @BeforeAll
    static void setUp() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /** A settings file bundled with the program, read as ApplicationController reads its section. */
    static JsonObject section(String file, String section) throws Exception {
        try (InputStream in = SettingsTreeTest.class.getResourceAsStream("/de/lorveria/viewer/application/" + file)) {
            return (JsonObject) new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getValue(section);
        }
    }

    static String text(TreeItem<?> item, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(item.getValue()).append('\n');
        for (TreeItem<?> child : item.getChildren()) {
            sb.append(text(child, indent + "  "));
        }
        return sb.toString();
    }

    static String name(int id) {
        String key = "parameter.name." + id;
        return FxTestSupport.BUNDLE.containsKey(key) ? FxTestSupport.BUNDLE.getString(key) : String.valueOf(id);
    }

    @Test
    void gribSettingsTreeShowsMetaMappingsAndDurations() throws Exception {
        TreeView<Object> view = new TreeView<>();
        new GribSettingsTree(FxTestSupport.BUNDLE, FxTestSupport.utcFormat(), view, section("GRIB-Settings.json", "grib"));
        assertEquals("GRIB settings 1.0 (2026-01-01)\n"
                + "  Mappings\n    98\n      145\n        49\n          49 / 1 / 0  --->  32 / 105 / 10\n"
                + "  Durations\n    Parameter 19: 6 h\n", text(view.getRoot(), ""));
    }

    @Test
    void wodSettingsTreeShowsGridsRestrictionsPeriodsStepsAndDelay() throws Exception {
        JsonObject wod = section("WOD-Settings.json", "wod");
        TreeView<Object> view = new TreeView<>();
        new WodSettingsTree(FxTestSupport.BUNDLE, FxTestSupport.utcFormat(), view, wod);
        assertEquals("Weather on demand settings 1.0 (2026-01-01, format 1.0)\n"
                + "  Grids\n"
                + "    0.25\n      Periods 24 - 72\n      Steps 1 / 3 / 1 (-24), 3\n      Default 48 / 1 (-24), 3 / 0\n"
                + "      Restricted to lat 30 to 72, lon -30 to 45\n"
                + "    0.5\n      Periods 24 - 120\n      Steps 3 / 6 / 3 (-72), 6\n      Default 72 / 3 / 0\n"
                + "    1.0\n      Periods 24 - 168\n      Periods 24 - 240, with step 12\n      Steps 6 / 12\n      Default 120 / 6 / 0\n"
                + "    Default 0.5\n"
                + "  Parameter restrictions\n"
                + "    " + name(5) + "\n      Excluded in grid 1.0\n"
                + "    " + name(6) + "\n      Excluded in grid 1.0\n"
                + "    " + name(21) + "\n      Excluded in grid 0.25\n        with step 1.0\n"
                + "    " + name(29) + "\n      Area lat 40 to 90\n      Area lat -90 to -40\n"
                + "  Periods\n    24 / 48 / 72 / 96 / 120 / 168 / 240\n"
                + "  Steps\n    1 / 3 / 6 / 12 / 1 (-24), 3 / 3 (-72), 6\n"
                + "  Delay\n    0 / 6 / 12 / 24\n", text(view.getRoot(), ""));

        // another settings format shows only its title
        ((JsonObject) wod.getValue("meta")).putValue("format", 2.0);
        new WodSettingsTree(FxTestSupport.BUNDLE, FxTestSupport.utcFormat(), view, wod);
        assertTrue(view.getRoot().getChildren().isEmpty());
        assertEquals("Weather on demand settings 1.0 (2026-01-01, format 2.0)", view.getRoot().getValue());
    }
}
