/*
 * Quota control by calendar period: month (1), quarter (3) or year (12 months). The quota is the
 * record's field of the check's period (monthN, quarterN or totalamount), the same for persons
 * and departments, and the reimbursed amounts count from the first to the last day of that period.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public class PeriodQuotaCtlMethodServiceImpl implements QuotaCtlMethodService {

    private final int months;

    PeriodQuotaCtlMethodServiceImpl(int months) {
        this.months = months;
    }

    /** The first month of the period that holds the month. */
    private YearMonth periodStart(YearMonth month) {
        // Finds the period's first month by integer division, assuming months divides 12. For
        // August: quarterly gives (8 - 1) / 3 * 3 + 1 = 7 (July), yearly gives 1 and monthly gives
        // 8 itself.
        return YearMonth.of(month.getYear(), (month.getMonthValue() - 1) / months * months + 1);
    }

    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {
        // A period already set on the BO wins; validate clears it before each month so that every
        // month gets its own period.
        if (quotaAmountBO.getHappenDatePeriod() != null && !quotaAmountBO.getHappenDatePeriod().isEmpty()) {
            return quotaAmountBO.getHappenDatePeriod();
        }
        if (quotaAmountBO.getHappenDate() == null) {
            return null;
        }
        YearMonth start = periodStart(quotaAmountBO.getHappenDate());
        Map<String, LocalDate> period = new HashMap<>(2);
        period.put("start", start.atDay(1));
        // Adding months - 1 lands on the period's last month, so end is that month's last day. For
        // August, quarterly: July 1 to September 30.
        period.put("end", start.plusMonths(months - 1L).atEndOfMonth());
        return period;
    }

    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS) {
        Map<YearMonth, BigDecimal> amounts = new HashMap<>();
        // Each month's sum comes from its running list, so it already includes the earlier months
        // of the same period.
        groupListDataByHappenDate(expItemAmountBOS).forEach((month, lines) -> amounts.put(month,
                lines.stream().map(ExpItemAmountBO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add)));
        return amounts;
    }

    @Override
    public Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> expItemAmountBOS) {
        // A TreeMap visits the months in ascending order, which the running lists below rely on.
        // Every line needs a date here; validate gives undated lines today's date first.
        TreeMap<YearMonth, List<ExpItemAmountBO>> byMonth = new TreeMap<>();
        for (ExpItemAmountBO line : expItemAmountBOS) {
            byMonth.computeIfAbsent(YearMonth.from(line.getHappenDate()), m -> new ArrayList<>()).add(line);
        }
        Map<YearMonth, List<ExpItemAmountBO>> running = new HashMap<>();
        YearMonth period = null;
        List<ExpItemAmountBO> lines = new ArrayList<>();
        for (Map.Entry<YearMonth, List<ExpItemAmountBO>> month : byMonth.entrySet()) {
            YearMonth start = periodStart(month.getKey());
            // A new period starts a fresh list. Quarterly lines in January, February and April
            // give January [Jan], February [Jan, Feb] and April [Apr].
            if (!start.equals(period)) {
                period = start;
                lines = new ArrayList<>();
            }
            lines.addAll(month.getValue());
            // Stores a copy, because later addAll calls on lines would otherwise also grow the
            // lists of earlier months.
            running.put(month.getKey(), new ArrayList<>(lines));
        }
        return running;
    }

    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        return periodQuota(quota, reimAmountBO.getHappenDate());
    }

    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        return periodQuota(quota, reimAmountBO.getHappenDate());
    }

    private BigDecimal periodQuota(DynamicObject quota, YearMonth month) {
        String field;
        // Any months value other than 1 or 3 reads the year's totalamount. Quarters are numbered
        // from the month: August gives (8 - 1) / 3 + 1 = 3, so quarter3.
        if (months == 1) {
            field = "month" + month.getMonthValue();
        } else if (months == 3) {
            field = "quarter" + ((month.getMonthValue() - 1) / 3 + 1);
        } else {
            field = "totalamount";
        }
        BigDecimal amount = quota.getBigDecimal(field);
        // A quota record without a value in that field counts as a zero quota.
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
