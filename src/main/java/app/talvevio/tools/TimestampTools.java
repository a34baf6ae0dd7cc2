package app.talvevio.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a helper class
 */
public class TimestampTools {

    /**
     * Formats a timestamp as a date string
     * @param time timestamp to format
     * @return formatted date in a String, or the raw timestamp if formatting fails
     */
    public static String toString(Long time) {
        String date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "", Locale.US);
            Date netDate = new Date(time);
            date = sdf.format(netDate);
        } catch (Exception e) {
            date = Long.toString(time);
        }
        return date;
    }
}
