/*
 * Sends catalog requests through the POST helpers of HttpRequestBase and turns each return code
 * into a saved file or an error dialog. requestCatalog buffers the reply as text and writes it to
 * the given file only on 200. downloadCatalogFile streams the reply straight into a folder and
 * then picks a dialog. Dialog titles and texts come from the resource bundle, keyed by the return
 * code, and which codes get their own message depends on the multi-point setting. Dialogs are
 * shown with showAndWait, so both methods block until the user closes them.
 */
package de.lorveria.viewer.request;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Get wod catalog file from server.
 * 
 */
public class CatalogRequest extends HttpRequestBase {
	/**
	 * Writes the buffered catalog text on a 200 reply; it is created once per request object.
	 */
	private FileStorage catalogWriter;
	private ResourceBundle bundle;
	private URL url;
	private Image image;

	/**
	 * The stage goes into the inherited field so the base-class dialog helpers have an owner
	 * window. Bundle, url and image are passed on to every AlertDlg built here.
	 */
	public CatalogRequest(Stage stage, ResourceBundle bundle, URL url,
			Image image) {
		catalogWriter = new FileStorage();
		this.stage = stage;
		this.bundle = bundle;
		this.url = url;
		this.image = image;
	}

	/**
	 * Send request for catalog to server and save the catalog file.
	 * 
	 * @param request
	 *            json object containing alternative/prepared http request.
	 * @return return code from http server.
	 */
	public int requestCatalog(JsonObject request, File catalog) {
		// Receives the reply body. postRequest fills it only on 200, or with the exception message
		// when it returns -1.
		StringBuffer responseV2 = new StringBuffer();
		int rc = this.postRequest(request, responseV2);
		String title = bundle.getString("msg.request.catalog.title");
		switch (rc) {
		case -2:
			// I/O errors are only logged
			break;
		case 200:// everything ok
			this.catalogWriter.writeFile(catalog.getPath(),
					responseV2.toString(),
					"catalog file content");
			break;
		case 400:
		case 500:
		case 501:
			// Reads msg.request.all.<rc>.header and .txt, e.g. msg.request.all.500.header.
			this.showErrorDialog(bundle, url, image, rc, title);
			break;
		// Reached for -1 and for any status not listed, e.g. 404. For -1 the dialog body is the
		// exception message; for HTTP codes it is usually empty, because the body is read only on
		// 200.
		default:
			String msg = "Catalog request failed, rc: " + rc;
			LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
			AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle, url,
					image, title, bundle.getString("msg.request.all.unhandled.header"), responseV2.toString(),
					stage);
			dialog.showAndWait();
		}
		return rc;
	}

	/**
	 * Send request for grib catalog file as grib file to server and save the
	 * grib file.
	 * 
	 * @param request
	 *            json object containing alternative/prepared http request.
	 * @return return code from http server.
	 */
	public int downloadCatalogFile(JsonObject request, JsonObject response,
			String destinationFolder) {
		int responseV2rc = this.downloadFile(request, response,
				destinationFolder);
		String title = bundle.getString("msg.request.catalog-download.title");
		// Multi-point mode reports 402 with the generic unhandled dialog; only the other branch
		// gives it a catalog-download message.
		if (AppSettings.getInstance().isMultiPoint()) {
			switch (responseV2rc) {
			case 200:
				break;
			case 403:
			case 404:
				// Keys follow msg.request.catalog-download.<rc>, e.g. 404 reads
				// msg.request.catalog-download.404.header.
				this.showTypedErrorDialog(bundle, url, image, responseV2rc,
						"catalog-download", title);
				break;
			// -2 covers both network errors and failures writing the local file, since
			// downloadFile maps every IOException to it.
			case -2:
			case 400:
			case 500:
			case 501:
				this.showErrorDialog(bundle, url, image, responseV2rc, title);
				break;
			// Covers -1 and any other code. Only the number is shown, because downloadFile keeps
			// no reply text.
			default:
				String msg = "Catalog file request failed, rc: "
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
				break;
			case 402:
			case 403:
			case 404:
				this.showTypedErrorDialog(bundle, url, image, responseV2rc,
						"catalog-download", title);
				break;
			case -2:
			case 400:
			case 500:
			case 501:
				this.showErrorDialog(bundle, url, image, responseV2rc, title);
				break;
			default:
				String msg = "Catalog file request failed, rc: "
						+ responseV2rc;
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
