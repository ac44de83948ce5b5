package de.lorveria.viewer.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A catalogue request sent by the program's request classes reaches the data-server stand-in (stubs/DataServer.java). */
class CatalogRequestTest {

    private static Process standIn;

    @BeforeAll
    static void standIn() throws Exception {
        // The setting HttpRequestBase reads; CI starts the stand-in itself, elsewhere the test starts it.
        String url = System.getProperty("viewer.server.url", System.getenv().getOrDefault("VIEWER_SERVER_URL", "http://localhost:9377/"));
        System.setProperty("viewer.server.url", url);
        URI uri = URI.create(url);
        if (!reachable(uri)) {
            standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/DataServer.java", String.valueOf(uri.getPort())).inheritIO().start();
            for (int i = 0; i < 150 && !reachable(uri); i++) {
                Thread.sleep(200);
            }
        }
    }

    private static boolean reachable(URI uri) {
        try (Socket s = new Socket(uri.getHost(), uri.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @AfterAll
    static void stop() {
        if (standIn != null) {
            standIn.destroy();
        }
    }

    @Test
    void catalogueComesFromTheStandIn(@TempDir Path dir) throws Exception {
        JsonObject request = new JsonObject();
        request.putValue("productId", "demo");
        request.putValue("msgType", 3);
        File catalog = dir.resolve("catalog.json").toFile();
        CatalogRequest sender = new CatalogRequest(null, ResourceBundle.getBundle("de.lorveria.viewer.application.sp"), null, null);
        assertEquals(200, sender.requestCatalog(request, catalog));
        assertTrue(Files.readString(catalog.toPath()).contains("\"packages\""));
    }
}
