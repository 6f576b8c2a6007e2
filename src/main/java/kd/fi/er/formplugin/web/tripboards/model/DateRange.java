/*
 * A period of the travel-board summaries, from its first to its last day (both included).
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class DateRange {

    private final LocalDate start;
    private final LocalDate end;

    public DateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    /** The first day at 00:00. */
    public Date getStartTime() {
        return Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The last day at 23:59:59.999. */
    public Date getEndTime() {
        return Date.from(end.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }
}
