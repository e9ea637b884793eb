/*
 * Formats epoch milliseconds as ISO 8601 local date-time text through one shared SimpleDateFormat.
 */
package com.lorsalor.http.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormats {
	/** ISO 8601 local date and time, as DIDL-Lite dc:date takes it. */
	private static final SimpleDateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	/**
	 * @param time milliseconds since the epoch
	 * @return e.g. "2014-03-07T18:05:09", in the default time zone
	 */
	public static String format(long time) {
		// SimpleDateFormat keeps internal state between calls, so every call locks the shared
		// instance.
		synchronized (ISO_8601) {
			return ISO_8601.format(new Date(time));
		}
	}
}
