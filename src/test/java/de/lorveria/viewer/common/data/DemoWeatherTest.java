/*
 * Tests GRIB weather loading against the bundled demo data. It checks the demo's time steps and
 * pressure values at two grid points. It checks that records with 12 extra octets in the product
 * section still decode, and that bitmap-masked points are skipped when unpacking. It also checks
 * that a non-GRIB file is refused both by the registry and by the loader. The tests share the
 * DataRegistry singleton and a static temporary directory. The FX runtime is started once
 * beforehand, with an already running one tolerated.
 */
package de.lorveria.viewer.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.fx.model.FxTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemoWeatherTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    /** Loads as the program does (DataRegistry.loadFileAsync) and returns the event it fires. */
    private static String load(File file) throws Exception {
        CompletableFuture<String> event = new CompletableFuture<>();
        // The future keeps only the first event's property name, because later complete calls on a
        // finished CompletableFuture have no effect; the listener stays registered on the
        // singleton.
        DataRegistry.getInstance().addPropertyChangeListener(e -> event.complete(e.getPropertyName()));
        DataRegistry.getInstance().loadFileAsync(file, null, false);
        return event.get(30, TimeUnit.SECONDS);
    }

    @Test
    void demoWeatherLoadsWithEncodedTimesAndValues() throws Exception {
        FxTestSupport.loadDemoWeather();

        // 2026-12-01T00Z + 0..72 h in 6 h steps
        Vector<Long> times = DataRegistry.getInstance().getTimes();
        long t0 = Instant.parse("2026-12-01T00:00:00Z").toEpochMilli();
        // 0 to 72 h in 6 h steps gives 72 / 6 + 1 = 13 times.
        assertEquals(13, times.size());
        for (int i = 0; i < times.size(); i++) {
            assertEquals(t0 + i * 6 * 3_600_000L, times.get(i).longValue());
        }

        // encoded: 100231 Pa at lon 10, lat 54 (the map's default centre)
        GeoPosition centre = new GeoPosition(10, 54, GeoPosition.CoordinateType.LATLON);
        GribSource source = DataRegistry.getInstance().findItemAt(t0, centre);
        ValueLoader values = new ValueLoader(centre);
        values.load(centre, false, source, t0);
        // Pressure is read in hPa, so the encoded 100231 Pa must come back as 1002.31 within
        // 0.006.
        assertEquals(1002.31, values.getValues().get(GridLocation.PARAM_PRESSURE), 0.006);

        // encoded: 102311 Pa at the last grid point (lon 20, lat 60) at +72 h; its bits end the data section
        PackedGridLoader data = (PackedGridLoader) source.getDataSet();
        PackedGridLoader.Band band = data.getLevels(times.get(12)).get(GridLocation.PARAM_PRESSURE);
        // The grid holds 41 × 25 points, so index 1024 is the last one; decoding it shows the
        // unpacker reaches the final bits of the data section.
        int last = 41 * 25 - 1;
        assertEquals(1023.11, band.getFrame(last).resolveValues(band).get(GridLocation.PARAM_PRESSURE), 0.006);
    }

    @Test
    void recordsWithLocalOctetsInTheProductSectionLoad() throws Exception {
        // the demo records with 12 local-use octets after octet 28 of each product section
        byte[] grib;
        // Only the first entry of the zip is read.
        try (ZipInputStream zip = new ZipInputStream(DemoWeatherTest.class.getResourceAsStream(FxTestSupport.DEMO_WEATHER))) {
            zip.getNextEntry();
            grib = zip.readAllBytes();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each record's total length is the three octets at offset 4, right after the four-octet
        // marker, and the loop steps from record to record by that length.
        for (int at = 0; at < grib.length; at += octets(grib, at + 4)) {
            byte[] record = Arrays.copyOfRange(grib, at, at + octets(grib, at + 4));
            // The product definition section starts at octet 8, and its own first three octets
            // give its length.
            int pds = octets(record, 8);
            // Both lengths grow by the 12 inserted octets; for a 28-octet product section the new
            // value is 40, and the record's total grows by 12 as well.
            setOctets(record, 4, record.length + 12);
            setOctets(record, 8, pds + 12);
            // Writes the indicator and the original product section, then 12 zero octets, then the
            // rest of the record unchanged.
            out.write(record, 0, 8 + pds);
            out.write(new byte[12]);
            out.write(record, 8 + pds, record.length - 8 - pds);
        }
        File file = dir.resolve("local.grb").toFile();
        Files.write(file.toPath(), out.toByteArray());

        PackedGridLoader data = new PackedGridLoader(file, null, FxTestSupport.BUNDLE, null);
        // The names list carries load error messages, as the refused-file test shows, so an empty
        // list means no record failed; the message argument prints the list if it is not empty.
        assertTrue(data.getNames().isEmpty(), data.getNames().toString());
        long t0 = Instant.parse("2026-12-01T00:00:00Z").toEpochMilli();
        GeoPosition centre = new GeoPosition(10, 54, GeoPosition.CoordinateType.LATLON);
        ValueLoader values = new ValueLoader(centre);
        // The source is built directly from the loader, without going through the registry.
        values.load(centre, false, new GribSource(file.toURI().toURL(), file.getName(), data), t0);
        assertEquals(1002.31, values.getValues().get(GridLocation.PARAM_PRESSURE), 0.006);
    }

    /** A three-octet length, as GRIB 1 stores it. */
    private static int octets(byte[] b, int at) {
        // Reads an unsigned big-endian 24-bit value; the masks stop sign extension, so octets 0x00
        // 0x01 0x2C give 300.
        return (b[at] & 0xFF) << 16 | (b[at + 1] & 0xFF) << 8 | b[at + 2] & 0xFF;
    }

    private static void setOctets(byte[] b, int at, int value) {
        // Writes the low 24 bits big-endian; higher bits of value are dropped.
        b[at] = (byte) (value >> 16);
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) value;
    }

    @Test
    void bitmapSkipsTheMaskedPoints() {
        // points 0, 2 and 3 are present and packed as 10, 20, 30; point 1 is masked
        byte[] packed = { 10, 20, 30 };
        boolean[] bitmap = { true, false, true, true };
        // Point 1 is masked out, so no value comes back.
        assertNull(PackedGridLoader.unpackValue(1, packed, bitmap, 8, 3, 0f, 1f, GridLocation.PARAM_PRESSURE));
        // With the bitmap, point 2 is the second present value (20), the same value that index 1
        // gives without a bitmap.
        assertEquals(PackedGridLoader.unpackValue(1, packed, null, 8, 3, 0f, 1f, GridLocation.PARAM_PRESSURE),
                PackedGridLoader.unpackValue(2, packed, bitmap, 8, 3, 0f, 1f, GridLocation.PARAM_PRESSURE));
    }

    @Test
    void fileThatIsNotGribIsRefused() throws Exception {
        File text = dir.resolve("notes.grb").toFile();
        Files.writeString(text.toPath(), "Hello, no weather here\n");
        ResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                // The bundle holds only the error key the loader uses, with {0} filled from the
                // failing input.
                return new Object[][] {{"gribdata.error.is.grib", "no GRIB record: {0}"}};
            }
        };
        DataRegistry.getInstance().setBundle(bundle);

        // The asynchronous load reports failure as an ERROR_EVENT, while the synchronous loadFile
        // reports it by returning false.
        assertEquals(DataRegistry.ERROR_EVENT, load(text));
        assertFalse(DataRegistry.getInstance().loadFile(text));
        // "Hell" is the first four characters of the file, read where the four-octet record marker
        // is expected.
        assertTrue(new PackedGridLoader(text, null, bundle, null).getNames().get(0).endsWith("no GRIB record: Hell"));
    }
}
