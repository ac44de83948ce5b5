/*
 * Runs a single WOD download as a JavaFX Task and turns its return code into the state of a dialog
 * passed in by the caller. The task's call step downloads through downloadFile and stores the code
 * in the shared resultCode property. The succeeded handler then either closes the dialog on 200 or
 * rewrites it as an error. cancel may be called from another thread meanwhile: it raises a flag
 * and cuts the inherited connection, and the task reads the resulting I/O error as a normal end.
 * The caller must start the returned task.
 */
package de.lorveria.viewer.request;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Send single wod requests to the data server and show the result in a
 * dialog.
 * 
 */
public class SingleWodRequest extends HttpRequestBase {
    private ResourceBundle bundle;
    /**
     * Shared with the caller, who reads the outcome from it; the task itself returns null.
     */
    private IntegerProperty resultCode;
    /**
     * Dialog owned by the caller and reused for the error message instead of opening a new one.
     */
    private AlertDlg dialog;
    /**
     * Set by cancel and cleared at the start of each run, so a cancel from an earlier run does not
     * affect the next.
     */
    private BooleanProperty cancelled;

    /**
     * Stores the stage in the inherited field. resultCode and dialog are kept as given, so the
     * caller sees every update made to them.
     */
    public SingleWodRequest(Stage stage, ResourceBundle bundle, URL url,
            Image image, IntegerProperty resultCode, AlertDlg dialog) {
        this.stage = stage;
        this.bundle = bundle;
        this.resultCode = resultCode;
        this.dialog = dialog;
        cancelled = new SimpleBooleanProperty(false);
    }

    /**
     * Create a task that downloads the requested file and reports the return
     * code in the dialog.
     * 
     * @param request
     *            json object containing prepared http request.
     * @param response
     *            json object receiving the file path and the return code, may
     *            be null.
     * @param destinationFolder
     *            folder for the resulting file.
     * @return task with the request. This task has to be started with
     *         Thread.start() or a thread pool.
     */
    public Task createTask(JsonObject request, JsonObject response,
            String destinationFolder) {
        Task requestTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    cancelled.set(false);
                    // downloadFile stores its connection in the inherited field, which lets cancel
                    // reach it while this call blocks.
                    int rc = downloadFile(request, response, destinationFolder);
                    // Disconnecting makes the pending read or write throw an IOException, which
                    // downloadFile returns as -2. With the flag set, that is mapped to 200 so the
                    // handler simply closes the dialog.
                    if (cancelled.get() && rc == RC_IO_ERROR) {
                        // the connection was closed by cancel()
                        rc = 200;
                    }
                    resultCode.set(rc);
                    if (response != null) {
                        response.putValue("rc", new Double(rc));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    resultCode.set(RC_IO_ERROR);
                }
                return null;
            }
        };
        // JavaFX runs this handler on the application thread, which is why it may change the
        // dialog. It reads the outcome from resultCode, not from the task's value.
        requestTask.setOnSucceeded(event -> {
            String title = bundle.getString("msg.request.wod.single.title");
            String textM = null;
            String header = null;
            // Multi-point mode has no single-WOD message for 402 and reports it as unhandled.
            // Otherwise 201, 402, 403, 408 and 502 read msg.request.wod.single.<rc> keys, e.g.
            // msg.request.wod.single.408.header.
            if (AppSettings.getInstance().isMultiPoint()) {
                switch (resultCode.get()) {
                    case 200:
                        break;
                    case 201:
                    case 403:
                    case 408:
                    case 502:
                        header = bundle.getString("msg.request.wod.single."
                                + new Integer(resultCode.get()).toString()
                                + ".header");
                        textM = bundle.getString("msg.request.wod.single."
                                + new Integer(resultCode.get()).toString()
                                + ".txt");
                        break;
                    // -2 also covers a download that failed while writing the local file, not only
                    // network errors.
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        header = bundle.getString("msg.request.all."
                                + new Integer(resultCode.get()).toString()
                                + ".header");
                        textM = bundle.getString("msg.request.all."
                                + new Integer(resultCode.get()).toString()
                                + ".txt");
                        break;
                    // Other codes, -1 among them, show only the number under the generic header.
                    default:
                        String msg = "Single WOD failed, rc: " + resultCode.get();
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        header = bundle
                                .getString("msg.request.all.unhandled.header");
                        textM = "Return code: " + resultCode.get();
                }
            } else {
                switch (resultCode.get()) {
                    case 200:
                        break;
                    case 201:
                    case 402:
                    case 403:
                    case 408:
                    case 502:
                        header = bundle.getString("msg.request.wod.single."
                                + new Integer(resultCode.get()).toString()
                                + ".header");
                        textM = bundle.getString("msg.request.wod.single."
                                + new Integer(resultCode.get()).toString()
                                + ".txt");
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        header = bundle.getString("msg.request.all."
                                + new Integer(resultCode.get()).toString()
                                + ".header");
                        textM = bundle.getString("msg.request.all."
                                + new Integer(resultCode.get()).toString()
                                + ".txt");
                        break;
                    default:
                        String msg = "Single WOD failed, rc: " + resultCode.get();
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        header = bundle
                                .getString("msg.request.all.unhandled.header");
                        textM = "Return code: " + resultCode.get();
                }
            }

            // On error the dialog becomes an error alert and its content is replaced by a row of
            // labels; the blank first label acts as a left indent before the text.
            if (resultCode.get() != 200) {
                dialog.setTitle(title);
                dialog.setHeaderText(header);
                dialog.setAlertType(Alert.AlertType.ERROR);
                HBox container = new HBox();
                Label lblText = new Label(textM);
                container.getStyleClass().add("default-box");
                container.getChildren().add(new Label("  "));
                container.getChildren().add(lblText);
                dialog.getDialogPane().setContent(container);
            } else {
                if (dialog != null) {
                    dialog.close();
                }
            }
        });
        return requestTask;
    }

    /**
     * Sets the flag before disconnecting, so that when the running download sees the I/O error,
     * the task already treats it as a cancel. Only the most recent connection opened by this
     * object is reached.
     */
    public void cancel() {
        cancelled.set(true);
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
