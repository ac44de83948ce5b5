package de.lorveria.viewer.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A catalogue request sent by the program's request classes reaches the data-server stand-in (stubs/DataServer.java). */
class CatalogRequestTest {

    @BeforeAll
    static void standIn() throws Exception {
        StandIn.url();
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
