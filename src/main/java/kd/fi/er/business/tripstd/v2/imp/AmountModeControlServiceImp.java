/*
 * Implements amount-mode travel-standard control for a detail entry. It matches one standard per
 * traveller, renders the matched standards as text, and works out the control amount, the
 * over-standard and out-of-standard flags, and mileage-limit checks. Matching goes through an
 * AmountModeQueryImpl, which loads candidates from the database and then narrows them in memory.
 * The other checks read the entry's accstandjson field, a JSON object whose values are standard
 * primary keys, and convertToCollection resolves those keys through the er_trip_standard cache.
 * calcControlAmt, calcOutStdCtrl and both mileage methods therefore only see standards whose keys
 * are present in accstandjson.
 */
package kd.fi.er.business.tripstd.v2.imp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.tripstd.model.ControlPeriodEnum;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.TripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandDescInfo;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.StringUtils;

public final class AmountModeControlServiceImp implements ITripStandControlService {

    private static Log logger = LogFactory.getLog(AmountModeControlServiceImp.class);


    /**
     * Query strategy shared by every call on this instance; matchingTripStands uses it for each
     * traveller, calling getTripStandsInDB first and then matchDimensionsInMemory on the loaded
     * candidates.
     */
    private ITripStandQuery tripStandQuery = new AmountModeQueryImpl();


