package de.lorveria.viewer.online;

import de.lorveria.viewer.request.HttpRequestBase;

/**
 * Prepares the online access (the secure connection setup of the data server requests) once at
 * program start.
 */
public class OnlineService {

	public static void initialize() throws Exception {
		HttpRequestBase.trustAllCertificates();
	}
}
