/*
 * Shared helpers: labelling a date by how many days ago it was and its part of the day (such as
 * "Yesterday Evening"), expanding service URLs with an optional cache-busting flag, showing an
 * indeterminate progress dialog, wrapping callbacks for main-looper delivery, copying streams and
 * hiding empty text views. getPrettyDate moves early-morning times back a day, takes the day
 * distance through getDayDiff and getDay, and names the part through getDayPart and getPartName.
 * Class initialization reads the context provider from ServiceLocator, so that provider must be
 * registered before Common is first touched.
 */
package com.zalnovio.ubrowser;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.helpers.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Common {

    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Durations in milliseconds, each built from the one before.
     */
    static final int ONE_SECOND = 1000;
    static final int ONE_MINUTE = 60 * ONE_SECOND;
    static final int ONE_HOUR = 60 * ONE_MINUTE;
    static final int ONE_DAY = 24 * ONE_HOUR;
    static final String[] shortVals = {"s", "m", "h", "d", "w", "m", "y"};
    static final String[] longVals = {" seconds", " minutes", " hours", " days", " weeks", " months", " years"};

    static SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM");
    public static final SimpleDateFormat dateEndFormat = new SimpleDateFormat("MMM dd");
    static SimpleDateFormat dateFormat_short = new SimpleDateFormat("dd MMM");

    /**
     * Follows the device's 12/24-hour and date settings, resolved once at class load from the
     * registered context provider.
     */
    public static final java.text.DateFormat TIME_FORMAT = DateFormat.getTimeFormat(
            ServiceLocator.getService(IContextProvider.class).getContext());
    public static final java.text.DateFormat DATE_FORMAT = DateFormat.getDateFormat(
            ServiceLocator.getService(IContextProvider.class).getContext());

    /**
     * No-op cancel action; passing it instead of null keeps the progress dialog cancelable.
     */
    static final Runnable EMPTY = new EmptyRunnable();

    /**
     * Appends the part's word to the prefix; EarlyAfternoon shares the Afternoon wording and
     * anything unmatched reads as Night, e.g. ("This", Evening) gives "This Evening".
     */
    static String getPartName(DayPart dayPart, String prefix) {
        String result;
        switch (dayPart) {
            case Morning:
                result = prefix + " Morning";
                break;
            case AfterNoon:
            case EarlyAfternoon:
                result = prefix + " Afternoon";
                break;
            case Evening:
                result = prefix + " Evening";
                break;
            default:
                result = prefix + " Night";
                break;
        }
        return result;
    }

    /**
     * Hours 5 to 11 give Morning, 12 to 16 AfterNoon, 17 to 21 Evening, and 0 to 4 or 22 to 23
     * Night; e.g. 17 passes the range check, fails both < tests and gives Evening.
     */
    static DayPart getDayPart(long hours) {
        return !(hours <= 4 || hours > 21)
                ? hours < 12 ? DayPart.Morning : hours < 17 ? DayPart.AfterNoon : DayPart.Evening
                : DayPart.Night;
    }

    public static String getPrettyDate(Date date) {
        return getPrettyDate(date, dateFormat);
    }

    public static String getPrettyDate(Date date, SimpleDateFormat dateFormat) {
        return getPrettyDate(date, dateFormat, true);
    }

    public static String getPrettyDate(Date date, SimpleDateFormat dateFormat, boolean relative) {
        String result;

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        // The hour is read before any shift, so the day part follows the original time.
        long hours = dateCalendar.get(Calendar.HOUR_OF_DAY);
        // Times up to 02:59 belong to the previous day's night: at 01:30 the date moves back one
        // day while hours stays 1, which is Night.
        if (hours <= 2) {
            dateCalendar.add(Calendar.DAY_OF_YEAR, -1);
            date = dateCalendar.getTime();
        }

        // Negative for future dates, which then land in the weekday branch below because they are
        // under 5.
        long diff = getDayDiff(date, new Date());
        DayPart dayPart = getDayPart(hours);

        // The absolute form uses the possibly shifted weekday in US English, e.g. "Monday Night".
        if (!relative) {
            result = getPartName(dayPart,
                    dateCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US));
        } else {
            // A 01:30 time viewed later that calendar day has diff 1 after the shift, so it reads
            // "Last Night" rather than "Tonight".
            if (diff == 0) {
                switch (dayPart) {
                    case Night:
                        result = "Tonight";
                        break;
                    case EarlyAfternoon:
                    case AfterNoon:
                    case Evening:
                    case Morning:
                    default:
                        result = getPartName(dayPart, "This");
                        break;
                }
            } else if (diff == 1) {
                switch (dayPart) {
                    case Night:
                        result = "Last Night";
                        break;
                    case EarlyAfternoon:
                    case AfterNoon:
                    case Evening:
                    case Morning:
                    default:
                        result = getPartName(dayPart, "Yesterday");
                        break;
                }
            } else if (diff < 5) {
                // Two to four days back shows the weekday name; older dates use the supplied
                // format followed by the day-part word.
                result = getPartName(dayPart,
                        dateCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US));
            } else {
                result = getPartName(dayPart, dateFormat.format(date));
            }
        }

        return result;
    }

    /**
     * Whole calendar days between the dates, ignoring time of day: 23:59 and 00:01 the next day
     * differ by 1.
     */
    public static long getDayDiff(Date oldDate, Date newDate) {
        long oldDay = getDay(oldDate);
        long newDay = getDay(newDate);

        return (newDay - oldDay);
    }

    /**
     * Day number is (year-1)*365 plus the leap days before the year plus day of year, e.g. day 3
     * of year 10 gives 9*365+2+3 = 3290.
     */
    static long getDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR) - 1;
        return (year * 365 + year / 4 - year / 100 + year / 400 + day);
    }

    /**
     * Placeholders are expanded by PropertyUtils.formatParams with the given finders before the
     * flag is added.
     */
    public static String formatUrl(String url, boolean cacheBust, IFinder... finders) {

        url = PropertyUtils.formatParams(url, true, finders);

        if (cacheBust) {
            // A '?' after the first character means a query exists, so "a?b=1" becomes
            // "a?b=1&nocache=1", while "a" becomes "a?nocache=1".
            if (url.lastIndexOf('?') > 0) {
                url += "&nocache=1";
            } else {
                url += "?nocache=1";
            }
        }
        return url;
    }


    public static DialogFragment showProgress(FragmentManager manager, String title, String message) {
        return showProgress(manager, title, message, EMPTY);
    }

    /**
     * Shows under the tag "Progress" and returns the shown fragment.
     */
    public static DialogFragment showProgress(FragmentManager fragmentManager, String title, String message, Runnable canceled) {
        DialogFragment result = new ProgressDialogFragment(canceled, title, message);
        result.show(fragmentManager, "Progress");
        return result;
    }

    /**
     * Without force, results are delivered inline when already on the main looper.
     */
    public static <T> Callback<T> safeCallback(Callback<T> callback) {
        return safeCallback(callback, false);
    }

    public static <T> Callback<T> safeCallback(Callback<T> callback, boolean force) {
        return new SafeCallback(force, callback);
    }

    /**
     * Copies in 4 KiB chunks until read returns -1, and closes neither stream.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Buffers the whole input in memory; on an IOException it logs and returns the bytes read so
     * far.
     */
    public static InputStream copyStream(InputStream in) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            copyStream(in, os);
            os.flush();
        } catch (IOException e) {
            Logger.e("ImageUtils", e);
        }

        byte[] bytes = os.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Null or empty text hides the view with GONE; returns whether the text is non-empty.
     */
    public static boolean setVisibility(View v, CharSequence text) {
        boolean empty = TextUtils.isEmpty(text);
        if (empty) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        return !empty;
    }

    /**
     * The text is set even when empty, after the visibility is updated.
     */
    public static void setHidingText(TextView tv, CharSequence text) {
        setVisibility(tv, text);
        tv.setText(text);
    }
}
