/*
 * Holds the HTTP handling shared by the request classes: each call opens a new connection to one
 * server URL, posts the JSON request as a form field named message and reads the reply.
 * postRequest collects the reply as text, while downloadFile streams it into a file named by the
 * server. Both map failures to negative codes, -2 for I/O and -1 for anything else, so callers can
 * switch on one int for HTTP statuses and local errors alike. The connection field keeps the last
 * opened connection so a subclass can disconnect it from another thread.
 */
package de.lorveria.viewer.request;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Base class for common http connection handling.
 * 
 */
public class HttpRequestBase {
	/**
	 * Size of the char and byte buffers used to copy reply bodies.
	 */
	protected static final int BUFFER_SIZE = 4096;
	/**
	 * Exception error code for post calls.
	 */
	public static final int RC_EXCEPTION = -1;
	/**
	 * I/O error code for post calls.
	 */
	public static final int RC_IO_ERROR = -2;
	/**
	 * Owner window for the dialogs; each subclass constructor assigns it.
	 */
	protected Stage stage;
	/**
	 * Resolved once when the class loads: the viewer.server.url system property wins, then the
	 * VIEWER_SERVER_URL environment variable, then a built-in default. Changing either one later
	 * has no effect.
	 */
	protected static String SERVER_URL = System.getProperty("viewer.server.url", System.getenv().getOrDefault("VIEWER_SERVER_URL", "https://data.forecast-service.example:9377/"));
	/**
	 * Overwritten by every postRequest or downloadFile call, so it always refers to the most
	 * recently opened connection.
	 */
	protected HttpURLConnection connection;

	protected int postRequest(JsonObject request, StringBuffer responseV2) {
		String jrv2 = request.toJsonString();
		int responseV2rc = 0;
		try {
			URL url = new URL(SERVER_URL);
			this.connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// The JSON travels URL-encoded as the single form parameter message. URLEncoder output
			// is plain ASCII, so writeBytes, which keeps only the low byte of each char, loses
			// nothing.
			String urlParameters = "message=" + URLEncoder.encode(jrv2, "UTF-8");
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			// getResponseCode waits for the server. A connection failure surfaces here as an
			// IOException and becomes -2.
			responseV2rc = connection.getResponseCode();
			// Only a 200 body is read; for any other code responseV2 stays as the caller passed
			// it.
			if (responseV2rc == 200) {
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is,
						Charset.forName("UTF-8"));
				BufferedReader reader = new BufferedReader(isr);
				char[] chars = new char[BUFFER_SIZE];
				int charsRead;
				while ((charsRead = reader.read(chars)) != -1) {
					responseV2.append(chars, 0, charsRead);
				}
				reader.close();
			}
		} catch (IOException e) {
			LogDispatcher.getInstance().log("Request failed, IOException: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
			responseV2rc = RC_IO_ERROR;
		} catch (Exception ex) {
			String msg = "Request failed: " + ex.getMessage(); 
			LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
			responseV2rc = RC_EXCEPTION;
			responseV2.append(ex.getMessage());
		}
		return responseV2rc;
	}

	/**
	 * Replaces the JVM-wide default socket factory for HttpsURLConnection. This affects every
	 * HTTPS connection opened afterwards, including those made by other classes.
	 */
	public static void trustAllCertificates() throws NoSuchAlgorithmException,
			KeyManagementException {
		// Install an ssl context using the platform's default trust managers
		final SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	protected int downloadFile(JsonObject request, JsonObject response,
			String destinationFolder) {
		String jrv2 = request.toJsonString();
		int responseV2rc = 0;
		try {
			URL url = new URL(SERVER_URL);
			this.connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			String urlParameters = "message=" + URLEncoder.encode(jrv2, "UTF-8");
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			responseV2rc = connection.getResponseCode();
			if (responseV2rc == 200) {
				InputStream is = connection.getInputStream();
				String disposition = connection.getHeaderField("Content-Disposition");
				// Fallback name used when the reply has no Content-Disposition header with a
				// filename.
				String fileName = "grib.grb";
				if (disposition != null && disposition.contains("filename=")) {
					// Takes everything after the last filename=, then getName keeps only the last
					// path element. For example, attachment; filename=out/run1.grb gives run1.grb,
					// so any directories in the header are dropped.
					fileName = disposition.substring(disposition
							.lastIndexOf("filename=") + 9);
					fileName = new File(fileName).getName();
				}
				// Plain concatenation with no separator, so destinationFolder must end with one,
				// e.g. /data/ + run1.grb.
				fileName = destinationFolder + fileName;
				File fout = new File(fileName);
				// The path is reported before any byte is written, so it is set even when the copy
				// fails afterwards.
				if (response != null)
					response.putValue("file", fout.getPath());

				// Opening the stream truncates any existing file of the same name.
				FileOutputStream fos = new FileOutputStream(fout);
				try {
					int bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					while ((bytesRead = is.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesRead);
					}
				} finally {
					fos.close();
					is.close();
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			LogDispatcher.getInstance().log("Download failed, IOException: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
			responseV2rc = RC_IO_ERROR;
		} catch (Exception ex) {
			LogDispatcher.getInstance().log("Download failed, error message: " + ex.getMessage(),
					LogDispatcher.LogLevel.ERROR);
			responseV2rc = RC_EXCEPTION;
		} finally {
			// Runs on every path, including after the disconnect above on success, so the
			// connection is released even when an exception escaped the body.
			if (connection != null)
				connection.disconnect();
		}
		return responseV2rc;
	}

	protected void showErrorDialog(ResourceBundle bundle, URL url,
			Image image, int rc, String title) {
		// Keys have the form msg.request.all.<rc>.header and .txt, e.g. rc -2 reads
		// msg.request.all.-2.header. getString throws MissingResourceException for a code without
		// entries.
		String header = bundle.getString("msg.request.all."
				+ new Integer(rc).toString() + ".header");
		String textM = bundle.getString("msg.request.all."
				+ new Integer(rc).toString() + ".txt");
		AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle, url,
				image, title, header, textM, stage);
		dialog.showAndWait();
	}

	protected void showTypedErrorDialog(ResourceBundle bundle, URL url,
			Image image, int rc, String dlgTypeKey, String title) {
		// Puts the caller's type key between request and the code, e.g. license with 403 gives
		// msg.request.license.403.txt.
		String header = bundle.getString("msg.request." + dlgTypeKey + "."
				+ new Integer(rc).toString() + ".header");
		String textD = bundle.getString("msg.request." + dlgTypeKey + "."
				+ new Integer(rc).toString() + ".txt");
		AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR, bundle, url,
				image, title, header, textD, stage);
		dialog.showAndWait();
	}
}
