package de.lorveria.viewer.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import de.lorveria.viewer.common.data.DataRegistry;

import de.lorveria.viewer.control.IdentifiedControl;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxToolkit;

/** Drives the started program from the tests: its fields, the FX thread, its dialogs and the native file chooser. */
final class ProgramDriver {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp");

    private ProgramDriver() {
    }

    /** A new user home (user.home) with the install step (Main -uuid) done in it, for a program started from the tests. */
    static Path installedHome(String prefix) throws Exception {
        Path home = Files.createTempDirectory(prefix);
        System.setProperty("user.home", home.toString());
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
        new IdentifiedControl((String) get(null, Main.class, "LOGFILE_NAME"), (String) get(null, Main.class, "PRODUCT_DIR")).exit();
        return home;
    }

    /** A field of the object, declared in its class or a superclass. */
    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(o, c, name);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field declared in this class (a static one for a null object). */
    static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A program holds the weather registry for the JVM's life: closed ones let go of it, as their JVM would end. The
     * registry gets a new listener list, so that an event it is delivering right now (behind a dialog) runs on.
     */
    static void detachPrograms() throws Exception {
        fx(() -> {
            List<Object> kept = new ArrayList<>((List<?>) get(DataRegistry.getInstance(), DataRegistry.class, "listeners"));
            kept.removeIf(ApplicationController.class::isInstance);
            Field f = DataRegistry.class.getDeclaredField("listeners");
            f.setAccessible(true);
            f.set(DataRegistry.getInstance(), kept);
            return null;
        });
    }

    /** Runs the job on the FX thread and returns its result. */
    static <T> T fx(Callable<T> job) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return job.call();
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    /** Waits up to 60 s until the condition, checked on the FX thread, holds. */
    static void until(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 600 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condition), what);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        until(condition, "condition not met");
    }

    /** The shown dialog whose header starts with this text (a bundle key or the text), waiting up to 30 s. */
    static DialogPane dialog(String header) throws Exception {
        String text = BUNDLE.containsKey(header) ? BUNDLE.getString(header) : header;
        for (int i = 0; i < 300; i++) {
            DialogPane pane = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                    .map(DialogPane.class::cast).filter(p -> p.getHeaderText() != null && p.getHeaderText().startsWith(text)).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown: " + text);
    }

    /** Presses the dialog's button with this bundle text. */
    static void press(DialogPane pane, String key) {
        Platform.runLater(() -> pane.getButtonTypes().stream().filter(b -> b.getText().equals(BUNDLE.getString(key))).limit(1)
                .forEach(b -> ((Button) pane.lookupButton(b)).fire()));
    }

    /**
     * Answers the native file chooser as a user does: a file name pasted into the save dialog's name field (none: the
     * proposal kept) or the open dialog's location field, then Enter, until done. Without a window manager the keys
     * reach the window under the pointer once no window of the program holds the focus; afterwards the program's window
     * takes the keyboard again, as a click on it would.
     */
    static void chooseFile(boolean save, String name, Callable<Boolean> done, Stage owner) throws Exception {
        Robot keys = new Robot();
        keys.setAutoDelay(20);
        for (int i = 0; i < 20 && !done.call(); i++) {
            Thread.sleep(1500);
            if (done.call()) {
                break;
            }
            java.awt.Frame focus = new java.awt.Frame();
            focus.setUndecorated(true);
            focus.setBounds(0, 0, 2, 2);
            focus.setVisible(true);
            focus.requestFocus();
            Thread.sleep(300);
            focus.dispose();
            keys.mouseMove(635, 495);
            Thread.sleep(300);
            if (!name.isEmpty()) {
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(name), null);
                for (int code : save ? new int[] { KeyEvent.VK_A, KeyEvent.VK_V } : new int[] { KeyEvent.VK_L, KeyEvent.VK_A, KeyEvent.VK_V }) {
                    keys.keyPress(KeyEvent.VK_CONTROL);
                    keys.keyPress(code);
                    keys.keyRelease(code);
                    keys.keyRelease(KeyEvent.VK_CONTROL);
                }
            }
            keys.keyPress(KeyEvent.VK_ENTER);
            keys.keyRelease(KeyEvent.VK_ENTER);
        }
        assertTrue(done.call(), "file chooser answered");
        fx(() -> {
            owner.requestFocus();
            return null;
        });
    }
}
