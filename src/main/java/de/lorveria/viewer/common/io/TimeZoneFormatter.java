package de.lorveria.viewer.common.io;

import de.lorveria.viewer.common.config.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeZoneFormatter {

	private static final String UTC_LABEL = "UTC";
	private static final String LOCAL_LABEL = "LT";

	private SimpleDateFormat format = null;

	public TimeZoneFormatter(final SimpleDateFormat aFormat) {
		this.format = aFormat;
	}

	public String format(final Date aDate) {
		String result = this.format.format(aDate);
		// The zone label is appended only when the app is not in multi-point mode.
		if (!AppSettings.getInstance().isMultiPoint()) {
			result += (" " + this.getZoneLabel());
		}
		return result;
	}

	public String getZoneLabel() {
		String result = null;

		// A zone with raw offset 0 that observes no daylight saving is labelled UTC; every other
		// zone is labelled LT.
		if (this.format.getTimeZone().getRawOffset() == 0 && !this.format.getTimeZone().useDaylightTime()) {
			result = TimeZoneFormatter.UTC_LABEL;
		} else {
			result = TimeZoneFormatter.LOCAL_LABEL;
		}

		return result;
	}

}
