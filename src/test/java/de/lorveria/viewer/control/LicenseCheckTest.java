package de.lorveria.viewer.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licence check at start without a valid licence: Request/Import/Demo/Exit; Demo sets the demo product, Exit none. */
class LicenseCheckTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp");

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
        AppSettings.setInstance(new AppSettings() {
            @Override
            protected void initialize() {
            }
        });
        Files.writeString(dir.resolve("ww.id"), "01/02/2025-10:00:00 0f8fad5b-d9cb-469f-a165-70867728950e \n");
        Files.writeString(dir.resolve("empty.css"), "");
    }

    @Test
    void withoutLicenceOnlyDemoOrExit() throws Exception {
        assertEquals(ProductType.SP_DEMO, check(ProductType.SP_WW, "dlg.license.demo"));
        assertEquals(ProductType.MP_DEMO, check(ProductType.MP_WW, "dlg.license.demo"));
        assertNull(check(ProductType.SP_WW, "dlg.license.exit"));
    }

    private ProductType check(ProductType before, String answerKey) throws Exception {
        AppSettings.getInstance().setProduct(before);
        WritableImage icon = new WritableImage(1, 1);
        LicenseManager manager = new LicenseManager(BUNDLE, dir.resolve("empty.css").toUri().toURL(), new SimpleDateFormat(), icon, icon,
                dir.toString(), dir.toFile(), File.separator, null, dir.resolve("ww.id").toString()) {
            @Override
            protected void requestLicense(Stage primaryStage) {
            }

            @Override
            protected void importLicense(File srcFile, Stage primaryStage) {
            }
        };
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            manager.checkLicense(null, BaseControl.OperatingSystem.OTHER, null);
            done.complete(null);
        });
        DialogPane pane = showingDialog();
        List<String> offered = onFx(() -> pane.getButtonTypes().stream().map(ButtonType::getText).collect(Collectors.toList()));
        assertEquals(List.of(BUNDLE.getString("dlg.license.request"), BUNDLE.getString("dlg.license.import"),
                BUNDLE.getString("dlg.license.demo"), BUNDLE.getString("dlg.license.exit")), offered);
        Platform.runLater(() -> pane.getButtonTypes().stream().filter(b -> b.getText().equals(BUNDLE.getString(answerKey)))
                .forEach(b -> ((Button) pane.lookupButton(b)).fire()));
        done.get(10, TimeUnit.SECONDS);
        assertNull(manager.licenseProperty().get());
        return AppSettings.getInstance().getProduct();
    }

    private static DialogPane showingDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            DialogPane pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                    .map(DialogPane.class::cast).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no licence dialog shown");
    }

    private static <T> T onFx(java.util.function.Supplier<T> s) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> f.complete(s.get()));
        return f.get(5, TimeUnit.SECONDS);
    }
}
