// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

import java.time.Duration;

/**
 * Periods in milliseconds, read and printed as ISO-8601 durations.
 */
public class DateTimePeriod {

	public static String formatPeriod(long ms) {
		return Duration.ofMillis(ms).toString();
	}

	public static long parsePeriod(String period) {
		return Duration.parse(period).toMillis();
	}
}
