/*
 * Periods of the travel-board order summaries.
 */
package kd.fi.er.business.trip.task.tripboards;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.er.formplugin.web.tripboards.model.DateRange;

/**
 * Periods of the travel-board order summaries.
 */
public class OrderSummaryTask {

    private OrderSummaryTask() {
    }

    /**
     * The calendar months from the start's month to the end's month, each cut to the given
     * start and end; empty when a date is missing or the end is before the start.
     */
    public static List<DateRange> getDateRanges(Date start, Date end) {
        List<DateRange> ranges = new ArrayList<>();
        if (start == null || end == null) {
            return ranges;
        }
        LocalDate first = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate last = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate from = first;
        while (!from.isAfter(last)) {
            LocalDate monthEnd = from.with(TemporalAdjusters.lastDayOfMonth());
            LocalDate to = monthEnd.isAfter(last) ? last : monthEnd;
            ranges.add(new DateRange(from, to));
            from = monthEnd.plusDays(1);
        }
        return ranges;
    }
}
