/*
 * Counts holiday and rest days in a company's work calendar over a date range, with helpers that
 * format and shift dates. The public Date overload formats both ends as yyyy-MM-dd strings and
 * passes them to the private counter. The counter loads the calendar for the organization and adds
 * one per record whose dateType is the holiday or rest code. Under the add-half control, a
 * non-working day that falls on the end date counts as half. Missing inputs, an empty calendar or
 * any exception yield 0.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.WorkCalendarLoadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

public class WorkCalendarHolidayUtils{

    private static final Log logger = LogFactory.getLog(WorkCalendarHolidayUtils.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * dateType codes counted as non-working days; records with any other code are skipped.
     */
    private static final String DATE_TYPE_HOLIDAY = "3";
    private static final String DATE_TYPE_REST = "4";


    /**
     * 统计节假日和休息日天数
     */
    public static double countHoliday(final Long companyId, int subsidiesDayControl, Date startDate, Date endDate) {
        return countHoliday(companyId, subsidiesDayControl, formatDate(startDate), formatDate(endDate));
    }


    private static double countHoliday(final Long companyId, int subsidiesDayControl, String startDate, String endDate) {
        if (companyId == null || startDate == null || endDate == null) {
            return 0;
        }
        try {
            Map<String, String> param = new HashMap<String, String>(2);
            param.put("org", String.valueOf(companyId));
            // The calendar service receives the company id under the org key of the parameter map,
            // and the range as yyyy-MM-dd strings.
            List<Map<String, String>> workCalendarList = WorkCalendarLoadService.loadWorkCalendar(param, startDate, endDate);
            if (workCalendarList == null || workCalendarList.isEmpty()) {
                return 0;
            }
            double count = 0;
            for (Map<String, String> record : workCalendarList) {
                if (record == null) {
                    continue;
                }
                String workType = record.get("dateType");
                if (!DATE_TYPE_HOLIDAY.equals(workType) && !DATE_TYPE_REST.equals(workType)) {
                    continue;
                }
                // Example: a three-day range whose last two days are rest days counts 2 normally.
                // Under ADD_HALF_CONTROL it counts 1.5, because the last day equals endDate. The
                // match is a string comparison, so workDate must use the same format as endDate.
                if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue() && endDate.equals(record.get("workDate"))) {
                    count += 0.5;
                } else {
                    count += 1;
                }

            }
            return count;
        } catch (Exception ex) {
            logger.error("countHoliday error, companyId=" + companyId + ",startDate=" + startDate + ",endDate=" + endDate, ex);
        }
        return 0;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built per call, because that class is not thread-safe and
        // these static helpers may be shared.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static Date plusDay(Date date, int d) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative d moves backwards. Calendar carries across month and year boundaries, so
        // adding 1 to a month's last day gives the next month's first day.
        calendar.add(Calendar.DATE, d);
        return calendar.getTime();
    }

}
