/*
 * Static helpers for trip-standard control. They collect dimension codes from a business item,
 * count trip, subsidy and peak-season days between two dates, and choose the standard-currency
 * setting for a country and organisation. All date arithmetic first converts java.util.Date to
 * LocalDateTime in the system default zone, so results depend on the server's zone. The helpers
 * share no state and can be called in any order.
 */
package kd.fi.er.business.tripstd.v2.util;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

import org.apache.commons.lang3.StringUtils;

public class TripStandControlUtils {

    /**
     * 从业务项目的差旅维度分录中提取维度编码
     *
     * @param bizItem
     * @param attribute 非空时，根据维度属性提取
     * @return
     */
    public static Set<String> collectDimension(DynamicObject bizItem, String attribute) {
        // A null item yields an empty immutable set, so callers must not add to it.
        if (bizItem == null) return Collections.emptySet();
        DynamicObjectCollection tripDimensionEntity = bizItem.getDynamicObjectCollection("tripdimensionentity");
        Set<String> dimensions = Sets.newHashSetWithExpectedSize(8);
        for (int i = 0; i < tripDimensionEntity.size(); i++) {
            // A null attribute takes every dimension row, otherwise only rows whose tripattribute
            // matches. Codes repeated across rows collapse into one entry in the set.
            if (attribute == null
                    || (attribute != null && tripDimensionEntity.get(i).getString("tripattribute").equals(attribute))) {
                DynamicObjectCollection collection = tripDimensionEntity.get(i).getDynamicObjectCollection("tripentrydim");
                collection.stream().forEach(v -> dimensions.add(v.getDynamicObject("fbasedataid").getString("number")));
            }
        }
        return dimensions;
    }

