/*
 * Keeps an observable list of voyages whose JSON form is an array of file paths, one per voyage.
 * loadVoyages reads each path through FileStorage, parses the content as a Voyage and records the
 * file on it. A file that fails is logged and reported in a blocking error dialog, and loading
 * goes on with the next file. toJson writes back only the paths of voyages that have a file.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class VoyageList {

    ObservableList<Voyage> voyages = FXCollections.observableArrayList();

    public static VoyageList loadVoyages(final String json, ResourceBundle bundle, URL stylesheetUrl, Image icon,
                                         final Stage stage, final Stage mainstage) {
        final VoyageList voyageList = new VoyageList();
        final FileStorage storage = new FileStorage();
        if (json != null) {
            try {
                final JsonArray array = new JsonArray(json);
                if (array.getValues() != null) {
                    for (Object fileName : array.getValues()) {
                        // The per-file try keeps one broken voyage from stopping the rest. The
                        // outer catch gets a bad list text and anything thrown while reporting a
                        // failure.
                        try {
                            final File file = new File((String) fileName);
                            final String fileContent = storage.readFile(file.getPath(), "voyage");
                            final Voyage voyage = new Voyage(new JsonObject(fileContent));
                            // Records the file so that buildJson can write its path back.
                            voyage.fileProperty().set(file);
                            voyageList.addVoyage(voyage);
                        } catch (Exception e) {
                            LogDispatcher.getInstance().log("Error loading voyage: " + fileName, LogDispatcher.LogLevel.ERROR);
                            // The main stage is hidden while the dialog is open, and shown again
                            // afterwards only if it was showing before.
                            boolean mainstageVisible = mainstage != null && mainstage.isShowing();
                            if(mainstageVisible) {
                                mainstage.hide();
                            }
                            // A non-empty exception message is formatted into the text together
                            // with the file name. Otherwise the plain text is used, with the file
                            // name appended.
                            if (e.getMessage() != null && e.getMessage().length() > 0) {
                                String dlgTxt = MessageFormat.format(bundle.getString("application.load.voyages.alert.txt.withMsg"), fileName, e.getMessage());
                                final AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheetUrl, icon, bundle.getString("application.load.voyages.alert.title"), bundle.getString("application.load.voyages.alert.header"), dlgTxt, stage);
                                // Blocks until the user closes the dialog before the next file is
                                // tried.
                                dialog.showAndWait();
                            } else {
                                final AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheetUrl, icon, bundle.getString("application.load.voyages.alert.title"), bundle.getString("application.load.voyages.alert.header"), bundle.getString("application.load.voyages.alert.txt") + " " + fileName, stage);
                                dialog.showAndWait();
                            }
                            if (mainstageVisible) {
                                mainstage.show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogDispatcher.getInstance().log("While reading voyage list: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            }
        }
        return voyageList;
    }

    /**
     * Returns the live list, so its contents at the time toJson runs are what gets saved.
     */
    public ObservableList<Voyage> getVoyages() {
        return voyages;
    }

    public String toJson() {
        return buildJson().writeIndented(0);
    }

    private JsonArray buildJson() {
        final JsonArray array = new JsonArray();
        for (Voyage voyage : voyages) {
            // Voyages without a file are left out, so they will be missing from the next load.
            if (voyage.getFile() != null) {
                array.getValues().add(voyage.getFile().getPath());
            }
        }
        return array;
    }

    private void addVoyage(Voyage voyage) {
        voyages.add(voyage);
    }
}
