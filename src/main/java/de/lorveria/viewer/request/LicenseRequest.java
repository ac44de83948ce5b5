/*
 * Downloads a license file through downloadFile and reports the outcome in a dialog chosen by the
 * return code and by the multi-point setting. The code is also stored in the optional response
 * object before any dialog appears.
 */
package de.lorveria.viewer.request;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Get license file from server.
 * 
 */
public class LicenseRequest extends HttpRequestBase {
	private ResourceBundle bundle;
	private URL url;
	private Image image;

	public LicenseRequest(Stage stage, ResourceBundle bundle, URL url,
			Image image) {
		this.stage = stage;
		this.bundle = bundle;
		this.url = url;
		this.image = image;
	}

	/**
	 * Send request for new license file to server and save the file.
	 * 
	 * @param request
	 *            json object containing alternative/prepared http request.
	 * @return return code from http server.
	 */
	public int requestLicense(JsonObject request, JsonObject response,
			String destinationPath) {
		// downloadFile treats destinationPath as a folder prefix and names the file from the reply
		// header.
		int responseV2rc = this.downloadFile(request, response,
				destinationPath);
		if (response != null) {
			// Stored as a Double under rc, next to the file path that downloadFile may already
			// have put there.
			response.putValue("rc", new Double(responseV2rc));
		}
		String title = bundle.getString("msg.request.license.title");
		// In multi-point mode only 202 has a license-specific message, and 200 falls through to
		// the generic unhandled dialog. Otherwise 200, 401 and 403 read msg.request.license.<rc>
		// keys, e.g. msg.request.license.200.header.
		if (AppSettings.getInstance().isMultiPoint()) {
			switch (responseV2rc) {
			case 202:
				this.showTypedErrorDialog(bundle, url, image, responseV2rc,
						"license", title);
				break;
			// -2 means a network or local file error; its text comes from the msg.request.all.-2
			// keys.
			case -2:
			case 400:
			case 500:
			case 501:
				this.showErrorDialog(bundle, url, image, responseV2rc, title);
				break;
			default:
				String msg = "License request failed, rc: "
						+ responseV2rc;
				LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
				AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle,
						url, image, title,
						bundle.getString("msg.request.all.unhandled.header"),
						"Return code: " + responseV2rc, stage);
				dialog.showAndWait();
			}
		} else {
			switch (responseV2rc) {
			case 200:
			case 401:
			case 403:
				this.showTypedErrorDialog(bundle, url, image, responseV2rc,
						"license", title);
				break;
			case -2:
			case 400:
			case 500:
			case 501:
				this.showErrorDialog(bundle, url, image, responseV2rc, title);
				break;
			default:
				String msg = "Registration failed, rc: " + responseV2rc;
				LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
				AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle,
						url, image, title,
						bundle.getString("msg.request.all.unhandled.header"),
						"Return code: " + responseV2rc, stage);
				dialog.showAndWait();
			}
		}
		return responseV2rc;
	}
}
