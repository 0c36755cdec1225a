/*
 * Day-level date helpers built on Calendar and SimpleDateFormat in the default time zone:
 * getCalendar wraps a Date so that beginningDay and addDays can change its fields and read the
 * time back. Two text formats are used, "yyyy-MM-dd" for parsing days and "dd-MM-yyyy" for display
 * and day keys.
 */
package lanvotra.common.com;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day-level date helpers. Days are in the default time zone.
 */
public class DateUtils {

    /**
     * Day format of the API parameters and of the JSON ranges, e.g. "2024-03-10".
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private DateUtils() {
    }

    /**
     * Each call returns a new Calendar set to the date, so callers can change its fields without
     * touching the Date they passed or one another's results.
     */
    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Midnight at the start of the date's day.
     */
    public static Date beginningDay(Date date) {
        Calendar calendar = getCalendar(date);
        // HOUR_OF_DAY rather than HOUR, so afternoon times also reach 0; clearing the milliseconds
        // too makes any two times of one day give Dates that are equal under equals().
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date moved by a number of calendar days (negative goes back).
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = getCalendar(date);
        // Calendar.add carries over month and year bounds, so adding one day to the last day of a
        // month gives the first of the next; the time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Parses a DATE_FORMAT day; null when the text does not match.
     */
    public static Date generateDayFromString(String day) {
        try {
            // The result is midnight of the parsed day in the default zone; with
            // SimpleDateFormat's default lenient parsing, out-of-range fields roll over instead of
            // failing.
            return DATE_FORMAT.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The day as "dd-MM-yyyy": equal for two times of the same day, so it also serves as a day key.
     * A null date gives "".
     */
    public static String generateStringDate(Date date) {
        // Two times of the same day, such as 09:00 and 23:59, give the same text.
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
    }
}
