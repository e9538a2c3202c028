/*
 * Turns a Date into a short English phrase describing how long ago it was, using fixed 30-day
 * months and 360-day years.
 */
package org.quarorex.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSimplifier {
    
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * Months are a flat 30 days and a year is 12 such months, 360 days, not calendar lengths.
     */
    private static final long MONTHS_MILLIS = 30 * DAY_MILLIS;
    private static final long YEAR_MILLIS = 12 * MONTHS_MILLIS;
    
    /**
     * Uses the 12-hour "hh" field; getTimeAgo never calls it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy | hh:mm");

    public static String getNiceDateFormat(final Date date) {
        return getTimeAgo(date);
    }

    public static String getTimeAgo(final Date date) {
        long time = date.getTime();
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = new Date().getTime();
        // Future times and non-positive values yield null rather than a phrase, so callers must
        // handle null.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff / HOUR_MILLIS == 0) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff / HOUR_MILLIS == 1) {
            return "an hour ago";
        } else if (diff / DAY_MILLIS == 0) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff / DAY_MILLIS == 1) {
            return "yesterday";
        } else if (diff / MONTHS_MILLIS == 0) {
            return diff / DAY_MILLIS + " days ago";
        } else if (diff / MONTHS_MILLIS == 1) {
            return "last month";
        } else if ((diff / MONTHS_MILLIS) < 12) {
            return diff / MONTHS_MILLIS + " months ago";
        } else if ((diff / YEAR_MILLIS) == 1) {
            return "last year";
        } else {
            return diff / YEAR_MILLIS + " years ago";
        }
    }
}
