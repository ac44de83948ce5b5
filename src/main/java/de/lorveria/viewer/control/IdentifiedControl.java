package de.lorveria.viewer.control;

/**
 * Specialized BaseControl {@link BaseControl}. Writes an identifier file on construction.
 */
public class IdentifiedControl extends BaseControl {

	/**
	 * Constructor
	 *
	 * @param logFile - the name of the log file for this application.
	 * @param dirName - the name of the working dir for this application.
	 */
	public IdentifiedControl(String logFile, String dirName) {
		super(logFile, dirName);
		// Runs after super, so the file logger already exists. Write errors are logged, never
		// thrown.
		writeUUIDFile();
	}
}
