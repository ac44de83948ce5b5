/*
 * Drives licence handling on the JavaFX toolkit: a ViewerController sends a licence request over
 * the internet, by e-mail and to a file, and a LicenseManager check is answered by importing a
 * zip. The test thread never touches the UI itself. It posts work with Platform.runLater, finds
 * dialogs by header with showingDialog and presses their buttons with answer. It answers native
 * file choosers with a java.awt.Robot that types keystrokes. setUp must run first: it starts the
 * toolkit, installs an AppSettings with an empty initialize, and writes ww.id and an empty
 * stylesheet into the shared directory.
 */
package de.lorveria.viewer.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.components.dlg.RequestDialog.RequestVia;
import de.lorveria.viewer.request.StandIn;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requesting a licence through ViewerController's request engine, as LicenseRequestHandler does with RequestLicenseDlg's
 * request, and importing a licence file through the check's Import button, against the data-server stand-in.
 */
class LicenseCheckTest {

    /**
     * Dialog headers and button texts are matched through this bundle's keys, so the tests follow
     * whatever text the bundle holds.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp");
    /** MD5 of the installation id in ww.id, as LicenseManager hashes it */
    private static final String HASH = "5716e8448cde87a7af1b47683360068a";

    /**
     * Static, so the one directory filled in setUp is shared by both tests and by the helpers that
     * build the controller and the manager.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // toolkit already running
        }
        // Without this, hiding the last window in closeWindows would shut the FX platform down and
        // every later runLater would never run.
        Platform.setImplicitExit(false);
        // Each test sets the product it needs through setProduct on this instance.
        AppSettings.setInstance(new AppSettings() {
            @Override
            protected void initialize() {
            }
        });
        // The manager helper passes this file's path as the LicenseManager's last constructor
        // argument; empty.css is the stylesheet URL given to both the controller and the manager.
        Files.writeString(dir.resolve("ww.id"), "01/02/2025-10:00:00 0f8fad5b-d9cb-469f-a165-70867728950e \n");
        Files.writeString(dir.resolve("empty.css"), "");
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Copied first because hiding a window removes it from Window.getWindows, which would
            // change the list while it is being iterated.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void licenceRequestIsRefusedOnlineSentByEmailAndSavedAsFile() throws Exception {
        // StandIn.url() is also what WeatherRequestsTest calls after pointing StandIn elsewhere
        // with use, so requests here go to StandIn's own address.
        StandIn.url();
        Path chosen = Files.createDirectories(dir.resolve("chosen"));
        ViewerController controller = controller(chosen);
        // Every recorded lookup below is given this mark, so only what StandIn recorded from here
        // on is searched.
        long mark = StandIn.mark();
        JsonObject response = new JsonObject();
        // The refused online request returns false. sendRequest fills response, and its rc reads
        // back as the Double 403.0 like any JSON number.
        assertFalse(request(controller, RequestVia.INTERNET, response, "msg.request.license.403.header", null), "the stand-in refuses");
        assertEquals(403.0, response.getValue("rc"));
        // Even refused, the request reached StandIn carrying the installation hash the controller
        // was given.
        assertTrue(StandIn.recorded(mark, "licence request (refused)").contains(HASH));

        // The e-mail goes over SMTP to the host and port set in controller. Success is reported by
        // the dialog with the e-mail header.
        assertTrue(request(controller, RequestVia.EMAIL, new JsonObject(), "application.request.email.header", null));
        String mail = StandIn.recorded(mark, "e-mail from captain@ship.example");
        // The subject template's placeholder is cut out, leaving the fixed text that any subject
        // built from it contains.
        assertTrue(mail.contains(BUNDLE.getString("email.subject.request.1").replace("{0}", "")), mail);
        assertTrue(mail.contains("attachment license_request.json"), mail);

        Path saved = chosen.resolve("license_request.json");
        // The file channel first opens a save chooser. The Robot presses Enter on its proposal
        // once a second until the file exists in chosen, the folder lastRequestDir pointed it at.
        assertTrue(request(controller, RequestVia.FILE, new JsonObject(), "application.request.file.header", () -> Files.exists(saved)));
        String content = Files.readString(saved);
        assertTrue(content.contains("Captain Test") && content.contains(HASH), content);
        // Saving to a folder makes that folder the controller's last request folder.
        assertEquals(chosen.toString(), controller.getLastRequestDir());
        assertFalse(Files.exists(dir.resolve("work").resolve("license_request.json")), "the temporary request file is removed");
    }

    @Test
    void importedZipNotSignedForThisInstallationIsRefused() throws Exception {
        Path zip = dir.resolve("licence.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The zip holds a licence JSON whose productId is this installation's HASH, a
            // signature entry and a public entry. The signature entry is plain text, so
            // isValidLicense has to refuse the file even though the product id matches.
            for (String[] entry : new String[][] { { ".license", "{\"productId\": \"" + HASH + "\", \"creationTime\": \"2025-01-01 10:00:00\", \"licenseId\": 1}" },
                    { ".signature", "made-up signature" }, { ".public", "7,11,13,17" } }) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes());
                out.closeEntry();
            }
        }
        AppSettings.getInstance().setProduct(ProductType.SP_WW);
        List<Boolean> accepted = new CopyOnWriteArrayList<>();
        LicenseManager manager = manager(accepted);
        CompletableFuture<Void> done = new CompletableFuture<>();
        // checkLicense runs on the FX thread because it shows dialogs. done completes once it
        // returns, and the test waits for it only after answering both dialogs.
        Platform.runLater(() -> {
            manager.checkLicense(null, BaseControl.OperatingSystem.OTHER, null);
            done.complete(null);
        });
        // Pressing Import in the first no-licence dialog opens a file chooser. The zip's path is
        // typed there until importLicense has recorded a verdict.
        answer(showingDialog(BUNDLE.getString("dlg.license.header.noLicense")), BUNDLE.getString("dlg.license.import"));
        answerFileChooser(zip.toString(), () -> !accepted.isEmpty());
        // not accepted: the check tells the user again that there is no valid licence
        answer(showingDialog(BUNDLE.getString("dlg.license.header.noLicense")), BUNDLE.getString("dlg.license.exit"));
        done.get(10, TimeUnit.SECONDS);
        // Exactly one import ran and it was refused, so no licence is set and none is listed.
        assertEquals(List.of(false), accepted);
        assertNull(manager.licenseProperty().get());
        assertTrue(manager.getLicenses().isEmpty());
    }

    /** The controller as the program makes it: request files in work/, the last request folder and e-mail settings from the user settings. */
    private static ViewerController controller(Path lastRequestDir) throws Exception {
        // request reads product kind, variant and version from AppSettings, so the product must be
        // set before any request is built.
        AppSettings.getInstance().setProduct(ProductType.SP_WW);
        JsonObject email = new JsonObject();
        email.putValue(ViewerController.SMTP_HOST, "localhost");
        // Stored as a double, the type JSON numbers read back as; StandIn.SMTP_PORT is where the
        // e-mail test expects its mail to arrive.
        email.putValue(ViewerController.SMTP_PORT, (double) StandIn.SMTP_PORT);
        email.putValue(ViewerController.USER_KEY, "captain@ship.example");
        email.putValue(ViewerController.PASSWORD_KEY, "secret");
        JsonObject settings = new JsonObject();
        settings.putValue("email", email);
        // The save chooser opens in this folder, which is why pressing Enter on its proposal saves
        // into chosen.
        settings.putValue("lastRequestDir", lastRequestDir.toString());
        WritableImage icon = new WritableImage(1, 1);
        ViewerController controller = new ViewerController(BUNDLE, dir.resolve("empty.css").toUri().toURL(), new SimpleDateFormat(), icon, icon,
                new SimpleDoubleProperty(0), new SimpleObjectProperty<>(Locale.ENGLISH), new SimpleStringProperty("kn"), settings, new JsonObject(), "",
                Files.createDirectories(dir.resolve("work")).toFile(), File.separator, null) {
            // The anonymous subclass only empties editSpeedProfiles; everything the requests go
            // through is the controller's own code.
            @Override
            public void editSpeedProfiles(Stage parentStage) {
            }
        };
        // Set before any request is sent; the refused online request is checked for HASH in what
        // StandIn recorded.
        controller.setContactAddress("requests@viewer.example");
        controller.installationHashProperty().set(HASH);
        return controller;
    }

