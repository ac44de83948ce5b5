/*
 * Reads a classpath resource, resolved against this class, into a String decoded with the platform
 * default charset.
 */
package de.lorveria.viewer.common.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

	private static final int BUFFER_SIZE = 200000;

	public ResourceReader() {
	}

	public String readResource(final String aPath) throws IOException {
		final InputStream in = this.getClass().getResourceAsStream(
				aPath);
		final BufferedInputStream bis = new BufferedInputStream(in);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.copyStream(bis, baos);
		} finally {
			// Closing the buffered stream also closes the underlying resource stream, even when
			// copying throws.
			bis.close();
		}
		return baos.toString();
	}

	protected void copyStream(final BufferedInputStream bis,
			final ByteArrayOutputStream baos) throws IOException {

		int i = 0;
		final byte[] buffer = new byte[ResourceReader.BUFFER_SIZE];
		// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at end of stream.
		while ((i = bis.read(buffer)) > 0) {

			baos.write(buffer, 0, i);

		}
	}
}
