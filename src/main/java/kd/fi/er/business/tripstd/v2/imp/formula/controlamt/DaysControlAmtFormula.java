/*
 * Computes the control amount for day-based trip standards from the entry's day counts and the
 * matched standards. For expense items whose attribute is "5", company parameters choose between
 * two modes: charging the highest single standard for every traveler, or adding up every standard.
 * Both modes can split the days into regular and high-season parts. Any other attribute takes the
 * subsidy path, where a standard is either a flat daily amount or a ladder of day bands. A ladder
 * is priced, depending on configuration, at the rate of one band or progressively across bands.
 * Null or empty standards, or a missing expense item, give zero.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.controlamt;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.tripstd.v2.ITripControlAmtFormula;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class DaysControlAmtFormula implements ITripControlAmtFormula {
    /**
     * Entry fields whose change should trigger recalculation, exposed through getListenerFields.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public DaysControlAmtFormula() {
        fields.add("caldaycount");
        fields.add("highseasondaycount");
        fields.add("trip2travelerscount");
        fields.add("accstands");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry,Collection<DynamicObject> tripStandInfos) {

        BigDecimal controlAmt = BigDecimal.ZERO;

        if (tripStandInfos != null && tripStandInfos.size() > 0) {
            DynamicObject tripexpenseitem = (DynamicObject)entry.getValueSafe("expenseitem");
            if (tripexpenseitem != null) {
                String attribute = tripexpenseitem.getString("attribute");
                // Only attribute "5" consults the company's multi-traveler control type and
                // high-season switch; every other attribute is priced as a subsidy.
                if ("5".equals(attribute)) {
                    long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
                    boolean enableHighSeasonTripStandard = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
                    String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
                    // Any control type other than "max", including an unset one, falls back to
                    // adding the standards.
                    if ("max".equals(mulTraStdCtrType)) {
                        // 最高标准
                        controlAmt = maxModeControAmt(enableHighSeasonTripStandard, entry, tripStandInfos);
                    } else {
                        // 累计不累加
                        controlAmt = sumModeControlAmt(enableHighSeasonTripStandard, entry, tripStandInfos);
                    }
                } else {
                    // 其他补贴
                    controlAmt = subsidyControlAmt(entry,tripStandInfos);
                }
            }
        }

        return controlAmt;
    }

    /**
     * 其他补贴：
     * 费用标准金额*行程天数，阶梯补贴按阶梯标准计算
     */
    private static BigDecimal subsidyControlAmt(DetailEntryDynamicObjectWrapper entry,Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;

        if (tripStandInfos != null && tripStandInfos.size() > 0) {
            // One day count serves every standard in the collection, and each standard adds its
            // own amount to the running total.
            BigDecimal caldayCount = (BigDecimal)entry.getValueSafe("caldaycount");

            for (DynamicObject tripStandInfo : tripStandInfos){
                boolean laddersubsidy = tripStandInfo.getBoolean("isladdersubsidy");
                // A ladder standard that has no band rows adds nothing.
                if (laddersubsidy) {
                    DynamicObjectCollection entries = tripStandInfo.getDynamicObjectCollection("entryentity");
                    // When feestand.ladder is "1", the whole trip is priced at the rate of the
                    // single band that contains the day count. Otherwise the days are split across
                    // the bands.
                    if (!entries.isEmpty()){
                        // 阶梯标准
                        if("1".equals(ErStdConfig.get("feestand.ladder"))){
                            // Scanning from the last row, a band matches when startday < days <=
                            // endday, or when endday is 0 (open) and days exceed startday. For
                            // bands (0,3]=100 and (3,open)=80 with 5 days, the last band matches,
                            // giving 5 x 80 = 400. If no band matches, the rate stays zero.
                            BigDecimal standardamount = BigDecimal.ZERO;
                            // 从后往前取行程天数所在段的标准金额
                            for (int i = entries.size() - 1; i >= 0 ; i--) {
                                DynamicObject stepstandardinfo = entries.get(i);
                                BigDecimal endDay = stepstandardinfo.getBigDecimal("endday");
                                BigDecimal startDay = stepstandardinfo.getBigDecimal("startday");
                                if(BigDecimal.ZERO.compareTo(endDay) == 0 && caldayCount.compareTo(startDay) > 0){
                                    // 最后一段
                                    standardamount = stepstandardinfo.getBigDecimal("stepstandardamount");
                                    break;
                                }else if(endDay.compareTo(caldayCount) >= 0 && startDay.compareTo(caldayCount) < 0){
                                    standardamount = stepstandardinfo.getBigDecimal("stepstandardamount");
                                    break;
                                }
                            }

                            controlAmt = controlAmt.add(standardamount.multiply(caldayCount));
                        }else{
                            Iterator<DynamicObject> iterator = entries.iterator();
                            List<BigDecimal> endDays = (List) entries.stream().map(v -> v.getBigDecimal("endday")).collect(Collectors.toList());
                            // End days are taken in row order, and the split assumes they ascend,
                            // since each band's length is its end minus the previous end.
                            List<BigDecimal> ranges = calculateDaysPerRange(caldayCount,endDays.toArray(new BigDecimal[endDays.size()]));
                            for (int i = 0; i < ranges.size(); i++) {
                                // The i-th day count is priced by the i-th band row, and a
                                // trailing count with no row is priced at zero. Bands ending at 3
                                // (100) and 0 (80) with 5 days split as [3, 2], giving 300 + 160 =
                                // 460.
                                BigDecimal standardamount = (iterator.hasNext() ? iterator.next().getBigDecimal("stepstandardamount") : BigDecimal.ZERO);
                                controlAmt = controlAmt.add(standardamount.multiply(ranges.get(i)));
                            }
                        }
                    }
                } else {
                    // A non-ladder standard is its flat daily amount times the day count.
                    BigDecimal standardamount = tripStandInfo.getBigDecimal("standardamount");
                    controlAmt = controlAmt.add(standardamount.multiply(caldayCount));
                }
            }
        }

        return controlAmt;
    }

    /**
     * 计算阶梯标准的每一段天数
     * @param caldayCount 总天数
     * @param ranges 阶梯天数限制
     */
    protected static List<BigDecimal> calculateDaysPerRange(BigDecimal caldayCount, BigDecimal[] ranges) {
        // Each limit is an end day counted from zero, and a band's length is its limit minus the
        // previous limit.
        List<BigDecimal> daysPerRange = Lists.newArrayListWithExpectedSize(ranges.length);
        BigDecimal remainingDays = caldayCount;
        BigDecimal previousLimit = BigDecimal.ZERO;

        // With 10 days and limits [3, 7], the bands take 3 and then 4, and the remaining 3 are
        // appended after the loop, giving [3, 4, 3]. A zero limit absorbs all remaining days.
        for (BigDecimal upperLimit : ranges) {
            // 上限为0表示不限，剩余天数全部计入该段
            if (upperLimit.compareTo(BigDecimal.ZERO) == 0) {
                daysPerRange.add(remainingDays);
                remainingDays = BigDecimal.ZERO;
            } else {
                BigDecimal curRange = upperLimit.subtract(previousLimit);
                BigDecimal currentRangeDays = curRange.min(remainingDays);

                daysPerRange.add(currentRangeDays);
                remainingDays = remainingDays.subtract(currentRangeDays);
                previousLimit = upperLimit;

                // The loop stops once the days run out, so later bands get no entry. After a zero
                // limit, the next nonzero limit adds a 0 and ends the loop.
                if (remainingDays.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
            }
        }

        // Days beyond the last limit form an extra range with no band row of its own.
        if (remainingDays.compareTo(BigDecimal.ZERO) > 0) {
            daysPerRange.add(remainingDays);
        }

        return daysPerRange;
    }

    /**
     * 累计不累加模式：
     * 出差人数*出差城市设置的标准
     */
    private static BigDecimal sumModeControlAmt(boolean enableHighSeasonTripStandard,DetailEntryDynamicObjectWrapper entry,Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;

        if (tripStandInfos != null && tripStandInfos.size() > 0) {
            // 行程天数
            BigDecimal caldayCount = (BigDecimal) entry.getValueSafe("caldaycount");

            for (DynamicObject tripStandInfo : tripStandInfos) {
                // Each standard in the collection contributes once, and the traveler count is not
                // used in this mode.
                BigDecimal standardamount = tripStandInfo.getBigDecimal("standardamount");
                // 启用淡旺季标准：（行程天数 - 淡旺季重叠天数） * 常规标准 + 淡旺季重叠天数 * 淡旺季标准
                if (enableHighSeasonTripStandard) {
                    BigDecimal peakseasonamount = tripStandInfo.getBigDecimal("peakseasonamount");
                    BigDecimal highSeasonDayCount = (BigDecimal) entry.getValueSafe("highseasondaycount");

                    // For 5 days with 2 high-season days, a regular rate of 100 and a peak rate of
                    // 150: 3 x 100 + 2 x 150 = 600.
                    controlAmt = controlAmt.add(standardamount.multiply(caldayCount.subtract(highSeasonDayCount))
                            .add(peakseasonamount.multiply(highSeasonDayCount)));
                } else {
                    controlAmt = controlAmt.add(standardamount.multiply(caldayCount));
                }
            }
        }

        return controlAmt;
    }

    /**
     * 最高标准：
     * 最高人员标准*出差人数
     */
    private static BigDecimal maxModeControAmt(boolean enableHighSeasonTripStandard,DetailEntryDynamicObjectWrapper entry,Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;

        // Only the standard with the highest regular amount is used, and its own peakseasonamount
        // applies even if another standard's is higher.
        Optional<DynamicObject> optional = tripStandInfos.stream().max(Comparator.comparing(v -> v.getBigDecimal("standardamount")));
        if(optional.isPresent()){
            BigDecimal standardamount = optional.get().getBigDecimal("standardamount");
            BigDecimal caldayCount = (BigDecimal) entry.getValueSafe("caldaycount");
            // The value is unboxed from the entry, so the field must hold an Integer.
            int travelsCount = (Integer) entry.getValueSafe("trip2travelerscount");

            if(enableHighSeasonTripStandard){
                BigDecimal peakseasonamount = optional.get().getBigDecimal("peakseasonamount");
                BigDecimal highSeasonDayCount = (BigDecimal) entry.getValueSafe("highseasondaycount");

                // For a regular rate of 200, a peak rate of 300, 4 days with 1 high-season day and
                // 2 travelers: (200 x 3 + 300 x 1) x 2 = 1800.
                controlAmt = standardamount.multiply(caldayCount.subtract(highSeasonDayCount))
                        .add(peakseasonamount.multiply(highSeasonDayCount)).multiply(new BigDecimal(travelsCount));
            }else{
                controlAmt = standardamount.multiply(caldayCount).multiply(new BigDecimal(travelsCount));
            }
        }

        return controlAmt;
    }

}
