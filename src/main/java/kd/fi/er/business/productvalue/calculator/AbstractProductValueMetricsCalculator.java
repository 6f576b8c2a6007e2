/*
 * Turns a "YYYY" or "YYYY-MM" period into a date range, hands the range to a subclass's
 * innerCalculate, and returns that subclass's per-organisation map. Subclass constructors set
 * valueMetricNumber, period and orgCache, so they must be set before calculate runs.
 * addRootOrgTotalValue appends an "ALL" sum, and calculateRatio divides two maps key by key.
 * Subclasses call the first on both maps before the second, so "ALL" also gets a ratio.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.productvalue.pojo.DateRange;
import kd.fi.er.business.productvalue.pojo.OrgCache;

public abstract class AbstractProductValueMetricsCalculator implements IProductValueMetricsCalculator {
    private static Log logger = LogFactory.getLog(AbstractProductValueMetricsCalculator.class);

    // 业务指标类型，唯一标识,但是由于要同时满足年视图和月视图的逻辑，两者指标相同但是业务逻辑上有差异，使用 period 区分
    protected String valueMetricNumber;
    /**
     * getDateRange reads this value, and any text other than "YYYY" or "YYYY-MM" makes calculate
     * throw IllegalArgumentException.
     */
    protected String period;//计算的期间

    protected OrgCache orgCache;// 组织数据缓存

    public AbstractProductValueMetricsCalculator() {

    }

    public String getValueMetricNumber() {
        return valueMetricNumber;
    }

    public String getPeriod() {
        return period;
    }

    // 不同的子类实现计算逻辑
    public abstract Map<Object,BigDecimal> innerCalculate(DateRange dateRange);

    // 统一封装预处理和后处理
    @Override
    public Map<Object,BigDecimal> calculate() {
        logger.info("开始计算业务指标,指标编码{}，期间{}",this.valueMetricNumber, this.period);
        // The period is parsed before innerCalculate, so a bad period fails before any query is
        // issued.
        DateRange dateRange = getDateRange(this.period);

        Map<Object,BigDecimal> resultMap = innerCalculate(dateRange);

        logger.info("业务指标计算完成,指标编码{}，期间{}",this.valueMetricNumber, this.period);
        return resultMap;
    }

    /**
     * A hyphen selects month parsing, and anything else is parsed as a year. "2024-02" gives
     * 2024-02-01T00:00 to 2024-03-01T00:00, and "2024" gives 2024-01-01T00:00 to 2025-01-01T00:00.
     * Parse errors are rethrown with the cause attached.
     */
    private DateRange getDateRange(String period) {
        LocalDateTime startLocalTime;
        LocalDateTime endLocalTime;
        if (period == null || period.trim().isEmpty()) {
            throw new IllegalArgumentException("The period parameter cannot be empty");
        }
        try {
            if (period.contains("-")) {
                // 处理年月格式
                YearMonth yearMonth = YearMonth.parse(period);

                // 开始时间为当前期间第一天00:00:00
                startLocalTime = yearMonth.atDay(1).atStartOfDay();

                // 结束时间为下一期间第一天00:00:00
                endLocalTime = yearMonth.plusMonths(1).atDay(1).atStartOfDay();
            } else {
                // 处理单年格式
                Year year = Year.parse(period);

                // 开始时间为当前期间第一天00:00:00
                startLocalTime = year.atMonth(1).atDay(1).atStartOfDay();

                // 结束时间为下一期间第一天00:00:00
                endLocalTime = year.plusYears(1).atMonth(1).atDay(1).atStartOfDay();
            }
        } catch (NumberFormatException | DateTimeException e) {
            throw new IllegalArgumentException("Invalid period format: " + period +
                    ". Please use 'YYYY' or 'YYYY-MM' format.", e);
        }
        return new DateRange(startLocalTime,endLocalTime);
    }

    /**
     * 添加根组织的统计结果，根组织结果是所有组织统计结果的总和
     * @param map 结果集
     * @param isRound 是否需要四舍五入
     * @return
     */
    protected Map<Object,BigDecimal> addRootOrgTotalValue(Map<Object,BigDecimal> map, Boolean isRound){
        // 如果是空的，根组织 则不用统计了。
        if (map == null || map.isEmpty()){
            return map;
        }

        // The same map is changed and returned, and "ALL" sits beside the organisation ids. A
        // second call on one map would fold the existing "ALL" into the new sum. With isRound
        // true, {A=3, B=5} gains ALL=8.00, while A and B stay unrounded.
        BigDecimal totalValue = map.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // 合计数值小于等于0 不用统计 根组织。
        if (totalValue.compareTo(BigDecimal.ZERO) <= 0){
            return map;
        }
        totalValue = isRound ? totalValue.setScale(2, RoundingMode.HALF_UP) : totalValue;
        map.put("ALL",totalValue);
        return map;
    }

    /**
     *
     * @param partMap 各组织集合
     * @param totalMap 总组织集合
     * @param isPercentage 是否乘以100
     * @return
     */
    protected Map<Object,BigDecimal> calculateRatio(Map<Object,BigDecimal> partMap,Map<Object,BigDecimal> totalMap, Boolean isPercentage){
        // Only keys of partMap appear in the result, and keys found only in totalMap are dropped.
        // A null part counts as zero, and a missing or zero total gives 0 rather than a division
        // error. Part 1 over total 3 gives 0.33, or 33.33 when isPercentage is true (HALF_UP,
        // scale 2).
        Map<Object,BigDecimal> supEntryDurMap = new HashMap<>();

        // 检查输入参数是否为空
        if (partMap.isEmpty() || totalMap.isEmpty()) {
            return supEntryDurMap;
        }
        partMap.forEach((orgId,value) -> {
            BigDecimal part = Optional.ofNullable(value).orElse(BigDecimal.ZERO);
            BigDecimal total = totalMap.getOrDefault(orgId,BigDecimal.ZERO);

            // 比率计算前，需要判断数据是否合理
            if (total.compareTo(BigDecimal.ZERO) == 0){
                supEntryDurMap.put(orgId,BigDecimal.ZERO);
                return;
            }
            BigDecimal duration = isPercentage
                ? part.multiply(BigDecimal.valueOf(100.0))
                    .divide(total, 2, RoundingMode.HALF_UP)
                : part.divide(total, 2, RoundingMode.HALF_UP);
            supEntryDurMap.put(orgId,duration);
        });

        return supEntryDurMap;
    }
}
