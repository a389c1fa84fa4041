/*
 * Parses the server's UTC timestamp form and turns it into display text; every parse goes through
 * convertStringToDate, and the display methods show time in a fixed GMT+2 zone.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.Context;

import com.garnolio.icommunityqrcode.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateAndTimeUtils {

    /**
     * True only when endDate is strictly after now; a string that does not parse gives a null
     * date, and end.after then throws NullPointerException.
     */
    public static boolean compareDates(String endDate) {

        Date end = convertStringToDate(endDate);
        Date today = new Date();
        if (end.after(today)) {

            return true;
        }
        return false;
    }

    private static Date convertStringToDate(String dateValue) {

        Date date = null;
        // The trailing Z is matched as a literal letter, so the zone comes only from setTimeZone
        // below.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Constants.AppConfig.LOCALE);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = formatter.parse(dateValue);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return date;
    }

    public static String convertDateToString(Context context, Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.gate_date_format), Constants.AppConfig.LOCALE);
            return dateFormat.format(date);
        }
        return "";
    }

    public static String getFullDate(String fromDate) {

        Date from_date = convertStringToDate(fromDate);
        // Day and month are taken in GMT+2, so a time late in the UTC day can fall on the next
        // date.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
        cal.setTime(from_date);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        // Day names use Locale.US while month names from getMonth use the default locale, giving
        // text such as "Mon, " followed by the month, the day, " , " and getHour's time.
        String eventDayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        return eventDayName + ", " + getMonth(month) + " " + String.valueOf(day) + " , " + getHour(fromDate);
    }

    private static String getMonth(int month) {
        // Calendar months start at 0, matching the index into getMonths.
        return new DateFormatSymbols().getMonths()[month];
    }

    private static String getHour(String fromDate) {

        Date from_date = convertStringToDate(fromDate);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
        cal.setTime(from_date);
        String from_minute = String.format("%02d", cal.get(Calendar.MINUTE));
        String from_AM_PM;
        String fromTime;
        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
            from_AM_PM = "AM";


        } else {
            from_AM_PM = "PM";

        }
        // Calendar.HOUR is 0 for both midnight and noon: 22:30 UTC becomes 00:30 in GMT+2, HOUR 0,
        // shown as 12:30 AM, while 13:05 UTC shows as 3:05 PM.
        if (cal.get(Calendar.HOUR) == 0) {

            fromTime = "12:" + from_minute + " " + from_AM_PM;
        } else {

            fromTime = cal.get(Calendar.HOUR) + ":" + from_minute + " " + from_AM_PM;
        }

        return fromTime;
    }
}
