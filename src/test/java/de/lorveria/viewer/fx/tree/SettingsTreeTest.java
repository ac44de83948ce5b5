/*
 * Reads the wod section of the bundled WOD-Settings.json, sets its meta format to 2.0 and checks
 * that WodSettingsTree, given the test support's bundle and date format, then leaves the TreeView
 * with a bare root: no children, and a title naming the settings version, date and the changed
 * format.
 */
package de.lorveria.viewer.fx.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.model.FxTestSupport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class SettingsTreeTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Starts the JavaFX toolkit once, before any test of the class runs.
        FxToolkit.registerPrimaryStage();
    }

    /** A settings file bundled with the program, read as ApplicationController reads its section. */
    static JsonObject section(String file, String section) throws Exception {
        // A missing resource makes getResourceAsStream return null, so readAllBytes would then
        // throw NullPointerException.
        try (InputStream in = SettingsTreeTest.class.getResourceAsStream("/de/lorveria/viewer/application/" + file)) {
            return (JsonObject) new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getValue(section);
        }
    }

    @Test
    void wodSettingsOfAnotherFormatShowOnlyTheirTitle() throws Exception {
        JsonObject wod = section("WOD-Settings.json", "wod");
        ((JsonObject) wod.getValue("meta")).putValue("format", 2.0);
        TreeView<Object> view = new TreeView<>();
        new WodSettingsTree(FxTestSupport.BUNDLE, FxTestSupport.utcFormat(), view, wod);
        assertTrue(view.getRoot().getChildren().isEmpty());
        assertEquals("Weather on demand settings 1.0 (2026-01-01, format 2.0)", view.getRoot().getValue());
    }
}
