// Stand-in for the program's data/licence server (and, with GreenMail on the class path, its SMTP server); for local runs and tests only.
//   java stubs/DataServer.java <port> [smtpPort]      serve HTTP on localhost:<port> (SMTP needs GreenMail: use stubs/run)
//   java stubs/DataServer.java --demo <out.zip> [yyyy-MM-ddTHH]   write the demo weather zip

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {

    static final Path RECORDS = Path.of(System.getProperty("java.io.tmpdir"), "dataserver-records.log");

    // ---------------------------------------------------------------- parameters
    /** short name (GridLocation.parameterNamesJson) -> GRIB 1 parameter, level type, level, decimal scale */
    static final Map<String, int[]> PARAMS = new LinkedHashMap<>();
    static {
        PARAMS.put("PPPP", new int[] {2, 102, 0, 0});
        PARAMS.put("T", new int[] {11, 105, 2, 1});
        PARAMS.put("FFG", new int[] {32, 105, 10, 1});
        PARAMS.put("U", new int[] {33, 105, 10, 1});
        PARAMS.put("V", new int[] {34, 105, 10, 1});
        PARAMS.put("UCUR", new int[] {49, 102, 0, 2});
        PARAMS.put("VCUR", new int[] {50, 102, 0, 2});
        PARAMS.put("NE", new int[] {71, 200, 0, 0});
        PARAMS.put("W-HSSW", new int[] {100, 102, 0, 1});
        PARAMS.put("W-DSW", new int[] {101, 102, 0, 0});
        PARAMS.put("W-HSEA", new int[] {102, 102, 0, 1});
        PARAMS.put("W-PMEAN", new int[] {103, 102, 0, 1});
        PARAMS.put("W-DSEA", new int[] {104, 102, 0, 0});
        PARAMS.put("W-HSW", new int[] {105, 102, 0, 1});
        PARAMS.put("W-PSW", new int[] {106, 102, 0, 1});
        PARAMS.put("W-DMEAN", new int[] {107, 102, 0, 0});
        PARAMS.put("W-PSEA", new int[] {108, 102, 0, 1});
        PARAMS.put("WW", new int[] {202, 200, 0, 0});
        PARAMS.put("RRR", new int[] {61, 105, 0, 1});
        PARAMS.put("VV", new int[] {18, 200, 0, -1});
        PARAMS.put("HGT500", new int[] {7, 100, 500, 0});
        PARAMS.put("SST", new int[] {118, 102, 0, 1});
        PARAMS.put("ICEC", new int[] {91, 102, 0, 2});
    }

    // ---------------------------------------------------------------- synthetic weather
    // t = hours since 1970-01-01T00Z; values in GRIB units (Pa, K, m/s, %, m, s, degrees from).

    static double pressure(double lon, double lat, double t) {
        return 101300 + 1300 * Math.sin(2 * Math.PI * (lon - 0.4 * t) / 40) * Math.cos(2 * Math.PI * lat / 36)
                + 500 * Math.cos(2 * Math.PI * (lon + 0.15 * t) / 90 + 2 * Math.PI * lat / 50);
    }

    /** surface wind [u, v] in m/s: geostrophic wind of the pressure field, slowed and turned towards low pressure */
    static double[] wind(double lon, double lat, double t) {
        double d = 0.1, m = 111320;
        double dpdx = (pressure(lon + d, lat, t) - pressure(lon - d, lat, t)) / (2 * d * m * Math.max(0.05, Math.cos(Math.toRadians(lat))));
        double dpdy = (pressure(lon, lat + d, t) - pressure(lon, lat - d, t)) / (2 * d * m);
        double f = 2 * 7.292e-5 * Math.sin(Math.toRadians(lat));
        if (Math.abs(f) < 3e-5) f = lat < 0 ? -3e-5 : 3e-5;
        double ug = -dpdy / (1.225 * f), vg = dpdx / (1.225 * f);
        double a = Math.toRadians(lat < 0 ? -20 : 20);
        double u = 0.7 * (ug * Math.cos(a) - vg * Math.sin(a)), v = 0.7 * (ug * Math.sin(a) + vg * Math.cos(a));
        double s = Math.hypot(u, v);
        return s > 30 ? new double[] {u * 30 / s, v * 30 / s} : new double[] {u, v};
    }

    static double dirFrom(double u, double v) {
        return (Math.toDegrees(Math.atan2(-u, -v)) + 360) % 360;
    }

    static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    static double value(String name, double lon, double lat, double t) {
        double p = pressure(lon, lat, t);
        double[] w = wind(lon, lat, t);
        double ws = Math.hypot(w[0], w[1]);
        double rain = Math.max(0, (100900 - p) / 150) * (0.6 + 0.4 * Math.sin(0.7 * lon + 0.3 * lat + t / 5));
        double cloud = clamp(55 + (101300 - p) / 25 + 25 * Math.sin(lon / 3 + lat / 4 + t / 7), 0, 100);
        double temp = 273.15 + 26 - 0.42 * Math.abs(lat) + 3.5 * Math.sin(2 * Math.PI * ((t + lon / 15) % 24 - 9) / 24) + (101300 - p) / 400;
        double hSea = 0.018 * ws * ws + 0.1, tSea = 1.2 + 0.5 * ws, dSea = dirFrom(w[0], w[1]);
        double hSw = Math.max(0.2, 1.2 + 0.8 * Math.sin(2 * Math.PI * (lon + 0.3 * t) / 30) * Math.cos(2 * Math.PI * lat / 25));
        double tSw = 10 + 2 * Math.sin(lon / 9 - t / 40), dSw = (280 + 25 * Math.sin(lat / 7 + t / 30) + 360) % 360;
        double eSea = hSea * hSea, eSw = hSw * hSw;
        double tide = 2 * Math.PI * t / 12.42;
        switch (name) {
            case "PPPP": return p;
            case "U": return w[0];
            case "V": return w[1];
            case "FFG": return 1.35 * ws + 1.5;
            case "T": return temp;
            case "RRR": return rain;
            case "NE": return cloud;
            case "VV": return clamp(25000 - 2000 * rain, 500, 25000);
            case "WW": return rain > 2 ? (temp < 274 ? 73 : 63) : rain > 0.2 ? (temp < 274 ? 71 : 61) : Math.min(3, Math.floor(cloud / 25));
            case "HGT500": return 5450 + (p - 101300) * 0.06 + (temp - 278) * 8;
            case "SST": return 273.15 + 27 - 0.38 * Math.abs(lat) + 0.8 * Math.sin(lon / 8);
            case "ICEC": return clamp((Math.abs(lat) - 68) / 12, 0, 1);
            case "W-HSEA": return hSea;
            case "W-PSEA": return tSea;
            case "W-DSEA": return dSea;
            case "W-HSW": return hSw;
            case "W-PSW": return tSw;
            case "W-DSW": return dSw;
            case "W-HSSW": return Math.sqrt(eSea + eSw);
            case "W-PMEAN": return (eSea * tSea + eSw * tSw) / (eSea + eSw);
            case "W-DMEAN": {
                double x = eSea * Math.sin(Math.toRadians(dSea)) + eSw * Math.sin(Math.toRadians(dSw));
                double y = eSea * Math.cos(Math.toRadians(dSea)) + eSw * Math.cos(Math.toRadians(dSw));
                return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
            }
            case "UCUR": return 0.25 * Math.cos(tide + lon / 6) + 0.015 * w[0];
            case "VCUR": return 0.25 * Math.sin(tide + lat / 6) + 0.015 * w[1];
            default: throw new IllegalArgumentException(name);
        }
    }

    // ---------------------------------------------------------------- GRIB edition 1 encoder
    /** A regular lat/lon grid scanned west to east, south to north (scan mode 0x40). */
    record Grid(double lon0, double lat0, double step, int ni, int nj) {
        static Grid of(double west, double east, double south, double north, double step) {
            if (east < west) east += 360;
            double lon0 = Math.floor(west / step + 1e-9) * step, lat0 = Math.max(-90, Math.floor(south / step + 1e-9) * step);
            double lon1 = Math.ceil(east / step - 1e-9) * step, lat1 = Math.min(90, Math.ceil(north / step - 1e-9) * step);
            return new Grid(lon0, lat0, step, (int) Math.round((lon1 - lon0) / step) + 1, (int) Math.round((lat1 - lat0) / step) + 1);
        }
    }

    static void put(ByteArrayOutputStream o, long v, int n) {
        for (int i = n - 1; i >= 0; i--) o.write((int) (v >> (8 * i)) & 0xFF);
    }

    /** sign-magnitude integer of n bytes */
    static void putSigned(ByteArrayOutputStream o, long v, int n) {
        put(o, Math.abs(v) | (v < 0 ? 1L << (8 * n - 1) : 0), n);
    }

    /** IBM single precision float, never above v (so the packed values stay >= 0) */
    static int ibm(double v) {
        if (v == 0) return 0;
        double a = Math.abs(v);
        int exp = 64;
        while (a >= 1) { a /= 16; exp++; }
        while (a < 1.0 / 16) { a *= 16; exp--; }
        long mant = v > 0 ? (long) Math.floor(a * (1 << 24)) : (long) Math.ceil(a * (1 << 24));
        if (mant >= 1 << 24) { mant >>= 4; exp++; }
        return (v < 0 ? 0x80000000 : 0) | (exp << 24) | (int) mant;
    }

    static double fromIbm(int b) {
        int mant = b & 0xFFFFFF;
        return mant == 0 ? 0 : ((b & 0x80000000) != 0 ? -1 : 1) * mant * Math.pow(16, ((b >>> 24) & 0x7F) - 70);
    }

    /** one GRIB 1 record with simple packing of at most maxBits bits per value */
    static byte[] record(String name, Grid g, ZonedDateTime ref, int hour, int maxBits) {
        int[] pp = PARAMS.get(name);
        int d = pp[3], n = g.ni() * g.nj();
        double[] y = new double[n];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        double t = ref.toEpochSecond() / 3600.0 + hour;
        for (int j = 0; j < g.nj(); j++)
            for (int i = 0; i < g.ni(); i++) {
                double v = Math.round(value(name, g.lon0() + i * g.step(), g.lat0() + j * g.step(), t) * Math.pow(10, d));
                y[j * g.ni() + i] = v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        int r = ibm(min);
        double rd = fromIbm(r);
        int e = 0, bits = 1;
        while ((max - rd) / Math.pow(2, e) >= (1L << bits) - 0.5) {
            if (bits < maxBits) bits++; else e++;
        }
        int dataBytes = (int) ((n * (long) bits + 7) / 8);
        int bdsLen = 11 + dataBytes + ((11 + dataBytes) % 2);
        ByteArrayOutputStream o = new ByteArrayOutputStream(8 + 28 + 32 + bdsLen + 4);
        o.writeBytes("GRIB".getBytes(StandardCharsets.US_ASCII));
        put(o, 8 + 28 + 32 + bdsLen + 4, 3);
        o.write(1);
        // PDS
        put(o, 28, 3);
        o.write(3);                      // table version
        o.write(255);                    // centre: none
        o.write(1);                      // generating process
        o.write(255);                    // grid id: defined by the GDS
        o.write(0x80);                   // GDS present, no bitmap
        o.write(pp[0]);
        o.write(pp[1]);
        put(o, pp[2], 2);
        o.write((ref.getYear() - 1) % 100 + 1);
        o.write(ref.getMonthValue());
        o.write(ref.getDayOfMonth());
        o.write(ref.getHour());
        o.write(ref.getMinute());
        o.write(1);                      // unit: hour
        if (hour < 256) { o.write(hour); o.write(0); o.write(0); }
        else { put(o, hour, 2); o.write(10); }
        put(o, 0, 2);
        o.write(0);
        o.write((ref.getYear() - 1) / 100 + 1);
        o.write(0);
        putSigned(o, d, 2);
        // GDS: regular lat/lon, increments given, scan mode 0x40 (west->east, south->north)
        put(o, 32, 3);
        o.write(0);
        o.write(255);
        o.write(0);
        put(o, g.ni(), 2);
        put(o, g.nj(), 2);
        putSigned(o, Math.round(g.lat0() * 1000), 3);
        putSigned(o, Math.round(g.lon0() * 1000), 3);
        o.write(128);
        putSigned(o, Math.round((g.lat0() + (g.nj() - 1) * g.step()) * 1000), 3);
        putSigned(o, Math.round((g.lon0() + (g.ni() - 1) * g.step()) * 1000), 3);
        put(o, Math.round(g.step() * 1000), 2);
        put(o, Math.round(g.step() * 1000), 2);
        o.write(0x40);
        put(o, 0, 4);
        // BDS
        put(o, bdsLen, 3);
        o.write((bdsLen - 11) * 8 - n * bits);   // simple packing, unused bits at the end
        putSigned(o, e, 2);
        put(o, r & 0xFFFFFFFFL, 4);
        o.write(bits);
        long acc = 0;
        int held = 0;
        for (double v : y) {
            long x = Math.max(0, Math.min((1L << bits) - 1, Math.round((v - rd) / Math.pow(2, e))));
            acc = (acc << bits) | x;
            held += bits;
            while (held >= 8) { o.write((int) (acc >> (held - 8)) & 0xFF); held -= 8; }
        }
        if (held > 0) o.write((int) (acc << (8 - held)) & 0xFF);
        for (int i = 11 + dataBytes; i < bdsLen; i++) o.write(0);
        o.writeBytes("7777".getBytes(StandardCharsets.US_ASCII));
        return o.toByteArray();
    }

    static byte[] grib(List<String> names, Grid g, ZonedDateTime ref, List<Integer> hours, int maxBits) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int h : hours)
            for (String p : names) o.writeBytes(record(p, g, ref, h, maxBits));
        return o.toByteArray();
    }

    /** forecast hours as StepRange.getTicks(startTime, ...) yields them, limited to count */
    static List<Integer> ticks(List<Double> res, double start, int count) {
        List<Integer> out = new ArrayList<>();
        int level = 0;
        double cur = start, limit = res.size() > 1 ? res.get(1) : 0;
        for (int guard = 0; out.size() < count && guard < 10000; guard++) {
            boolean hasLimit = res.size() > 2 * level + 1;
            if (!hasLimit || cur <= limit) out.add((int) Math.round(cur));
            if (hasLimit) {
                limit = res.get(2 * level + 1);
                if (cur + res.get(2 * level) > limit) level++;
            }
            cur += res.get(Math.min(2 * level, res.size() - 1));
        }
        return out;
    }

    // ---------------------------------------------------------------- catalogue
    /** packages: id, names, west, east, south, north, grid */
    static final Object[][] PACKAGES = {
        {1, "Nordsee und Ostsee", "North Sea and Baltic", -5.0, 31.0, 48.0, 66.0, 0.5},
        {2, "Westliches Mittelmeer", "Western Mediterranean", -6.0, 16.0, 35.0, 45.0, 0.5},
        {3, "Nordatlantik", "North Atlantic", -60.0, 0.0, 30.0, 65.0, 1.0},
    };
    /** files of every package: id offset, names, parameters, hours, step */
    static final Object[][] FILES = {
        {1, "Wind und Druck, 3 Tage", "Wind and pressure, 3 days", "PPPP,U,V,FFG", 72, 3},
        {2, "Wetter, 5 Tage", "Weather, 5 days", "PPPP,U,V,FFG,T,RRR,NE,WW,VV", 120, 6},
        {3, "Seegang und Strom, 3 Tage", "Waves and currents, 3 days", "W-HSSW,W-DMEAN,W-PMEAN,W-HSW,W-DSW,W-PSW,W-HSEA,W-DSEA,W-PSEA,UCUR,VCUR", 72, 3},
    };

    static ZonedDateTime lastRun() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        return now.minusHours(now.getHour() % 6);
    }

    static List<Integer> hours(int total, int step) {
        List<Integer> h = new ArrayList<>();
        for (int i = 0; i <= total; i += step) h.add(i);
        return h;
    }

    static String catalogue() {
        long run = lastRun().toEpochSecond();
        StringBuilder sb = new StringBuilder("{\"meta\": {\"time\": " + Instant.now().getEpochSecond()
                + ", \"subscription\": true, \"remaining_files\": 100},\n\"packages\": [");
        for (int p = 0; p < PACKAGES.length; p++) {
            Object[] k = PACKAGES[p];
            Grid g = Grid.of((double) k[3], (double) k[4], (double) k[5], (double) k[6], (double) k[7]);
            sb.append(p > 0 ? ",\n" : "\n").append("{\"id\": ").append(k[0]).append(", \"pos\": ").append(p)
              .append(", \"type\": \"grib\", \"source\": \"stand-in\", \"subscription\": 1")
              .append(", \"name\": {\"\": \"").append(k[2]).append("\", \"de\": \"").append(k[1]).append("\", \"en\": \"").append(k[2]).append("\"}")
              .append(", \"description\": {\"\": \"").append(k[2]).append("\", \"de\": \"").append(k[1]).append("\", \"en\": \"").append(k[2]).append("\"}")
              .append(", \"files\": [");
            for (int f = 0; f < FILES.length; f++) {
                Object[] e = FILES[f];
                int params = ((String) e[3]).split(",").length;
                long size = (long) params * hours((int) e[4], (int) e[5]).size() * (72 + 11 + g.ni() * g.nj() * 12L / 8);
                sb.append(f > 0 ? ", " : "").append("\n  {\"id\": ").append((int) k[0] * 100 + (int) e[0])
                  .append(", \"name\": \"").append(k[2]).append(": ").append(e[2]).append("\", \"size\": ").append(size)
                  .append(", \"time\": ").append(run).append(", \"available\": true, \"gridDescription\": [")
                  .append(g.lon0()).append(", ").append(g.lat0()).append(", ").append(g.lon0() + (g.ni() - 1) * g.step())
                  .append(", ").append(g.lat0() + (g.nj() - 1) * g.step()).append(", ").append(g.step() * 1000).append("]}");
            }
            sb.append("]}");
        }
        return sb.append("]}\n").toString();
    }

    static byte[] catalogueFile(int id) {
        for (Object[] k : PACKAGES)
            for (Object[] e : FILES)
                if ((int) k[0] * 100 + (int) e[0] == id) {
                    Grid g = Grid.of((double) k[3], (double) k[4], (double) k[5], (double) k[6], (double) k[7]);
                    return grib(List.of(((String) e[3]).split(",")), g, lastRun(), hours((int) e[4], (int) e[5]), 12);
                }
        return null;
    }

    // ---------------------------------------------------------------- the program's JSON dialect
    /** Reads what common/json writes: unescaped "strings", 'true'/'false'/'null', bare numbers. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) { return new Json(s).value(); }

        void ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                while (s.charAt(i) != '}') {
                    String key = String.valueOf(value());
                    ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    m.put(key, value());
                    ws();
                    // Unlike JSON, the comma between members is optional and one before the
                    // closing brace is accepted; a key may be any value turned into text, so a
                    // bare 1 becomes the key 1.0.
                    if (s.charAt(i) == ',') { i++; ws(); }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                while (s.charAt(i) != ']') {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; ws(); }
                }
                i++;
                return l;
            }
            if (c == '"' || c == '\'') {
                // Unlike JSON, a backslash escapes nothing: the text ends at the next quote of the
                // same kind, and single-quoted text other than true or false gives null.
                int end = s.indexOf(c, i + 1);
                String text = s.substring(i + 1, end);
                i = end + 1;
                return c == '"' ? text : text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
            }
            int start = i;
            while (i < s.length() && ",:]}".indexOf(s.charAt(i)) < 0 && s.charAt(i) > ' ') i++;
            String word = s.substring(start, i);
            // Double.valueOf also takes words JSON forbids, such as NaN, Infinity, 1d or a leading
            // +; any other word throws NumberFormatException, which handle answers with 400.
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : Double.valueOf(word);
        }
    }

    static double num(Map<String, Object> m, String key, double def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : v instanceof String ? Double.parseDouble((String) v) : def;
    }

    @SuppressWarnings("unchecked")
    static List<Double> numbers(Object v) {
        List<Double> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List<Object>) v) out.add(((Number) o).doubleValue());
        else if (v instanceof Number) out.add(((Number) v).doubleValue());
        return out;
    }

    // ---------------------------------------------------------------- HTTP
    static void record(String what, String json) throws IOException {
        String line = Instant.now() + " " + what + " " + json.replaceAll("\\s+", " ") + "\n";
        System.out.print(line);
        Files.writeString(RECORDS, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void reply(HttpExchange ex, int code, byte[] body, String fileName) throws IOException {
        if (fileName != null) {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + fileName);
        } else {
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(Instant.now() + " -> " + code + (fileName != null ? " " + fileName + " (" + body.length + " bytes)" : ""));
    }

    static void text(HttpExchange ex, int code, String msg) throws IOException {
        reply(ex, code, msg.getBytes(StandardCharsets.UTF_8), null);
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int at = body.indexOf("message=");
            if (!"POST".equals(ex.getRequestMethod()) || at < 0) { text(ex, 400, "POST message=<json> expected"); return; }
            // Everything after the first message= up to the end of the body is taken as the
            // message; unlike form decoding, a later &field is not split off.
            String json = body.substring(at + 8).trim();
            // Decoded only when the message starts with %; the form-urlencoded rules always decode
            // a body, whereas here a raw message keeps any + and %XX as they are.
            if (json.startsWith("%")) json = URLDecoder.decode(json, StandardCharsets.UTF_8);
            Map<String, Object> req;
            try {
                req = (Map<String, Object>) Json.parse(json);
            } catch (RuntimeException e) {
                text(ex, 400, "unreadable message: " + e);
                return;
            }
            int msgType = (int) num(req, "msgType", -1);
            int requestType = (int) num(req, "requestType", 0);
            boolean deliver = requestType != 0 || req.get("to") != null;
            switch (msgType) {
                case 0:
                    record("customer status", json);
                    text(ex, 201, "status recorded");
                    break;
                case 1:
                    record("licence request (refused)", json);
                    text(ex, 403, "licence refused: this stand-in issues no licences");
                    break;
                case 2:
                    if (req.containsKey("catalogueFileId") || deliver) {
                        record(req.containsKey("catalogueFileId") ? "catalogue subscription" : requestType != 0 ? "wod subscription" : "wod e-mail delivery", json);
                        text(ex, 201, "request recorded");
                    } else {
                        weatherOnDemand(ex, req);
                    }
                    break;
                case 3:
                    text(ex, 200, catalogue());
                    break;
                case 4:
                    if (deliver) {
                        record("catalogue subscription", json);
                        text(ex, 201, "request recorded");
                        break;
                    }
                    int id = (int) num(req, "catalogueFileId", -1);
                    byte[] file = catalogueFile(id);
                    if (file == null) text(ex, 404, "no catalogue file " + id);
                    else reply(ex, 200, file, "catalogue_" + id + "_" + lastRun().format(DateTimeFormatter.ofPattern("yyyyMMddHH")) + ".grb");
                    break;
                default:
                    text(ex, 400, "unknown msgType " + msgType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        }
    }

    @SuppressWarnings("unchecked")
    static void weatherOnDemand(HttpExchange ex, Map<String, Object> req) throws IOException {
        Map<String, Object> region = (Map<String, Object>) req.get("region");
        List<Double> lats = numbers(region == null ? null : region.get("lats"));
        List<Double> lons = numbers(region == null ? null : region.get("lons"));
        double step = num(req, "grid", 0);
        List<String> names = new ArrayList<>();
        if (req.get("parameters") instanceof List)
            for (Object o : (List<Object>) req.get("parameters"))
                if (PARAMS.containsKey(o) && !names.contains(o)) names.add((String) o);
        List<Double> res = numbers(req.get("timeResolution"));
        if (lats.size() != 2 || lons.size() != 2 || step <= 0 || names.isEmpty() || res.isEmpty() || res.get(0) <= 0) {
            text(ex, 400, "region, grid, parameters and timeResolution are needed");
            return;
        }
        Grid g = Grid.of(lons.get(0), lons.get(1), Math.min(lats.get(0), lats.get(1)), Math.max(lats.get(0), lats.get(1)), step);
        List<Integer> hours = ticks(res, num(req, "startTime", 0), (int) num(req, "timeSteps", 1));
        if ((long) g.ni() * g.nj() > 2_000_000 || hours.isEmpty() || hours.get(hours.size() - 1) > 65535) {
            text(ex, 403, "request too large");
            return;
        }
        double maxKb = num(req, "maxFileSize", 0);
        byte[] file = null;
        for (int bits : new int[] {12, 8, 6, 4}) {
            file = grib(names, g, lastRun(), hours, bits);
            if (maxKb <= 0 || file.length <= maxKb * 1000) break;
        }
        if (maxKb > 0 && file.length > maxKb * 1000) {
            text(ex, 403, "file would exceed maxFileSize");
            return;
        }
        reply(ex, 200, file, "wod_" + lastRun().format(DateTimeFormatter.ofPattern("yyyyMMddHH")) + ".grb");
    }

    // ---------------------------------------------------------------- SMTP (GreenMail, if on the class path)
    static void startSmtp(int port) {
        try {
            Class<?> setupClass = Class.forName("com.icegreen.greenmail.util.ServerSetup");
            Class<?> mailClass = Class.forName("com.icegreen.greenmail.util.GreenMail");
            Class<?> confClass = Class.forName("com.icegreen.greenmail.configuration.GreenMailConfiguration");
            Object setups = Array.newInstance(setupClass, 1);
            Array.set(setups, 0, setupClass.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp"));
            Object mail = mailClass.getConstructor(setups.getClass()).newInstance(setups);
            Object conf = confClass.getMethod("withDisabledAuthentication").invoke(confClass.getMethod("aConfig").invoke(null));
            mailClass.getMethod("withConfiguration", confClass).invoke(mail, conf);
            mailClass.getMethod("start").invoke(mail);
            System.out.println("SMTP (GreenMail) on localhost:" + port + ", any user and password");
            Thread watch = new Thread(() -> {
                int seen = 0;
                while (true) {
                    try {
                        Object[] msgs = (Object[]) mailClass.getMethod("getReceivedMessages").invoke(mail);
                        for (; seen < msgs.length; seen++) {
                            Object m = msgs[seen];
                            StringBuilder files = new StringBuilder();
                            Object body = m.getClass().getMethod("getContent").invoke(m);
                            if (body.getClass().getName().endsWith("Multipart"))
                                for (int i = 0; i < (int) body.getClass().getMethod("getCount").invoke(body); i++) {
                                    Object part = body.getClass().getMethod("getBodyPart", int.class).invoke(body, i);
                                    Object file = part.getClass().getMethod("getFileName").invoke(part);
                                    if (file != null) files.append(" attachment ").append(file);
                                }
                            record("e-mail", "from " + Array.get(m.getClass().getMethod("getFrom").invoke(m), 0)
                                    + " subject " + m.getClass().getMethod("getSubject").invoke(m) + files);
                        }
                        Thread.sleep(500);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            watch.setDaemon(true);
            watch.start();
        } catch (ClassNotFoundException e) {
            System.out.println("GreenMail is not on the class path: no SMTP server (start with stubs/run)");
        } catch (Exception e) {
            throw new IllegalStateException("SMTP server did not start", e);
        }
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("--demo")) {
            ZonedDateTime ref = args.length > 2 ? LocalDateTime.parse(args[2] + ":00").atZone(ZoneOffset.UTC)
                    : ZonedDateTime.of(2026, 12, 1, 0, 0, 0, 0, ZoneOffset.UTC);
            List<String> names = List.of("PPPP", "U", "V", "FFG", "T", "RRR", "NE", "W-HSSW", "W-DMEAN", "W-PMEAN", "UCUR", "VCUR");
            byte[] data = grib(names, Grid.of(0, 20, 48, 60, 0.5), ref, hours(72, 6), 12);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]))) {
                zip.setLevel(9);
                ZipEntry entry = new ZipEntry("weather_demo.grb");
                entry.setTime(ref.toInstant().toEpochMilli());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
            System.out.println(args[1] + ": " + data.length + " bytes of GRIB");
            return;
        }
        if (args.length < 1) {
            System.err.println("usage: java stubs/DataServer.java <port> [smtpPort] | --demo <out.zip> [yyyy-MM-ddTHH]");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", DataServer::handle);
        server.start();
        System.out.println("Data/licence server stand-in on http://localhost:" + args[0] + "/ ; records in " + RECORDS);
        if (args.length > 1) startSmtp(Integer.parseInt(args[1]));
    }
}
