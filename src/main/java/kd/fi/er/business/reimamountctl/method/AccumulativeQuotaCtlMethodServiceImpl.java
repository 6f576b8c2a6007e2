/*
 * Accumulative, year-to-date rules behind QuotaCtlMethodService. The control period runs from
 * January 1 of the happen year up to today, or to December 31 for any other year. Amounts and
 * detail rows are grouped by month and turned into running values that restart at each new year. A
 * quota's allowance is the sum of its monthly allocation fields month1 up to the current month, or
 * month12 for other years. For employees, the current month's allocation can be scaled by a
 * released ratio.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

public class AccumulativeQuotaCtlMethodServiceImpl implements QuotaCtlMethodService {

    /**
     * A period already on the BO wins when it is non-empty. Otherwise one is built from the happen
     * month, and the result is null when neither exists. For a happen month in any year Y other
     * than the current one, the period runs from Y-01-01 to Y-12-31. In the current year it ends
     * today.
     */
    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {
        //起始日期都是发生日期所属年的自然年第一天， 结束日期不同
        if (quotaAmountBO.getHappenDatePeriod() != null && quotaAmountBO.getHappenDatePeriod().size() > 0) {
            return quotaAmountBO.getHappenDatePeriod();
        } else {
            if (quotaAmountBO.getHappenDate() != null) {
                YearMonth happenDate = quotaAmountBO.getHappenDate();
                LocalDate beginDate = LocalDate.of(happenDate.getYear(), 1, 1);
                LocalDate endDate = LocalDate.now();
                if (happenDate.getYear() != Year.now().getValue()) {
                    endDate = LocalDate.of(happenDate.getYear(), 12, 31);
                }
                Map<String, LocalDate> datePeriod = new HashMap<>(2);
                datePeriod.put("start", beginDate);
                datePeriod.put("end", endDate);
                return datePeriod;
            }
        }
        return null;
    }

    /**
     * Sums amounts per month, sorts the months, then turns the sums into running totals that
     * restart with each new year. Example: one year with January 100 and June 200, and the next
     * year with May 300, gives January 100, June 300 and the next May 300. The list must be
     * non-empty, because the first sorted month seeds the year.
     */
    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS) {

        //首先按照自然月进行分组
        Map<YearMonth, BigDecimal> yearMonthAmount = expItemAmountBOS.stream()
                .collect(Collectors.groupingBy(e -> YearMonth.from(e.getHappenDate()),
                        CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));
        //按照自然月排序
        List<YearMonth> collect = yearMonthAmount.keySet().stream().sorted().collect(Collectors.toList());

        //按照自然年度统计累计金额
        int year = collect.get(0).getYear();

        BigDecimal tempAmount = BigDecimal.ZERO;
        HashMap<YearMonth, BigDecimal> yearMonthBigDecimalHashMap = new HashMap<>();
        for (int i = 0; i < collect.size(); i++) {
            YearMonth key = collect.get(i);
            BigDecimal value = yearMonthAmount.get(key);
            // Sorting means years only increase. A changed year therefore always starts a fresh
            // total, seeded with that month's own sum.
            if (year == key.getYear()) {
                tempAmount = tempAmount.add(value);
            } else {
                year = key.getYear();
                tempAmount = value;
            }
            yearMonthBigDecimalHashMap.put(key, tempAmount);
        }
        return yearMonthBigDecimalHashMap;
    }

    /**
     * Same running logic as groupAmountDataByHappendate, but it keeps detail rows. Each month maps
     * to every row of its year up to and including that month.
     */
    @Override
    public Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> expItemAmountBOS) {
        //首先按照自然月进行分组
        Map<YearMonth, List<ExpItemAmountBO>> yearMonthAmount = expItemAmountBOS.stream()
                .collect(Collectors.groupingBy(e -> YearMonth.from(e.getHappenDate())));
        //按照自然月排序
        List<YearMonth> collect = yearMonthAmount.keySet().stream().sorted().collect(Collectors.toList());

        //按照自然年度累计明细
        int year = collect.get(0).getYear();

        List<ExpItemAmountBO> tempList = new ArrayList<>();
        HashMap<YearMonth, List<ExpItemAmountBO>> rowsByMonth = new HashMap<>();
        for (int i = 0; i < collect.size(); i++) {
            YearMonth key = collect.get(i);
            List<ExpItemAmountBO> value = yearMonthAmount.get(key);
            if (year == key.getYear()) {
                tempList.addAll(value);
            } else {
                year = key.getYear();
                tempList = value;
            }
            // A copy is stored because tempList keeps growing. Storing it directly would let later
            // months' rows appear under earlier months.
            rowsByMonth.put(key, new ArrayList<>(tempList));
        }
        return rowsByMonth;
    }

    /**
     * Stand-alone demo. It groups three sample amounts by January of their happen year and prints
     * one sum per year: 300 from the first two entries and 300 from the third.
     */
    public static void main(String[] args) {
        ReimburseAmountBO reimburseAmountBO1 = new ReimburseAmountBO();
        reimburseAmountBO1.setAmount(new BigDecimal("100"));
        reimburseAmountBO1.setHappenDate(LocalDate.of(2021, 1, 1));

        ReimburseAmountBO reimburseAmountBO2 = new ReimburseAmountBO();
        reimburseAmountBO2.setAmount(new BigDecimal("200"));
        reimburseAmountBO2.setHappenDate(LocalDate.of(2021, 6, 12));

        ReimburseAmountBO reimburseAmountBO3 = new ReimburseAmountBO();
        reimburseAmountBO3.setAmount(new BigDecimal("300"));
        reimburseAmountBO3.setHappenDate(LocalDate.of(2022, 5, 1));

        List<ReimburseAmountBO> reimburseAmountBOs = new ArrayList<>();
        reimburseAmountBOs.add(reimburseAmountBO1);
        reimburseAmountBOs.add(reimburseAmountBO2);
        reimburseAmountBOs.add(reimburseAmountBO3);

        Map<YearMonth, BigDecimal> collect = reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.of(reimburseAmountBO.getHappenDate().getYear(), 1),
                        CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));

        System.out.println(collect);
    }

    /**
     * Months 1 to m-1 count in full, and month m is scaled by the release ratio. Here m is the
     * current month in the current year, or 12 for other years. Example: with m = 3, allocations
     * of 100 each and a ratio of 0.5, the result is 100 + 100 + 50 = 250.
     */
    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        YearMonth yearMonth = reimAmountBO.getHappenDate();
        //当前系统日期的月份
        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            //非当年 取到12个月
            monthValue = 12;
        }
        //累加1至上一月的分配额
        BigDecimal amount = BigDecimal.ZERO;
        // The bound is strict, so month m is left out here and added only after scaling.
        for (int i = 1; i < monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }
        //当前系统月份的分配额
        BigDecimal currMonthAmount = quota.getBigDecimal("month" + monthValue);

        //当年且按释放比例控制时，取已释放的比例
        BigDecimal releaseRatio = BigDecimal.ONE;
        // The ratio stays 1, meaning the full month m, unless freed-ratio control is on, the
        // control mode is "1" and the happen year is the current one. Only then is the freed ratio
        // fetched for the company and expense item.
        if (reimAmountBO.getIsByFreedRatio() && "1".equals(reimAmountBO.getCtrlMode()) && yearMonth.getYear() == Year.now().getValue()) {
            AmountFreedService amountFreedService = new AmountFreedImpl();
            releaseRatio = amountFreedService.getHaveFreededAmount(reimAmountBO.getCompanyId(), reimAmountBO.getExpenseItemId());
        }
        //当月分配额按释放比例计算
        currMonthAmount = currMonthAmount.multiply(releaseRatio);

        //amount+currMonthAmount
        return amount.add(currMonthAmount);
    }

    /**
     * Unlike the employee quota, months 1 to m are all counted in full with no release ratio. With
     * m = 3 and allocations of 100 each, the result is 300.
     */
    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        YearMonth yearMonth = reimAmountBO.getHappenDate();
        //当前系统日期的月份,如果当年，就按当前系统月份，如果非当年，则按12月算
        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            //非当年 取到12个月
            monthValue = 12;
        }

        //累加1至当前系统月的分配额
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 1; i <= monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }
        return amount;
    }
}
