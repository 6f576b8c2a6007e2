/*
 * A period of a statistic: its start (included) and its end (excluded).
 */
package kd.fi.er.business.productvalue.pojo;

import java.time.LocalDateTime;

/**
 * 统计区间：开始时间（含）与结束时间（不含）
 */
public class DateRange {

    private final LocalDateTime startDate;
    private final LocalDateTime endDate;

    public DateRange(LocalDateTime startDate, LocalDateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }
}