    /** Sends the request RequestLicenseDlg builds via the channel, as LicenseRequestHandler does, and closes the dialog that tells the outcome. */
    private static boolean request(ViewerController controller, RequestVia via, JsonObject response, String headerKey, BooleanSupplier fileChosen) throws Exception {
        JsonObject request = new JsonObject();
        request.putValue("name", "Captain Test");
        request.putValue("pw", "secret");
        request.putValue("msgType", 1);
        // Product fields are read here, so the caller must have set the product in AppSettings
        // first.
        request.putValue("productClass", AppSettings.getInstance().getProductKind());
        request.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
        request.putValue("productVersion", AppSettings.getInstance().getVersion());
        request.putValue("product", ProductType.SEAMAN_PRO.ordinal());
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        // sendRequest runs on the FX thread because it shows the outcome dialog. Its boolean, or
        // anything it throws, is handed back through sent.
        Platform.runLater(() -> {
            try {
                sent.complete(controller.sendRequest(via, request, response, "license_request", "licence request", null));
            } catch (Throwable t) {
                sent.completeExceptionally(t);
            }
        });
        // Only the file channel opens a chooser. For it, the Robot presses Enter until fileChosen
        // reports that the file is there.
        if (fileChosen != null) {
            answerFileChooser(null, fileChosen);
        }
        // Every channel ends with a dialog whose header tells the outcome. sent is awaited only
        // after its first button has closed it.
        answer(showingDialog(BUNDLE.getString(headerKey)), null);
        return sent.get(30, TimeUnit.SECONDS);
    }

