/*
 * Small helpers of the overtime (unreimbursed order) checks.
 */
package kd.fi.er.business.trip.overtime;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.time.DateUtils;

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
        return ErCommonUtils.join(texts, separator);
    }

    /** The same day at 00:00:00.000. */
    public static Date stripTime(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }
}
