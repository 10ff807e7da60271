package hu.ralsaria.engine.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {
    // Yes, yes, note that this is a private field, because it is *not* thread-safe. We *must* work it with a synchronized(sdf) though.

    private static final TimeZone timeZone = TimeZone.getTimeZone("CET");

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat sdft = new SimpleDateFormat("yyyyMMdd_HHmmss");

    static {
        // Both formatters use CET, so the output does not depend on the JVM default time zone.
        sdf.setTimeZone(timeZone);
        sdft.setTimeZone(timeZone);
    }

    /**
     * Eight digits: year, month, day.
     */
    public static String getDateYYYYMMDD() {
        synchronized (sdf) {
            return sdf.format(Calendar.getInstance(timeZone).getTime());
        }
    }

    /**
     * Adds an underscore and the time. HH gives a 24-hour clock, despite the lowercase in the
     * method name.
     */
    public static String getDateYYYYMMDD_hhmmss() {
        synchronized (sdft) {
            return sdft.format(Calendar.getInstance(timeZone).getTime());
        }
    }
}
