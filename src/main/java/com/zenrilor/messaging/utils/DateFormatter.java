package com.zenrilor.messaging.utils;

import android.content.Context;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.icu.text.MeasureFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatting for the conversation list, the message list and the advanced message
 * features (scheduled, exploding and disappearing messages).
 */
public class DateFormatter {

    /**
     * Durations in milliseconds.
     */
    private static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private static final long DAY = HOUR * 24;

    /**
     * Pattern of the stored timed-message delays. Its text sorts in time order, so the delay
     * columns of ContactsDatabase can be compared with a cutoff made here.
     */
    private static final String DATABASE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Epoch milliseconds, read fresh on each call.
     */
    public static long now() {
        return new Date().getTime();
    }

    /**
     * The moment delayMillis from now, in the "yyyy-MM-dd HH:mm:ss" form of the database delays.
     * Example: 2000 at 2024-05-01 10:00:00 gives "2024-05-01 10:00:02".
     */
    public static String generateFutureTimestamp(long delayMillis) {
        SimpleDateFormat format = new SimpleDateFormat(DATABASE_PATTERN, Locale.US);
        return format.format(new Date(now() + delayMillis));
    }

    /**
     * The current date and time, as shown in the advanced feature texts.
     */
    public static String getAdvFeatureTimeStamp() {
        return getAdvFeatureTimeStamp(0);
    }

    /**
     * The date and time delayMillis from now, as shown in the advanced feature texts, e.g.
     * "May 1, 2024 10:05 AM".
     */
    public static String getAdvFeatureTimeStamp(long delayMillis) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
        return format.format(new Date(now() + delayMillis));
    }

    /**
     * The date of the picked calendar, with weekday, month, day and year. A null calendar stands
     * for now; without a context the text is formatted with the default locale.
     */
    public static String getAdvFeatureTimeStamp(Context context, Calendar calendar) {
        long time = calendar == null ? now() : calendar.getTimeInMillis();
        if (context == null) {
            return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(time));
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * A duration in the largest whole unit up to hours: 30000 gives "30 sec", 120000 "2 min" and
     * 7200000 "2 hr".
     */
    public static String getRelativeSecOrMinOrHour(long durationMillis) {
        MeasureFormat format = MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.SHORT);
        if (durationMillis < MINUTE) {
            return format.format(new Measure(durationMillis / SECOND, MeasureUnit.SECOND));
        } else if (durationMillis < HOUR) {
            return format.format(new Measure(durationMillis / MINUTE, MeasureUnit.MINUTE));
        } else {
            return format.format(new Measure(durationMillis / HOUR, MeasureUnit.HOUR));
        }
    }

    /**
     * Timestamp of a message or list row. Today shows only the time, the last week the weekday
     * and time, this year the month, day and time, and older ones the full date and time. The
     * clock follows the user's 12 or 24 hour setting.
     */
    public static String getMessageTimestamp(Context context, long timestamp) {
        String time = android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
        long current = now();
        if (DateUtils.isToday(timestamp)) {
            return time;
        }

        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(current);

        String date;
        if (current - timestamp < 7 * DAY && timestamp < current) {
            date = DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        } else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            date = DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            date = DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return date + ", " + time;
    }

    /**
     * The calendar's date in the user's short numeric form, e.g. "5/1/2024".
     */
    public static String getShortDateTimestamp(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    /**
     * The date of the timestamp with month, day and year, e.g. "May 1, 2024".
     */
    public static String getDate(Context context, long timestamp) {
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Date and time of the timestamp with the year always shown, e.g. "May 1, 2024 10:05 AM".
     */
    public static String getDateTimeFromLong(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
        return format.format(new Date(timestamp));
    }
}
