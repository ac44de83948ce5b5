package de.lorveria.viewer.control;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.log.FileLogListener;
import de.lorveria.viewer.common.log.LogDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Basic class for control logic. Logs to a file.
 */
public class BaseControl {

	protected enum OperatingSystem {
		WIN, MAC, OTHER
	}

	protected String uuidFilePath;
	protected String logFileName;
	protected String homeDir = System.getProperty("user.home");
	protected String fileSeparator = System.getProperty("file.separator");
	protected static final String COMPANY_DIR = "LorveRia";
	protected static final String HIDDEN = ".";
	/*
	 * Directory for the apps persistent data.
	 */
	protected String productDir;

	protected FileLogListener fileLogListener;

	/**
	 * Order matters: AppSettings must be set before getWorkingDirPath reads the app name, and the
	 * folder must exist before the log file is placed in it.
	 */
	public BaseControl(String logFile, String dirName) {
		super();
		logFileName = logFile;
		productDir = dirName;

		OperatingSystem os = getOS();
		// no uuid file path is set on MAC
		if (os != OperatingSystem.MAC) {
			if (os == OperatingSystem.WIN) {
				String systemBase = System.getenv("SystemRoot");
				String seperator = System.getProperty("file.separator");
				uuidFilePath = systemBase + seperator + "ww.id";
			} else {
				// SystemRoot exists only on Windows; elsewhere the id file goes to the user's home.
				String systemBase = homeDir;
				String seperator = System.getProperty("file.separator");
				uuidFilePath = systemBase + seperator + "ww.id";
			}
		}

		AppSettings.setInstance(new AppSettings() {
			@Override
			protected void initialize() {
				// On WIN and MAC the data folder is visible, and elsewhere a leading dot hides it.
				// With dirName Viewer the app name is LorveRia/Viewer or .LorveRia/Viewer.
				if (os == OperatingSystem.WIN || os == OperatingSystem.MAC) {
					setAppName(COMPANY_DIR + fileSeparator + dirName);
				} else {
					setAppName(HIDDEN + COMPANY_DIR + fileSeparator + dirName);
				}
				setLogFile(logFile);
			}
		});
		File dir = new File(getWorkingDirPath());
		if (!dir.exists()) {
			// mkdirs also creates the LorveRia parent folder when it is missing.
			dir.mkdirs();
		}
		addFileLogListener();
	}

	/**
	 * Analyze the operating system.
	 *
	 * @return the operating system
	 */
	protected OperatingSystem getOS() {
		OperatingSystem system = OperatingSystem.OTHER;
		String osname = getOsName();
		// getOsName lowercases, so matching ignores case. mac is tested before win, and names
		// matching neither give OTHER.
		if (osname.contains("mac")) {
			system = OperatingSystem.MAC;
		} else if (osname.contains("win")) {
			system = OperatingSystem.WIN;
		}
		return system;
	}

	/**
	 * Extract the operation system determining data: os name.
	 *
	 * @return the osName
	 */
	protected String getOsName() {
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * @return the operation system's version.
	 */
	protected String getOsVersion() {
		return System.getProperty("os.version").toLowerCase();
	}

	/**
	 * @return the operation system's architecture.
	 */
	protected String getOsArchitecture() {
		return System.getProperty("os.arch").toLowerCase();
	}

	/**
	 * Return the subfolder of a path where this product will store it's
	 * persistent data.
	 *
	 * @return a path as string.
	 */
	protected String getWorkingDirPath() {
		// Example: homeDir /home/u with app name .LorveRia/Viewer gives
		// /home/u/.LorveRia/Viewer.
		return homeDir + fileSeparator + AppSettings.getInstance().getAppName();
	}

	/**
	 * Adds the file logger to the application.
	 */
	protected void addFileLogListener() {
		String logDirPath = getWorkingDirPath();
		String logFilePath = logDirPath + fileSeparator + AppSettings.getInstance().getLogFile();
		fileLogListener = new FileLogListener(logFilePath, LogDispatcher.LogLevel.INFO);
		LogDispatcher.getInstance().addListener(fileLogListener);
	};

	/**
	 * Execute exit steps for this control.
	 */
	public void exit() {
		// The field is null only if a subclass overrides addFileLogListener without setting it.
		if (fileLogListener != null) {
			fileLogListener.exit();
		}
	}

	/**
	 * Appends a line with the current time and a random UUID to the UUID file.
	 * Errors are logged, not thrown.
	 */
	public void writeUUIDFile() {
		// Every failure lands in the catch below, including the NullPointerException from new File
		// when uuidFilePath is null on MAC. Callers never see an exception.
		try {
			File uuidFile = new File(uuidFilePath);

			UUID serial = UUID.randomUUID();
			StringBuffer content = new StringBuffer();

			String formatoFecha = "dd/MM/yyyy-HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha, Locale.ENGLISH);
			Date fechaActual = new Date();
			// Line layout: day/month/year-hour:minute:second in 24-hour time, a space, the UUID, a
			// trailing space, then a newline.
			content.append(sdf.format(fechaActual));
			content.append(" ");
			content.append(serial.toString());
			content.append(" ");
			content.append("\n");
			// CREATE makes the file when it is absent, and APPEND keeps earlier lines, so each
			// call adds exactly one line. getBytes uses the platform default charset.
			Files.write(uuidFile.toPath(), content.toString().getBytes(), StandardOpenOption.APPEND,
					StandardOpenOption.CREATE);

			LogDispatcher.getInstance().log("UUID File generated",
					LogDispatcher.LogLevel.INFO);

		} catch (Exception e) {
			// Only the exception class is logged, not its message.
			LogDispatcher.getInstance().log("Writing uuid file: " + e.getClass(),
					LogDispatcher.LogLevel.ERROR);
		}
	}
}
