package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates for PDF.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** @return <code>date</code> as PDF date <code>D:yyyyMMddHHmmss+HH'mm'</code> in the default time zone */
    public static String format(Date date) {
        String s = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
        return "D:" + s.substring(0, s.length() - 2) + "'" + s.substring(s.length() - 2) + "'";
    }
}
