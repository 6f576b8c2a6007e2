// Stand-in for the platform: another app (work calendars); a plain calendar without holidays, where Saturday and
// Sunday are rest days (dateType "4") and other days work days ("1").
package kd.bd.assistant.plugin.basedata;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkCalendarLoadService {
    /** The days from start to end (yyyy-MM-dd, inclusive): workDate and dateType. */
    public static List<Map<String, String>> loadWorkCalendar(Map<String, String> param, String startDate, String endDate) {
        List<Map<String, String>> days = new ArrayList<>();
        LocalDate end = LocalDate.parse(endDate);
        for (LocalDate d = LocalDate.parse(startDate); !d.isAfter(end); d = d.plusDays(1)) {
            Map<String, String> day = new HashMap<>();
            day.put("workDate", d.toString());
            boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
            day.put("dateType", weekend ? "4" : "1");
            days.add(day);
        }
        return days;
    }
}
