/*
 * Parses and formats RFC 3339 timestamps and builds short relative-age strings for display. The
 * month and day helpers share the static Time objects sThenTime and sNowTime, which is why those
 * methods are static synchronized. getRelativeTimeSpanString chooses a unit from the elapsed time,
 * then calls differenceInMonths2 or getNumberOfDaysPassed for the longer spans, and fills a plural
 * resource with the count.
 */
package com.renbezo.util;

import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.renbezo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtilities {

    static Time sNowTime;
    static Time sThenTime;

    /**
     * The UTC pattern writes a literal Z. The NOTZ pattern leaves the zone off so format3339 can
     * append a numeric offset.
     */
    public static final SimpleDateFormat ISO8601Format_UTC	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public static final SimpleDateFormat ISO8601Format_NOTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * Null or malformed input gives null, and the malformed case is logged.
     */
    public static Date parse8601(String _3339) {
        Date d = null;

        if (_3339 != null) {
            Time t = new Time("UTC");

            try {
                t.parse3339(_3339);
                long millis = t.toMillis(false/*ignoreDST*/);
                d = new Date(millis);
            } catch (TimeFormatException tfe) {
                Log.e("DateUtilities", "Invalid format '" + _3339 + "'", tfe);
                d = null;
            }
        }

        return d;
    }

    public static String format8601(Date date) {
        return date == null ? null : format3339(date);
    }
    
    public static String now8601() {
    	return format8601(new Date());
    }

    public static String format3339(Date date) {
        String s;
        TimeZone tz = TimeZone.getDefault();
        // When the device zone is UTC the output ends in Z. Otherwise an offset follows; for
        // example, -18000 s gives "-05:00" and +19800 s gives hours 5, minutes 30, so "+05:30".
        if ("UTC".equals(tz.getID())) {
            s = ISO8601Format_UTC.format(date);
        } else {
            s = ISO8601Format_NOTZ.format(date);
            // The offset is taken at the date itself, so daylight saving in effect on that day is
            // included.
            int gmtoff = tz.getOffset(date.getTime()) / 1000; // time seconds
            String sign = gmtoff < 0 ? "-" : "+";
            gmtoff = Math.abs(gmtoff);
            int minutes = gmtoff % 3600 / 60;
            int hours = gmtoff / 3600;
            s = String.format(Locale.US, "%s%s%02d:%02d", s, sign, hours, minutes);
        }
        return s;
    }

    //Get Relative Date in the format + time span
    public static CharSequence getRelativeDate(Date date) {
        if (date == null) {
            return null;
        }

        long then = date.getTime();
        long now = System.currentTimeMillis();
        CharSequence formattedDate;
        int flags = DateUtils.FORMAT_ABBREV_RELATIVE;

        // A time in the future shows the "now" string instead of a future phrase.
        if (then > now) {
            return Macros.FS_APPLICATION().getResources().getString(R.string.date_now);
        } else {
            // Minute resolution with abbreviated units.
            formattedDate = DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS, flags);
        }

        return formattedDate;
    }

    public static CharSequence getRelativeTimeSpanString(long date) {
        long now = System.currentTimeMillis();
        // The absolute value makes future times read as if they were past. Anything under 60
        // seconds shows the "now" string.
        long timePassed = Math.abs(now - date);
        long numberOfUnit;
        int unit;
        CharSequence seq;

        if (timePassed < 60 * 1000) {
            unit = R.string.date_now;
            seq = Macros.FS_APPLICATION().getResources().getText(unit);
        } else {
            // Less than an hour ago
            if (timePassed < DateUtils.HOUR_IN_MILLIS) {
                numberOfUnit = timePassed / DateUtils.MINUTE_IN_MILLIS;
                unit = R.plurals.abbrev_num_minutes_ago;

            // Less than a day ago
            } else if (timePassed < DateUtils.DAY_IN_MILLIS) {
                numberOfUnit = timePassed / DateUtils.HOUR_IN_MILLIS;
                unit = R.plurals.abbrev_num_hours_ago;

            // Less than a week ago
            } else if (timePassed < DateUtils.WEEK_IN_MILLIS) {
                // Days count calendar-day boundaries through Julian days rather than 24-hour
                // blocks.
                numberOfUnit = getNumberOfDaysPassed(date, now);
                unit = R.plurals.abbrev_num_days_ago;

            // More than one week ago
            } else {
                // Months / years
                int mdiff = differenceInMonths2(date, now, true);
                // Example: then is January 1 and now is January 21. differenceInMonths2 rounds 20
                // leftover days up to 1, so mdiff is 1, not over 1, and the text shows 20 days.
                // Twelve or more months show whole years, so 13 months gives 1 year.
                if (mdiff >= 12) {
                    numberOfUnit = mdiff / 12;
                    unit = R.plurals.abbrev_num_years_ago;
                } else if (mdiff > 1) {
                    numberOfUnit = mdiff;
                    unit = R.plurals.abbrev_num_months_ago;
                } else {
                    numberOfUnit = getNumberOfDaysPassed(date, now);
                    unit = R.plurals.abbrev_num_days_ago;
                }
            }

            Resources r = Macros.FS_APPLICATION().getResources();
            // The count picks the plural form, and the count is then put into that form's format.
            String fmt = r.getQuantityString(unit, (int)numberOfUnit);
            seq = String.format(fmt, numberOfUnit);
        }

        return seq;
    }

    /* Return number of months in the time interval milliseconds argument */
    public static synchronized int differenceInMonths(long then, long now) {
        if (sThenTime == null) 
        	sThenTime = new Time();

        Time interval = new Time("UTC");
        interval.set(now - then);
        int mo = (interval.year - (1970)) * 12 + interval.month;
         
        return mo;
    }

    // returns the number of months difference between dates
    // optional roundOff rounds the result by the remaining days
    static synchronized int differenceInMonths2(long then, long now, boolean roundOff) {
        if (sThenTime == null) 
        	sThenTime = new Time();
        sThenTime.set(then);
        
        if (sNowTime == null) 
        	sNowTime = new Time();
        sNowTime.set(now);

        int mo = 0;
        while (sThenTime.before(sNowTime)) {
        	++mo;
            sThenTime.month += 1;
            sThenTime.normalize(true /*ignoreDST*/);
        }

        int day1 = sNowTime.monthDay - sThenTime.monthDay;
        if (day1 >= 0) {
        	--mo;
            sThenTime.month -= 1;
            sThenTime.normalize(true /*ignoreDST*/);
            day1 = sNowTime.monthDay - sThenTime.monthDay;
        }

        if (roundOff) {
            // Rounding rule: 15 or more leftover days add a month, and fewer than -15 remove one.
            if (day1 >= 15) {
                ++mo;
            } else if (day1 < -15) {
                --mo;
            }
        }

        return mo;
    }

    /**
     * Each instant uses its own gmtoff, so a daylight saving change between them cannot shift the
     * day. The absolute value makes argument order irrelevant.
     */
    private synchronized static long getNumberOfDaysPassed(long date1, long date2) {
        if (sThenTime == null) 
        	sThenTime = new Time();
          
        sThenTime.set(date1);
        int julianDayDateThen = Time.getJulianDay(date1, sThenTime.gmtoff);
 
        sThenTime.set(date2);
        int julianDayDateNow = Time.getJulianDay(date2, sThenTime.gmtoff);
 
        return Math.abs(julianDayDateNow - julianDayDateThen);
    }
}
