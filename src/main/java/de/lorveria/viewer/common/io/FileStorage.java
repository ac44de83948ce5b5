/*
 * Wraps file and classpath I/O in methods that log failures through the shared LogDispatcher
 * instead of throwing. writeFile and readFile move whole strings to and from a path. copyResource
 * copies a classpath resource to a file through an in-memory buffer, and readResource loads a
 * resource relative to another object's class. Failures come back as a null result or an error
 * string, so callers check the return value rather than catch exceptions.
 */
package de.lorveria.viewer.common.io;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

public class FileStorage {
	public static String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Returns null on success and the exception message on failure, so a null result means the
	 * content was written. An existing file is overwritten, and PrintStream encodes with the
	 * platform default charset.
	 */
	public String writeFile(final String aFile, final String aContent,
			final String aDescription) {

		String exMsg = null;

		try (PrintStream ps = new PrintStream(new FileOutputStream(aFile))) {

			ps.print(aContent);

		} catch (FileNotFoundException fe) {
			// An unwritable path or a missing directory ends up here, because FileOutputStream
			// reports both as FileNotFoundException.
			final String errorMsg = "Storing " + aDescription //$NON-NLS-1$
					+ ", could not find file ('" + aFile + "')"; //$NON-NLS-1$ //$NON-NLS-2$

			LogDispatcher.getInstance().log(errorMsg, LogLevel.ERROR);

			exMsg = fe.getMessage();

		} catch (final Exception ex) {

			final String errorMsg = "Could not store" + aDescription + ": " //$NON-NLS-1$ //$NON-NLS-2$
					+ ex.getMessage();

			LogDispatcher.getInstance().log(errorMsg, LogLevel.ERROR);

			exMsg = ex.getMessage();
		}

		return exMsg;
	}

	/**
	 * Reads the whole resource into memory first and writes it only if that succeeds. A failure in
	 * either phase is logged, and the method returns normally.
	 */
	public void copyResource(final String aSourceFile,
			final String aTargetFile) {

		byte[] buffer = null;

		FileOutputStream out = null;
		InputStream in = null;

		// Read file to buffer
		try {
			in = this.getClass().getResourceAsStream(aSourceFile);

			// The resource is resolved against this class. A missing one gives a null stream, so
			// this call throws NullPointerException and lands in the catch below.
			final int bufferSize = in.available();

			buffer = new byte[bufferSize];
			int bytesRead = in.read(buffer);
			// read may return fewer bytes than asked, so it is repeated at the advancing offset
			// until bufferSize bytes have arrived.
			while (bytesRead < bufferSize) {
				bytesRead += in.read(buffer, bytesRead, bufferSize - bytesRead);
			}

			LogDispatcher.getInstance().log(
					"Read '" + aSourceFile + "'", //$NON-NLS-1$//$NON-NLS-2$
					LogLevel.INFO);

		} catch (final Exception e1) {

			LogDispatcher.getInstance()
					.log("Could not read resource file: " + e1.getMessage(), //$NON-NLS-1$
							LogLevel.ERROR);
			// Leaves before the write phase, so no target file is created from an unfilled buffer.
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		// Write buffer to file
		try {
			out = new FileOutputStream(aTargetFile);
			out.write(buffer);
			LogDispatcher.getInstance().log(
					"Stored '" + aSourceFile + "' at " + aTargetFile, //$NON-NLS-1$//$NON-NLS-2$
					LogLevel.INFO);

		} catch (final Exception e) {
			LogDispatcher.getInstance()
					.log("Could not store resource file: " + e.getMessage(), //$NON-NLS-1$
							LogLevel.ERROR);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes only the path part of the URL, in non-silent mode.
	 */
	public String readFile(final URL aURL, final String aDescription) {
		return readFile(aURL.getPath(), aDescription, false);
	}

	public String readFile(final String aFile, final String aDescription) {
		return this.readFile(aFile, aDescription, false);
	}

	/**
	 * Returns the file's text decoded with the platform default charset, or null if the file is
	 * absent or unreadable. A missing file is logged as a WARNING and a read failure as an ERROR.
	 * aSilent only drops the path from the message; logging still happens.
	 */
	public String readFile(final String aFile, final String aDescription,
			final boolean aSilent) {
		String content = null;

		if ((new File(aFile)).exists()) {

			try (FileInputStream fileInputStream = new FileInputStream(aFile)) {

				final byte[] bytesArray = new byte[fileInputStream.available()];

				fileInputStream.read(bytesArray);

				content = new String(bytesArray);

			} catch (final FileNotFoundException e) {
				if (aSilent) {
					final String errorMsg = "Loading " + aDescription //$NON-NLS-1$
							+ ", could not find file"; //$NON-NLS-1$

					LogDispatcher.getInstance()
							.log(errorMsg, LogLevel.ERROR);
				} else {
					final String errorMsg = "Loading " + aDescription //$NON-NLS-1$
							+ ", could not find file ('" + aFile + "')"; //$NON-NLS-1$ //$NON-NLS-2$

					LogDispatcher.getInstance()
							.log(errorMsg, LogLevel.ERROR);
				}
			} catch (final Exception e) {
				LogDispatcher.getInstance().log(
						"Could not load " + aDescription, //$NON-NLS-1$
						LogLevel.ERROR);
			}
		} else {
			if (aSilent) {
				final String errorMsg = "Could not find " + aDescription + " file"; //$NON-NLS-1$ //$NON-NLS-2$

				LogDispatcher.getInstance().log(errorMsg, LogLevel.WARNING);
			} else {
				final String errorMsg = "Could not find " + aDescription //$NON-NLS-1$
						+ " file ('" + aFile + "')"; //$NON-NLS-1$ //$NON-NLS-2$

				LogDispatcher.getInstance().log(errorMsg, LogLevel.WARNING);
			}
		}

		return content;
	}

	/**
	 * Resolves aLocalPath against aOwner's class, so a relative path is looked up in that class's
	 * package. A missing resource gives a null stream, so available() throws and the method logs
	 * and returns null.
	 */
	public String readResource(final Object aOwner, final String aLocalPath,
			final String aDescription, final boolean aSilent) {
		String content = null;
		try (InputStream in = aOwner.getClass().getResourceAsStream(aLocalPath)) {

			final byte[] bytesArray = new byte[in.available()];

			in.read(bytesArray);

			content = new String(bytesArray);

		} catch (final Exception e) {
			LogDispatcher.getInstance().log("Could not load " + aDescription, //$NON-NLS-1$
					LogLevel.ERROR);
		}
		return content;
	}

}
