/*
 * Lets the user request or import a license file. requestLicense opens a request dialog and passes
 * it to the ViewerController. When the reply carries code 200 and a file, that file goes to
 * importLicense. importLicense reads the license and checks it against the installation hash. A
 * valid license is copied into the license directory, its details are shown, and it is added to
 * the inherited licenses list; otherwise an error alert is shown.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.application.dlg.LicenseDetailsDlg;
import de.lorveria.viewer.application.dlg.RequestLicenseDlg;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.control.LicenseManager;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

class LicenseRequestHandler extends LicenseManager {

	LicenseRequestHandler(ResourceBundle bundle, URL url, SimpleDateFormat dateFormat, Image aIcon,
			Image aWarnIcon, Image aGreenIcon, String licenseFileLabel, File aConfigFile, String licenseDirPath, ViewerController aIdProv, String aHash) {
		super(bundle, url, dateFormat, aIcon, aWarnIcon, aGreenIcon, licenseFileLabel, aConfigFile, licenseDirPath, aIdProv, aHash);
	}
	@Override
	protected void requestLicense(Stage aStage) {
		// The dialog is given the installation hash and the current license as they stand at this
		// moment.
		RequestLicenseDlg lDlg = new RequestLicenseDlg(bundle, url, dateFormat, installationHash.get(), configFile, licenseFileLabel, currentLicense.get(),alertImage,secondaryImage, tertiaryImage, aStage);
		System.out.println("aaa1");
		lDlg.initOwner(aStage);
		if (lDlg.isValid()) {
			JsonObject lResult = new JsonObject();
			// handleRequest reports its outcome by filling lResult, whose "rc" and "file" keys are
			// read only after it returns.
			idProvider.<RequestLicenseDlg>handleRequest(lDlg, bundle.getString("request.license.filename"), bundle.getString("request.license.context"), aStage, lResult);
			// rc is held as a Double, e.g. 200.0, and cut to the int 200; any other code, or a
			// missing rc or file, ends without importing.
			if (lResult.getValue("rc") != null && lResult.getValue("file") != null &&  Double.valueOf((Double)lResult.getValue("rc")).intValue() == 200) {
				importLicense(new File((String)lResult.getValue("file")),aStage);
			}
		}
	}
	@Override 
	protected void importLicense(File aSrcFile, Stage aStage) {
		//try copy file to license directory, 
		try {
			License lNewLic = readLicense(aSrcFile);
			//Check valid license, if invalid show information
			if (lNewLic != null && lNewLic.isValid(null, installationHash.get()) == true) {
				//Copy license file to directory
				File lFile = new File(licenseDirPath + licenseFileLabel + aSrcFile.getName());
				// REPLACE_EXISTING lets a file of the same name be imported again over the earlier
				// copy.
				Path lPath = Files.copy(aSrcFile.toPath(), lFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				LogDispatcher.getInstance().log("Copying license file to " + lPath.toString(), LogDispatcher.LogLevel.INFO);
				//Reload license Infos from file
				lNewLic = readLicense(lFile);
				//show license information
				LicenseDetailsDlg dlg = new LicenseDetailsDlg(bundle, url, dateFormat, lNewLic, alertImage, secondaryImage, aStage);
				System.out.println("aaa2");
				dlg.initOwner(aStage);
				// The warning must be set before showAndWait, which blocks until the dialog
				// closes.
				if (lNewLic.isTooOldNow()) {
					dlg.setWarning(bundle.getString("request.license.warning"));
				}
				dlg.showAndWait();
				//a known SP_WW license is added again and replaces the current one
				if (lNewLic.getProductType() == AppSettings.ProductType.SP_WW && licenses.contains(lNewLic)) {
					licenses.add(lNewLic);
					licenses.remove(currentLicense.get());
				} else if (!licenses.contains(lNewLic)) {
					licenses.add(lNewLic);
				}
				
			} else {
				// Reached for a license that could not be read (null) or fails the check; nothing
				// is copied.
				AlertDlg dlg = new AlertDlg(Alert.AlertType.ERROR, bundle, url, alertImage, bundle.getString("request.license.alert.title"), bundle.getString("request.license.alert.header"), bundle.getString("request.license.alert.txt"), aStage); 
				dlg.showAndWait();
				
			}
		} catch (IOException e) {
			// An IOException raised in the block, such as a failed copy, is only logged; the user
			// sees no dialog.
			LogDispatcher.getInstance().log("Error copying license file: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
		}
		
	}
}
