/*
 * Packs the compiled classes into two jars: launcher.jar holds the launch package alone, and the
 * other holds everything else and sits in an app folder under the name read from Main's
 * APPLICATION_FILE_NAME. Both jars carry a manifest with VERSION as implementation version. A
 * fresh JVM then runs Main with JavaFX on the module path and the app folder as working directory.
 * The test polls the log files under a temporary home for the version line and at the end kills
 * every process it started.
 */
package de.lorveria.viewer.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher in a folder holding the application jar under its APPLICATION_FILE_NAME, started in its own JVM: with
 * no answer to the update question it starts application.Main from that jar, whose main window logs the jar's version.
 */
class LauncherTest {

    private static final String VERSION = "9.8.7-launch";

    @TempDir
    Path dir;

    @Test
    void startsTheApplicationJarWhenTheUpdateQuestionTimesOut() throws Exception {
        Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // get(null) reads the constant as a static field, and setAccessible lets the test read it
        // whatever its declared access.
        Field name = Main.class.getDeclaredField("APPLICATION_FILE_NAME");
        name.setAccessible(true);
        Path folder = Files.createDirectories(dir.resolve("app"));
        Path home = Files.createDirectories(dir.resolve("home"));
        jar(classes, folder.resolve((String) name.get(null)), false);
        jar(classes, dir.resolve("launcher.jar"), true);

        List<String> fx = new ArrayList<>();
        List<String> cp = new ArrayList<>(List.of(dir.resolve("launcher.jar").toString()));
        // Jars whose path contains /org/openjfx/ go to the module path, and every other jar
        // follows launcher.jar on the class path. Folder entries such as the compiled classes are
        // dropped, so the child JVM finds the launch classes only in launcher.jar. Backslashes are
        // turned round first so the check also matches Windows paths.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                (entry.replace('\\', '/').contains("/org/openjfx/") ? fx : cp).add(entry);
            }
        }
        // The child uses this test's Java installation and a home inside the temporary folder,
        // where logged() later looks for log files; the server address is passed on with the same
        // default StandIn uses.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dviewer.server.url=" + System.getProperty("viewer.server.url", "http://localhost:9377/"),
                "--module-path", String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls,javafx.fxml,javafx.web,javafx.swing",
                "-cp", String.join(File.pathSeparator, cp), Main.class.getName()));
        // Started in the app folder, next to the application jar; output and errors go to one
        // file, which is shown only when the check fails.
        Process launcher = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            String expected = "Version: " + VERSION + ", Patch: " + VERSION;
            // Polled up to 900 times, 100 ms apart, so about 90 s; polling stops early once the
            // child exits.
            boolean shown = false;
            // the update question counts down 10 s, then the application starts
            for (int i = 0; i < 900 && !shown && launcher.isAlive(); i++) {
                Thread.sleep(100);
                shown = logged(home).contains(expected);
            }
            assertTrue(shown || logged(home).contains(expected), "main window not shown: " + logged(home) + Files.readString(dir.resolve("out.txt")));
        } finally {
            // Children are killed before the launcher, because once the launcher is gone its
            // processes are no longer listed as its descendants; the wait lets it end before JUnit
            // removes the temporary folder.
            launcher.descendants().forEach(ProcessHandle::destroyForcibly);
            launcher.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
        }
    }

    /** target/classes as a jar: the launcher's classes only, or all but them with the manifest versions. */
    private static void jar(Path classes, Path target, boolean launcher) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "Weather Viewer");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, VERSION);
        String launch = Main.class.getPackageName().replace('.', '/') + "/";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target), manifest); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String entry = classes.relativize(file).toString().replace('\\', '/');
                // Selects by prefix: with launcher true, only entries under the launch package's
                // folder such as de/lorveria/viewer/launch/Main.class; with false, every other
                // entry.
                if (entry.startsWith(launch) == launcher) {
                    out.putNextEntry(new JarEntry(entry));
                    Files.copy(file, (OutputStream) out);
                    out.closeEntry();
                }
            }
        }
    }

    /** All the program has written to its log files so far. */
    private static String logged(Path home) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.walk(home)) {
            // Any regular file whose path contains .log anywhere is read, in the platform's
            // default charset.
            for (Path file : files.filter(f -> Files.isRegularFile(f) && f.toString().contains(".log")).collect(Collectors.toList())) {
                text.append(new String(Files.readAllBytes(file)));
            }
        }
        return text.toString();
    }
}
