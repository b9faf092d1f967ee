/*
 * Decides the mode from the hour alone: hours 0 to 6 and 19 to 23 are night. The minute is only
 * range-checked, so 18:59 is day, 19:00 is night and 07:00 is day.
 */
package com.kx.asmr.utils;

import java.util.Calendar;

/** Bedtime theme active from 19:00 through 06:59 in the listener's local time. */
public final class TimeThemePolicy {

    private TimeThemePolicy() {}

    public static boolean isNight(int hourOfDay, int minute) {
        // Values outside 0–23 or 0–59 throw IllegalArgumentException rather than defaulting to
        // either mode.
        if (hourOfDay < 0 || hourOfDay > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Invalid local time");
        }
        return hourOfDay < 7 || hourOfDay >= 19;
    }

    public static boolean isNight(Calendar calendar) {
        // Uses the calendar's own time zone, so callers passing Calendar.getInstance() get the
        // device's local time.
        return isNight(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
