/*
 * Specialises the viewer controller. After the base class stores the speed and consumption
 * profiles, setProfiles opens the configuration dialog through the inherited confirmSave, together
 * with the localized alert title, header and text. editSpeedProfiles edits the first speed profile
 * in a dialog and, on OK, swaps in the edited copy and stores its JSON in AppSettings. setLicense
 * replaces the inherited license property.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.application.dlg.SpeedProfileEditorDlg;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.request.TaskRunner;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.dlg.ConfigurationDlg;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ProfileConfigController extends ViewerController {
	ProfileConfigController(ResourceBundle aResources, URL aLocation, SimpleDateFormat aDateFormat, Image aHeaderImage,
			Image aIcon, DoubleProperty aSpeedUnit, ObjectProperty<Locale> aSelectedLocale,
			StringProperty aTimeOffset, JsonObject aSettings, JsonObject aDefaults, String aTheme, File aFile, String aUnlockKey, TaskRunner aRunner) {
		super(aResources, aLocation, aDateFormat, aHeaderImage, aIcon, aSpeedUnit, aSelectedLocale, aTimeOffset, aSettings, aDefaults, aTheme, aFile, aUnlockKey, aRunner);
	}

	@Override
	public void setProfiles(ObservableList<SpeedProfile> aSpeedProfiles, ObservableList<ConsumptionProfile> aConsumptionProfiles, Stage aStage) {
		super.setProfiles(aSpeedProfiles, aConsumptionProfiles, aStage);
		
		// The e-mail settings from the base class are handed to the dialog next to the default
		// settings.
		JsonObject settings = getEmailSettings();
		confirmSave(new ConfigurationDlg(bundle, url, localtimeOffsetProperty, localeProperty, speedUnitProperty, this, settings, defaultSettings, appVersion,
				dateFormat, logo, icon, aStage), bundle.getString("controllerutil.alert.title"),
				bundle.getString("controllerutil.alert.header"),
				bundle.getString("controllerutil.alert.txt"),
				aStage);
	}

	@Override
	public void editSpeedProfiles(Stage aStage) {
		// Nothing happens for an empty list; otherwise the first entry must be a
		// WindWaveSpeedProfile for the cast to succeed.
		if (speedProfiles.size() > 0)
		{
			WindWaveSpeedProfile existing = (WindWaveSpeedProfile) speedProfiles.get(0);
			SpeedProfileEditorDlg dlg = new SpeedProfileEditorDlg(bundle, url, logo, icon, existing, false, aStage);
			if (dlg.showAndWait().get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
			{
				WindWaveSpeedProfile newProfile = dlg.getNewProfile();
				// The edited copy takes over the name and the deletable and editable flags, so the
				// replacement keeps the identity and permissions of the profile it replaces.
				newProfile.setName(existing.getName());
				newProfile.setDeletable(existing.isDeletable());
				newProfile.setEditable(existing.isEditable());
				// The old entry is removed before the new one is added, so the list never holds
				// both; add appends, so the edited profile ends up last in the list.
				speedProfiles.remove(existing);
				AppSettings.getInstance().setSpeedProfileJson(newProfile.asJSONObject().toJsonString());
				speedProfiles.add(newProfile);
			}
		}
	}

	public void setLicense(ObjectProperty<License> aLicense) {
		this.license = aLicense;
	}
}
