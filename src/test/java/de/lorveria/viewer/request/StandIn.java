package de.lorveria.viewer.request;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * For tests: the data-server stand-in with its SMTP server (stubs/run) at the address the setting gives
 * (viewer.server.url or VIEWER_SERVER_URL); started here when nothing listens there (CI starts nothing itself).
 */
public final class StandIn {

	public static final int SMTP_PORT = 3025;
	private static final Path RECORDS = Path.of(System.getProperty("java.io.tmpdir"), "dataserver-records.log");
	private static Process process;

	private StandIn() {
	}

	/** Makes sure the stand-in listens and points the program's requests at it; returns its address. */
	public static synchronized String url() throws Exception {
		String url = System.getProperty("viewer.server.url", System.getenv().getOrDefault("VIEWER_SERVER_URL", "http://localhost:9377/"));
		System.setProperty("viewer.server.url", url);
		use(url);
		int port = URI.create(url).getPort();
		if (process == null && !listens(port)) {
			process = new ProcessBuilder("sh", "stubs/run", String.valueOf(port), String.valueOf(SMTP_PORT)).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			for (int i = 0; i < 900 && process.isAlive() && !(listens(port) && listens(SMTP_PORT)); i++) {
				Thread.sleep(200);
			}
		}
		return url;
	}

	/** The address requests go to: HttpRequestBase reads the setting once, maybe before a test set it. */
	public static void use(String url) {
		HttpRequestBase.SERVER_URL = url;
	}

	private static boolean listens(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Length of the stand-in's record log now; records after it are what a test caused. */
	public static long mark() throws IOException {
		return Files.exists(RECORDS) ? Files.size(RECORDS) : 0;
	}

	/** The first record after mark that contains text, waiting up to 10 s for it; null if none came. */
	public static String recorded(long mark, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Files.exists(RECORDS)) {
				byte[] all = Files.readAllBytes(RECORDS);
				for (String line : new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8).split("\n")) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