    /**
     * 按 CommonServiceHelper#calcDays 计算出差天数
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static double calculateTripDays(final Date startDate, final Date endDate) {
        // longValue drops any fractional part from calcDays before the result widens to double, so
        // this never returns a half day.
        return CommonServiceHelper.calcDays(startDate, endDate).longValue();
    }

    /**
     * 算下补贴天数
     *
     * @param startDate
     * @param endDate
     * @param companyId 用来取补贴日控制参数
     * @return
     */
    public static double calculateSubsidyDays(final Date startDate, final Date endDate, Long companyId) {
        LocalDateTime startDateTime = convertToLocalDateTime(startDate);
        LocalDateTime endDateTime = convertToLocalDateTime(endDate);
        // A reversed range counts as zero subsidy days.
        if (startDateTime.isAfter(endDateTime)) return 0;
        LocalDate startLocalDate = startDateTime.toLocalDate();
        LocalDate endLocalDate = endDateTime.toLocalDate();

        boolean datetime = ErStdConfig.getBoolean("tripstand.subsidy.datetime");
        // Whole-day counting applies when the datetime switch is off, or when both ends fall
        // exactly at midnight. If only one end is at midnight, the time-of-day rules still apply.
        if (!datetime || (startDateTime.toLocalTime().equals(LocalTime.MIN) && endDateTime.toLocalTime().equals(LocalTime.MIN))) {
            // 按补贴天数参数在差旅天数上追加天数
            int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
            // Example: the 1st to the 3rd gives 2. That becomes 3 with the add-one parameter, 2.5
            // with add-half, and stays 2 otherwise.
            long tripDays = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
            if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
                return tripDays + 1;
            } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
                return tripDays + 0.5;
            } else {
                return tripDays;
            }
        } else {
            // 补贴天数按日期时间
            boolean sameDay = startLocalDate.isEqual(endLocalDate);
            if (sameDay) {
                // Hours are truncated: 09:00 to 16:30 is 7 hours and so counts as half a day.
                long hours = ChronoUnit.HOURS.between(startDateTime, endDateTime);
                // 满8小时算一天，否则算半天
                int fullDayHours = 8;
                return hours >= fullDayHours ? 1.0 : 0.5;
            } else {
                double totalDays = 0;
                // 以中午为界计算首尾两天
                LocalTime noon = LocalTime.NOON;
                // A start exactly at noon counts as half a day, and so does an end exactly at
                // noon.
                if (startDateTime.toLocalTime().isBefore(noon)) {
                    totalDays += 1;
                } else {
                    totalDays += 0.5;
                }
                if (endDateTime.toLocalTime().isAfter(noon)) {
                    totalDays += 1;
                } else {
                    totalDays += 0.5;
                }
                // 两天间天数
                totalDays += ChronoUnit.DAYS.between(startLocalDate.plusDays(1), endLocalDate);
                return totalDays;
            }
        }
    }

    /**
     * 计算旺季实际天数（旺季内天数）
     *
     * @param startDate 出差开始日期
     * @param endDate   出差结束日期
     * @return 天数
     */
    public static int calculatePeakSeasonDays(Date startDate, Date endDate, String peakStartMonth, String peakStartDay, String peakEndMonth, String peakEndDay) {
        // The trip is split into calendar-year slices. For each year, the peak window is built
        // from the month and day strings and the slice's overlap is added to the total. The
        // strings must parse as integers, or parseInt throws.
        LocalDateTime startDateTime = convertToLocalDateTime(startDate);
        LocalDateTime endDateTime = convertToLocalDateTime(endDate);
        LocalDate startLocalDate = startDateTime.toLocalDate();
        LocalDate endLocalDate = endDateTime.toLocalDate();
        int totalPeakDays = 0;
        // 遍历出差时间段的每一年
        for (int curYear = startLocalDate.getYear(); curYear <= endLocalDate.getYear(); curYear++) {
            // 旺季日期不超过当月天数
            YearMonth startYearMonth = YearMonth.of(curYear, Integer.parseInt(peakStartMonth));
            // Clamps the day to the month length. For example, a peak day of 31 in a 30-day month
            // becomes 30, and 29 February in a non-leap year becomes 28.
            int validPeakStartDay = Math.min(Integer.parseInt(peakStartDay), startYearMonth.lengthOfMonth());
            YearMonth endYearMonth = YearMonth.of(curYear, Integer.parseInt(peakEndMonth));
            int validPeakEndDay = Math.min(Integer.parseInt(peakEndDay), endYearMonth.lengthOfMonth());

            // 构建旺季开始日期和结束日期，得到旺季起始日期
            LocalDate peakStart = LocalDate.of(curYear, Integer.parseInt(peakStartMonth), validPeakStartDay);
            LocalDate peakEnd = LocalDate.of(curYear, Integer.parseInt(peakEndMonth), validPeakEndDay);

            // 处理当前出差时间段的开始日期和结束日期
            LocalDate curStartDate = null;
            LocalDate curEndDate = null;
            // Middle years of a multi-year trip use the full range from 1 January to 31 December.
            if (curYear == startLocalDate.getYear()) {
                curStartDate = startLocalDate;
            } else {
                curStartDate = LocalDate.of(curYear, 1, 1);
            }

            if (curYear == endLocalDate.getYear()) {
                curEndDate = endLocalDate;
            } else {
                curEndDate = LocalDate.of(curYear, 12, 31);
            }

            // 累加当年出差与旺季重叠的天数
            totalPeakDays = (int) (totalPeakDays + calculatePeakSeasonDays(peakStart, peakEnd, curStartDate, curEndDate));
        }

        return totalPeakDays;
    }

    /**
     * 计算在旺季内实际天数
     *
     * @param peakStartDate 旺季开始日期
     * @param peakEndDate   旺季结束日期
     * @param tripStartDate 出差开始日期
     * @param tripEndDate   出差结束日期
     * @return 天数
     */
    private static long calculatePeakSeasonDays(LocalDate peakStartDate, LocalDate peakEndDate, LocalDate tripStartDate, LocalDate tripEndDate) {
        // 检查有效性: 确保旺季开始日期在结束日期之前，和确保出差开始日期在结束日期之前
        if (peakStartDate.isAfter(peakEndDate) || tripStartDate.isAfter(tripEndDate)) {
            // A peak window whose start month and day come after its end within the year, as when
            // it wraps past the year end, contributes nothing.
            return 0;
        }

        // 取出差与旺季的重叠区间
        boolean startDateInEffective = tripStartDate.isAfter(peakStartDate) || tripStartDate.isEqual(peakStartDate);
        // The overlap starts at the later of trip start and peak start, and ends at the earlier of
        // trip end and peak end.
        LocalDate effectiveStartDate = startDateInEffective ? tripStartDate : peakStartDate;
        boolean endDateAfterEffective = tripEndDate.isAfter(peakEndDate);
        LocalDate effectiveEndDate = endDateAfterEffective ? peakEndDate : tripEndDate;

        // 如果有效开始日期不晚于有效结束日期，返回有效天数
        if (effectiveStartDate.isBefore(effectiveEndDate) || effectiveStartDate.isEqual(effectiveEndDate)) {
            // DAYS.between excludes the end day. One day is added when the trip ends after the
            // peak end, and one more when it starts exactly the day before the peak. Example: with
            // a peak of 1 Jul to 31 Aug, a trip from 30 Jun to 5 Jul gives 4 + 1 = 5, and a trip
            // from 10 Jul to 5 Sep gives 52 + 1 = 53.
            long between = ChronoUnit.DAYS.between(effectiveStartDate, effectiveEndDate);
            // 需要加上结束那天, 开始那天默认计入
            if (endDateAfterEffective)
                between += 1;
            // 起始日期刚好是旺季前一天，也需要+1
            if (tripStartDate.equals(peakStartDate.minusDays(1)))
                between += 1;
            return between;
        }

        // No overlap: the trip lies wholly before or after the peak window.
        return 0;
    }

    public static LocalDateTime convertToLocalDateTime(Date date) {
        // Uses the JVM default zone, and a null date throws NullPointerException.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static DynamicObject getStdCurrencySet(Object countryId, Long orgId) {
        // Only enabled settings for the given country are loaded. When an organisation is given,
        // the base-data filter for er_standardcurrency_set is also added if one is returned.
        QFilter qFilter = new QFilter("country", "=", countryId)
                .and("enable", "=", "1");
        if (orgId != null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_standardcurrency_set", orgId);
            if (baseDataFilter != null) {
                qFilter.and(baseDataFilter);
            }
        }
        Map<Object, DynamicObject> setMap = BusinessDataServiceHelper.loadFromCache("er_standardcurrency_set",
                "id, createorg, ctrlstrategy, modifytime, country, currency,applytoall, entry.expenseitem, entry.entrycurrency",
                new QFilter[]{qFilter});
        if (setMap != null && !setMap.isEmpty()) {
            Collection<DynamicObject> configs = setMap.values();
            // 本组织创建的优先，其次控制策略为"7"的，再按修改时间倒序
            DynamicObject set = configs.stream().sorted((c1, c2) -> {
                Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
                Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
                if (Objects.equals(createOrg1, orgId) && !Objects.equals(createOrg2, orgId)) return -1;
                if (Objects.equals(createOrg2, orgId) && !Objects.equals(createOrg1, orgId)) return 1;

                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");
                if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7"))
                    return -1;
                if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7"))
                    return 1;

                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                if ((modifyDate2 == null) && (modifyDate1 == null)) {
                    return 0;
                } else if (modifyDate2 == null) {
                    return -1;
                } else if (modifyDate1 == null) {
                    return 1;
                } else {
                    return modifyDate2.compareTo(modifyDate1);
                }
            }).findFirst().orElse(null);
            return set;
        }
        // Null when no setting matches the filters.
        return null;
    }


}