    /**
     * 根据申请单+行程+分录信息，获取对应的差旅标准
     *
     * @param entry 明细信息
     * @return 出差人->差旅标准
     */
    @Override
    public Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry) {
        // Keyed by traveller id; a traveller whose candidates are all filtered out still gets an
        // entry with a null value, and the map stays empty when the entry has no expense item.
        Map<Long, DynamicObject> tripStandInfoMap = new HashMap<>();

        DynamicObject tripExpenseItem = (DynamicObject) entry.getValueSafe("expenseitem");
        // Without an expense item neither the dimension set nor the query keys can be built, so
        // nothing is matched.
        if (tripExpenseItem != null) {

            // 声明全匹配的维度
            Set<String> dimensions = TripStandControlUtils
                    .collectDimension((DynamicObject) entry.getValueSafe("bizitem"),
                            tripExpenseItem.getString("attribute"));
            // 申请单公司、费用类型
            Long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
            Long tripExpenseItemId = ErCommonUtils.getPk(entry.getValueSafe("expenseitem"));
            Long tripStandCurrencyId = null;
            // 参数控制币种是否必填 0：不必填，1：必填
            String tripStandCurrencyParam = ErStdConfig.get("TravelCurrencyControl");
            // Config value "1" makes the entry's own currency the lookup key; any other value,
            // including a missing setting, uses stdentrycurrency, so changing the setting changes
            // which standards are found.
            if ("1".equals(tripStandCurrencyParam)) {
                tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("entrycurrency"));
            } else {
                tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("stdentrycurrency"));
            }
            // 行程生效时间
            Date effectivedate = (Date) entry.getValueSafe("startDate");
            // Each traveller is matched on its own, and the standard org is resolved per
            // traveller, so two travellers on one entry can draw candidates from different orgs.
            List<Long> travels = getTravels(entry);
            for (Long travelId : travels) {
                Long tripStandOrg = getTripStandOrg(entry, companyId, travelId);
                Collection<DynamicObject> tripStands = tripStandQuery.getTripStandsInDB(tripStandOrg, ErCommonUtils.getPk(entry.getValueSafe("bizitem")), tripExpenseItemId, tripStandCurrencyId);

                logger.info("db size:{},org{},biz{},exp{},cur{}", tripStands.size(), tripStandOrg, ErCommonUtils.getPk(entry.getValueSafe("bizitem")), tripExpenseItemId, tripStandCurrencyId);

                // The in-memory match may return null when no candidate survives; that null is
                // stored as is.
                DynamicObject tripStandInfo = tripStandQuery.matchDimensionsInMemory(entry, tripStandOrg, tripStands, dimensions, effectivedate, travelId);

                logger.info("match:{},all:{},dim:{},date:{},travelId:{}", tripStandInfo == null ? "null" : tripStandInfo.getPkValue(), tripStands.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()), dimensions, effectivedate, travelId);

                tripStandInfoMap.put(travelId, tripStandInfo);

            }

        }
        return tripStandInfoMap;
    }

    /**
     * 返回差标描述
     *
     * @param tripStandMap 差旅标准
     * @return 差标描述
     */
    @Override
    public String[] getTripStandDesc(Map<Long, DynamicObject> tripStandMap) {
        StringBuilder sb = new StringBuilder();
        // An empty map yields an empty string in both slots of the returned array.
        if (!tripStandMap.isEmpty()) {
            // descInfo maps each standard to the names of the travellers sharing it, so one line
            // is written per distinct standard with names joined by "&"; getPoorMan supplies the
            // names printed as not set.
            TripStandDescInfo descInfo = TripStandDescInfo.getInstance(tripStandMap);
            final String messageTemple = "%1s: %2s%3s";
            Iterator<Map.Entry<DynamicObject, Collection<String>>> iterator = descInfo.getDescInfoMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<DynamicObject, Collection<String>> next = iterator.next();
                String userNameStr = StringUtils.join(next.getValue(), "&");
                DynamicObject tripStandInfo = next.getKey();
                // Actual-reimbursement standards print only a label and no amount.
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    sb.append(String.format("%1s: %2s", userNameStr, ResManager.loadKDString("实报实销", "FeeStandardControlFormPlugin_actualReimExpense", "fi-er-formplugin")));
                    sb.append(System.lineSeparator());
                } else {
                    DynamicObject currency = tripStandInfo.getDynamicObject("currency");
                    DynamicObject tripExpenseitem = tripStandInfo.getDynamicObject("tripexpenseitem");
                    Boolean ladderSubsidy = tripStandInfo.getBoolean("isladdersubsidy");
                    // Attribute "8" switches the text to kilometre units and the mileage ladder
                    // keys; every other item is shown per day.
                    final boolean myCarForBusiness = tripExpenseitem != null
                            && ("8").equals(tripExpenseitem.getString("attribute"));
// 单位
                    String unit = myCarForBusiness ? " /km"
                            : ResManager.loadKDString("/天", "TripStandardUtils_8", "fi-er-business");
                    // Ladder standards print one segment per row. The first row is shown as an
                    // upper bound, the last as a lower bound and middle rows as ranges. For day
                    // rows ending at 3 and 7 this gives "≤3.0天:a/天 | ( >3.0天,≤7.0天):b/天 |
                    // >7.0天:c/天", with each amount in the current user's money format.
                    if (ladderSubsidy) {
                        DynamicObjectCollection entryEntities = tripStandInfo.getDynamicObjectCollection("entryentity");
                        sb.append(userNameStr).append(':');
                        String startKey;
                        String endKey;
                        DecimalFormat decimalFormat;
                        // Mileage bounds show two decimals and day bounds one, so a day bound of 3
                        // prints as 3.0; the unit's slash is stripped where it follows a bound.
                        if (myCarForBusiness) {
                            startKey = "startmileage";
                            endKey = "endmileage";
                            decimalFormat = new DecimalFormat("#.00");
                        } else {
                            startKey = "startday";
                            endKey = "endday";
                            decimalFormat = new DecimalFormat("#.0");
                        }
                        for (int i = 0; i < entryEntities.size(); i++) {
                            DynamicObject entry = entryEntities.get(i);
                            BigDecimal stepStandardAmount = entry.getBigDecimal("stepstandardamount");
                            String formatInfo = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, stepStandardAmount);
                            // A single-row ladder takes only this branch; with two rows the second
                            // row takes the last-row branch, so the range form appears only from
                            // three rows up.
                            if (i == 0) {
                                sb.append("≤").append(decimalFormat.format(entry.get(endKey))).append(unit.replace("/", "")).append(":").append(formatInfo).append(unit);
                            } else if (i == entryEntities.size() - 1) {
                                sb.append(" | ");
                                sb.append(">").append(decimalFormat.format(entry.get(startKey))).append(unit.replace("/", "")).append(":").append(formatInfo).append(unit);
                            } else {
                                sb.append(" | ");
                                sb.append("( >").append(decimalFormat.format(entry.get(startKey))).append(unit.replace("/", "")).append(",");
                                sb.append("≤").append(decimalFormat.format(entry.get(endKey))).append(unit.replace("/", "")).append(")").append(":").append(formatInfo).append(unit);
                            }
                        }
                    } else {
                        // calcexpr "3" drops the per-unit suffix, so the amount reads as a flat
                        // figure.
                        if ("3".equals(tripStandInfo.get("calcexpr"))) {
                            unit = "";
                        }
                        String formatInfo = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, tripStandInfo.getBigDecimal("standardamount"));
                        sb.append(String.format(messageTemple, userNameStr, formatInfo, unit));
                        BigDecimal peakSeasonAmount = tripStandInfo.getBigDecimal("peakseasonamount");
                        // The peak-season amount is appended, in the same unit, only when it is
                        // greater than zero.
                        if (peakSeasonAmount.compareTo(BigDecimal.ZERO) > 0) {
                            sb.append(",").append(ResManager.loadKDString("旺季", "TripStandardUtils_9", "fi-er-business"));
                            sb.append(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency,
                                    peakSeasonAmount));
                            sb.append(unit);
                        }
                    }
                    sb.append(System.lineSeparator());
                }
            }
            // Travellers without a standard are listed last on a single line, with no trailing
            // line separator.
            if (descInfo.getPoorMan() != null && !descInfo.getPoorMan().isEmpty()) {
                sb.append(String.format("%1s: %2s", StringUtils.join(descInfo.getPoorMan(), "&"), ResManager.loadKDString("未设置", "TripStandardUtils_7", "fi-er-business")));
            }

        }
        // Both slots carry the same text.
        return new String[]{sb.toString(), sb.toString()};

    }

    /**
     * 计算行程申请单费用明细控制金额
     *
     * @param entry 明细信息
     * @return 控制金额
     */
    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry) {
        // 控制金额默认为0
        BigDecimal controlAmt = BigDecimal.ZERO;
        // 出差人员差标信息
        String accstandjson = (String) entry.getValueSafe("accstandjson");
        // jsonString转换Collection<DynamicObject> 标准表体信息
        Collection<DynamicObject> tripStandInfos = convertToCollection(accstandjson);

        // Only the first resolved standard's calcexpr chooses the formula, and the whole
        // collection is handed to that formula. An unrecognised or missing calcexpr leaves the
        // amount at zero, as does an empty or unparsable accstandjson.
        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            // 取第一个对象，判断计算方式：按天折算/按公里折算/固定超标
            DynamicObject tripStandInfo = tripStandInfos.iterator().next();
            String calcexpr = tripStandInfo.getString("calcexpr");
            if ("1".equals(calcexpr)) {
                controlAmt = TripControlAmtFormula.byDays.calcControlAmt(entry, tripStandInfos);
            } else if ("2".equals(calcexpr)) {
                controlAmt = TripControlAmtFormula.byMiles.calcControlAmt(entry, tripStandInfos);
            } else if ("3".equals(calcexpr)) {
                controlAmt = TripControlAmtFormula.byFixAmount.calcControlAmt(entry, tripStandInfos);
            }
        }
        return controlAmt;
    }

    /**
     * 将jsonString转换Collection<DynamicObject> 标准表体信息
     *
     * @param accstandjson 标准表体信息
     * @return Collection<DynamicObject>
     */
    private Collection<DynamicObject> convertToCollection(String accstandjson) {
        // The JSON object's keys are ignored; its values are used as er_trip_standard primary
        // keys. A parse failure is logged and leads to an empty list.
        ObjectMapper objectMapper = new ObjectMapper();

        Map<String, Object> tripStandMap = null;
        try {
            tripStandMap = objectMapper.readValue(accstandjson, Map.class);
        } catch (JsonProcessingException e) {
            logger.error("accstandjson convert failed", e);
        }

        if (tripStandMap != null) {
            Collection<Object> pks = tripStandMap.values();
            Map<Object, DynamicObject> loadFromCache =
                    BusinessDataServiceHelper.loadFromCache(pks.toArray(), "er_trip_standard");
            Collection<DynamicObject> result = Lists.newArrayListWithExpectedSize(pks.size());

            // Walking the parsed values rather than the loaded map keeps the JSON order, and keys
            // the cache did not return are skipped, so the result can be shorter than the JSON
            // map.
            for (Object pk : pks) {
                DynamicObject tripStandInfo = loadFromCache.get(pk);
                if (tripStandInfo != null) {
                    result.add(tripStandInfo);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }


    /**
     * 通过结算方式、是否标准外控制、费用金额与控制金额的关系
     * 计算是否超出差旅标准
     *
     * @param entry 明细信息
     * @return 是否超出差旅标准
     */
    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry) {
        // Settlement type "2" is never over standard, and this check comes before all others.
        if ("2".equals(entry.getValueSafe("settlementtype"))) {
            return false;
        }

        boolean overStd;
        // 是否标准外控制
        if (Boolean.TRUE.equals(entry.getValueSafe("useroutstdctrl"))) {
            // Entries under out-of-standard control are never flagged either; only the remaining
            // entries reach the over-standard formula.
            overStd = false;
        } else {
            // 使用标准公式，判断是否超标。
            ITripOverStdFormula formula = TripOverStdFormula.getInstance();
            overStd = formula.overTripStd(entry);
        }
        return overStd;
    }

    /**
     * 明细是否标准外控制：任一标准为实报实销行程
     *
     * @param entry 明细信息
     * @return 是否标准外控制
     */
    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry) {
        // 出差人员差标信息
        String accstandjson = (String) entry.getValueSafe("accstandjson");
        // jsonString转换Collection<DynamicObject> 标准表体信息
        Collection<DynamicObject> tripStandInfos = convertToCollection(accstandjson);

        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            for (DynamicObject tripStandInfo : tripStandInfos) {
                // Returns true as soon as any resolved standard is actual-reimbursement; an empty
                // or unparsable accstandjson gives false.
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a cumulative-mileage label when curDistance plus the distance already recorded in
     * the control period exceeds the standard's mileagelimit, and an empty string otherwise. Only
     * the first standard that has attribute "8", limitcontrol set and a non-null period range is
     * checked, because the method returns right after it.
     */
    @Override
    public String getControlDistanceDes(DetailEntryDynamicObjectWrapper entry, String entityId, Date tripEndate, BigDecimal curDistance) {
        String des = "";
        // 出差人员差标信息
        String accstandjson = (String) entry.getValueSafe("accstandjson");
        // jsonString转换Collection<DynamicObject> 标准表体信息
        Collection<DynamicObject> tripStandInfos = convertToCollection(accstandjson);

        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            for (DynamicObject tripStandInfo : tripStandInfos) {
                if (tripStandInfo.getDynamicObject("tripexpenseitem") != null
                        && "8".equals(tripStandInfo.getDynamicObject("tripexpenseitem").getString("attribute")) && tripStandInfo.getBoolean("limitcontrol")) {
                    DynamicObject tripExpenseItem = tripStandInfo.getDynamicObject("tripexpenseitem");
                    BigDecimal distance = tripStandInfo.getBigDecimal("mileagelimit");
                    // Single-element array so the lambda below can accumulate into it.
                    BigDecimal[] totalDistance = new BigDecimal[]{BigDecimal.ZERO};
                    // A blank ctlperiod falls back to "month". The range bounds trip end dates,
                    // and a null range skips this standard so the loop tries the next one.
                    String ctlperiod = StringUtils.isBlank(tripStandInfo.getString("ctlperiod")) ? "month" : tripStandInfo.getString("ctlperiod");
                    Date[] dateRange = ControlPeriodEnum.getBetweenDates(tripEndate, ctlperiod);
                    if (dateRange != null) {
                        // Only bills in these statuses count toward recorded mileage.
                        List<String> onWayBillStatus = Arrays.asList("B", "C", "E", "F", "G", "I");
                        // Selects rows of entityId that have the same expense item and a trip end
                        // date inside the range. A detail row adds its distance only when its own
                        // accstandjson resolves to this same standard, so rows under the same item
                        // but another standard are not counted.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AmountModeControlServiceImp.class.getCanonicalName(), entityId,
                                "id,billno,tripentry,tripentry.entryentity,tripentry.entryentity.distance,tripentry.entryentity.accstandjson",
                                new QFilter[]{new QFilter("billstatus", "in", onWayBillStatus), new QFilter("tripentry.entryentity.expenseitem", "=", tripExpenseItem.getPkValue()),
                                        new QFilter("tripentry.enddate", ">=", dateRange[0]),
                                        new QFilter("tripentry.enddate", "<=", dateRange[1])}, null)) {

                            dataSet.forEach(data -> {
                                String standjson = data.getString("tripentry.entryentity.accstandjson");
                                if (!StringUtils.isBlank(standjson)) {
                                    Collection<DynamicObject> loadtripStandInfos = convertToCollection(standjson);
                                    for (DynamicObject loadtripStandInfo : loadtripStandInfos) {
                                        if (((Long) loadtripStandInfo.getPkValue()).compareTo((Long) tripStandInfo.getPkValue()) == 0) {
                                            totalDistance[0] = totalDistance[0].add(data.getBigDecimal("tripentry.entryentity.distance"));
                                        }
                                    }
                                }
                            });
                        }

                        // Example: with a limit of 500 and 450 recorded, a curDistance of 100
                        // gives 550 > 500 and returns the label; a curDistance of 50 gives exactly
                        // 500 and the result stays empty.
                        if (curDistance.add(totalDistance[0]).compareTo(distance) > 0) {
                            des = ResManager.loadKDString("累计里程", "EM-P-412285", "fi-er-business");
                        }
                        return des;
                    }
                }

            }
        }
        return des;
    }

    /**
     * Uses the same lookup as getControlDistanceDes but returns the remaining allowance,
     * mileagelimit minus recorded distance, without adding any current distance. Returns zero when
     * no standard qualifies.
     */
    @Override
    public BigDecimal getBalanceControlDistance(DetailEntryDynamicObjectWrapper entry, String entityId, Date tripEndate) {
        BigDecimal balanceControlDistance = BigDecimal.ZERO;
        // 出差人员差标信息
        String accstandjson = (String) entry.getValueSafe("accstandjson");
        // jsonString转换Collection<DynamicObject> 标准表体信息
        Collection<DynamicObject> tripStandInfos = convertToCollection(accstandjson);

        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            for (DynamicObject tripStandInfo : tripStandInfos) {
                if (tripStandInfo.getDynamicObject("tripexpenseitem") != null
                        && "8".equals(tripStandInfo.getDynamicObject("tripexpenseitem").getString("attribute")) && tripStandInfo.getBoolean("limitcontrol")) {
                    DynamicObject tripExpenseItem = tripStandInfo.getDynamicObject("tripexpenseitem");
                    BigDecimal distance = tripStandInfo.getBigDecimal("mileagelimit");
                    BigDecimal[] totalDistance = new BigDecimal[]{BigDecimal.ZERO};
                    String ctlperiod = StringUtils.isBlank(tripStandInfo.getString("ctlperiod")) ? "month" : tripStandInfo.getString("ctlperiod");
                    Date[] dateRange = ControlPeriodEnum.getBetweenDates(tripEndate, ctlperiod);
                    if (dateRange != null) {
                        List<String> onWayBillStatus = Arrays.asList("B", "C", "E", "F", "G", "I");
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AmountModeControlServiceImp.class.getCanonicalName(), entityId,
                                "id,billno,tripentry,tripentry.entryentity,tripentry.entryentity.distance,tripentry.entryentity.accstandjson",
                                new QFilter[]{new QFilter("billstatus", "in", onWayBillStatus), new QFilter("tripentry.entryentity.expenseitem", "=", tripExpenseItem.getPkValue()),
                                        new QFilter("tripentry.enddate", ">=", dateRange[0]),
                                        new QFilter("tripentry.enddate", "<=", dateRange[1])}, null)) {

                            dataSet.forEach(data -> {
                                String standjson = data.getString("tripentry.entryentity.accstandjson");
                                if (!StringUtils.isBlank(standjson)) {
                                    Collection<DynamicObject> loadtripStandInfos = convertToCollection(standjson);
                                    for (DynamicObject loadtripStandInfo : loadtripStandInfos) {
                                        if (((Long) loadtripStandInfo.getPkValue()).compareTo((Long) tripStandInfo.getPkValue()) == 0) {
                                            totalDistance[0] = totalDistance[0].add(data.getBigDecimal("tripentry.entryentity.distance"));
                                        }
                                    }
                                }
                            });
                        }

                        // Example: a limit of 500 with 320 recorded gives 180; with 500 or 600
                        // recorded the value stays 0 and never goes negative.
                        if (totalDistance[0].compareTo(distance) < 0) {
                            balanceControlDistance = distance.subtract(totalDistance[0]);
                        }
                        return balanceControlDistance;
                    }
                }

            }
        }
        return balanceControlDistance;
    }


}
