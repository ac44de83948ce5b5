/*
 * Fixes how JsonObject and JsonArray read and write text. Whole numbers read back as Double. A
 * single-quoted 'true' reads as Boolean.TRUE, but a bare true reads as null. Nested values are
 * reached by key and index, and text missing its opening brace or a colon makes the constructor
 * throw.
 */
package de.lorveria.viewer.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonDialectTest {

    @Test
    void readsNumbersAsDoublesAndQuotedBooleans() throws Exception {
        JsonObject o = new JsonObject("{\"a\":1,\"b\":'true',\"c\":[2,{\"d\":\"x y\"}],\"e\":true}");
        assertEquals(1.0, o.getValue("a"));
        assertEquals(Boolean.TRUE, o.getValue("b"));
        assertNull(o.getValue("e"));
        JsonArray c = (JsonArray) o.getValue("c");
        assertEquals(2, c.size());
        assertEquals(2.0, c.getValue(0));
        assertEquals("x y", ((JsonObject) c.getValue(1)).getValue("d"));
    }

    @Test
    void writtenObjectReadsBack() throws Exception {
        JsonObject o = new JsonObject();
        o.putValue("name", "Kiel - Copenhagen");
        o.putValue("speed", 12.5);
        o.putValue("eca", Boolean.FALSE);
        JsonArray pts = new JsonArray();
        pts.getValues().add(10.0);
        pts.getValues().add(54.0);
        o.putValue("pos", pts);
        // Parsing the written text is the real check: 12.5, Boolean.FALSE and the nested array
        // must come back with the same types, not as strings.
        JsonObject back = new JsonObject(o.toJsonString());
        assertEquals("Kiel - Copenhagen", back.getValue("name"));
        assertEquals(12.5, back.getValue("speed"));
        assertEquals(Boolean.FALSE, back.getValue("eca"));
        assertEquals(54.0, ((JsonArray) back.getValue("pos")).getValue(1));
    }

    @Test
    void refusesMalformedText() {
        assertThrows(Exception.class, () -> new JsonObject("\"a\":1}"));
        assertThrows(Exception.class, () -> new JsonObject("{\"a\" 1}"));
    }
}