    /** Presses the dialog's button with this text (its first button for null). */
    private static void answer(DialogPane pane, String text) {
        // limit(1) presses at most one button; if no button has the given text, nothing is
        // pressed.
        Platform.runLater(() -> pane.getButtonTypes().stream().filter(b -> text == null || b.getText().equals(text)).limit(1)
                .forEach(b -> ((Button) pane.lookupButton(b)).fire()));
    }

    /** Answers the native file chooser as a user does: the path typed into its location field (or its proposal kept), then Enter. */
    private static void answerFileChooser(String path, BooleanSupplier done) throws Exception {
        // Robot sends real system key events, so they go to whatever window has focus. The loop
        // retries once a second for up to 30 tries because the chooser may not be open yet.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            Thread.sleep(1000);
            // Checked again after the wait so that no keys are sent once the chooser has already
            // done its job.
            if (done.getAsBoolean()) {
                break;
            }
            if (path != null) {
                // Ctrl+L focuses the chooser's location field, and the path is then typed one
                // character at a time.
                robot.keyPress(KeyEvent.VK_CONTROL);
                type(robot, KeyEvent.VK_L);
                robot.keyRelease(KeyEvent.VK_CONTROL);
                for (char c : path.toCharArray()) {
                    type(robot, KeyEvent.getExtendedKeyCodeForChar(c));
                }
            }
            // Enter accepts what the field holds: the typed path, or the chooser's own proposal
            // when path is null.
            type(robot, KeyEvent.VK_ENTER);
        }
    }

    /**
     * Press then release, so no key stays held between calls.
     */
    private static void type(Robot robot, int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    /** A licence manager whose import records whether the file is a valid licence for this installation. */
    private static LicenseManager manager(List<Boolean> accepted) throws Exception {
        // requestLicense does nothing, and importLicense only records whether isValidLicense
        // accepts the file, so the base import never runs.
        WritableImage icon = new WritableImage(1, 1);
        return new LicenseManager(BUNDLE, dir.resolve("empty.css").toUri().toURL(), new SimpleDateFormat(), icon, icon,
                dir.toString(), dir.toFile(), File.separator, null, dir.resolve("ww.id").toString()) {
            @Override
            protected void requestLicense(Stage primaryStage) {
            }

            @Override
            protected void importLicense(File srcFile, Stage primaryStage) {
                accepted.add(isValidLicense(srcFile));
            }
        };
    }

    /** The shown dialog with this header, waiting up to 10 s for it. */
    private static DialogPane showingDialog(String header) throws Exception {
        // Polls up to 100 times, 100 ms apart. Each poll runs on the FX thread and looks in every
        // showing window's root for a dialog-pane node whose header equals the text exactly.
        for (int i = 0; i < 100; i++) {
            DialogPane pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                    .map(DialogPane.class::cast).filter(p -> header.equals(p.getHeaderText())).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown: " + header);
    }

    /**
     * Runs s on the FX thread and waits up to 5 seconds. If s throws, f is never completed, so the
     * wait ends in a TimeoutException.
     */
    private static <T> T onFx(java.util.function.Supplier<T> s) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> f.complete(s.get()));
        return f.get(5, TimeUnit.SECONDS);
    }
}
