package kd.fi.er.business.trip.overtime;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Small helpers of the overtime (unreimbursed order) checks.
 */
public class OvertimeUtil {

    /** Line break between the lines of generated SQL. */
    public static final String CR = "\n";

    private OvertimeUtil() {
    }

    /** The texts joined with the separator; nulls are left out. */
    public static String join(List<String> texts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(text);
        }
        return sb.toString();
    }

    /** The same day at 00:00:00.000. */
    public static Date stripTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
