/*
 * Builds a text summary of the accommodation allowance and vehicle standards that apply to the
 * current user, in answer to one assistant action. invokeAction checks the action name, resolves
 * the company and the high-season switch, and then calls getGlobalTripStd. That method runs
 * queryMyTripStandard once for each of the two standard entities. Each query loads enabled
 * records, keeps only records for the user's reimbursement level (filterReimburseLevel), keeps one
 * record per standard key, and renders numbered lines. Accommodation rows can also be narrowed to
 * a city. Failures come back under errorMsg instead of being thrown.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 差旅费标准助手 获取全局住宿/交通标准 Action
 *
 */
public class CosmicGetTripStandardGlobalAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicGetTripStandardGlobalAction.class);
    /**
     * The only action name this class answers; any other name gets an empty result map.
     */
    private static final String GetTripStandardGlobalAction = "getTripStandardGlobalAction";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        logger.info("getTripStandardGlobalAction action:{},params: {}", action, params);
        // The city may be null or empty, in which case matchCity never matches and every
        // accommodation standard is listed.
        String city = params.get("city");
        Map<String, String> result = new HashMap<>(16);

        if (GetTripStandardGlobalAction.equals(action)) {

            try {
                // companyId here only decides the high-season switch and whether to continue;
                // getGlobalTripStd queries standards with the company it looks up again from
                // userID.
                long userID = RequestContext.get().getCurrUserId();
                Long companyId = TripStandardUtils.getCurrentUserCompanyId();
                boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);

                logger.info(String.format("getTripStandardGlobalAction user：%d, company：%d,org:%d", userID, companyId,RequestContext.get().getOrgId()));
                // Without a company no standards are queried, and the message embeds the current
                // org id instead.
                if (companyId != null) {
                    String tripStd = getGlobalTripStd(userID, isOpenHighSeason, city);
                    result.put("tripStd", tripStd);
                    logger.info("getTripStandardGlobalAction std_msg:{}", result);
                } else {
                    String errorMsg = String.format(ResManager.loadKDString("您所在组织“%s”未查询到其所在的公司，请设置公司。", "ER-P-656725", "fi-er-business"), RequestContext.get().getOrgId());
                    result.put("errorMsg", errorMsg);
                }
            } catch (Exception e) {
                // Any exception raised while resolving the company or building the text is
                // reported as its message under errorMsg, so callers always get a map.
                logger.error("errorMsg" ,e );
                result.put("errorMsg", e.getMessage());
            }


        }

        // Holds tripStd on success, errorMsg on failure, and nothing for an unrecognised action.
        return result;


    }

    /**
     * Combines the accommodation text and the vehicle text into one localised sentence; only the
     * accommodation query receives the city.
     */
    private String getGlobalTripStd(long userID, boolean isOpenHighSeason, String city) {

        Long companyId = CommonServiceHelper.getCompanyIdByUserId(userID);

        // 住宿补助标准
        String accStd = queryMyTripStandard(companyId, "er_trip_standard", isOpenHighSeason, city);
        // 交通工具标准
        String vehicleStd = queryMyTripStandard(companyId, "er_trip_vehicle_standard", isOpenHighSeason, "");

        // Either part is an empty string when the company lookup returns null or no records
        // survive filtering.
        return String.format(ResManager.loadKDString("住宿补助标准：%1$s  交通工具标准：%2$s。", "ER-P-516225", "fi-er-business"), accStd, vehicleStd);

    }

    /**
     * Recognises only er_trip_standard and er_trip_vehicle_standard; any other entity id yields an
     * empty string.
     */
    private String queryMyTripStandard(Long companyId, String entityId, boolean isOpenHighSeason, String city) {
        StringBuilder std = new StringBuilder();

        if (companyId == null) {
            return std.toString();
        }
        // Only records whose enable field is "1" are loaded.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> queryBaseDataFromCache;
        if ("er_trip_standard".equals(entityId)) {

            // Every field read later in this branch (names, amounts, createorg, effectivedate,
            // citysf7) must appear in this selection list.
            queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(entityId, companyId, enableFilter, "stardardtype.id,stardardtype.name,reimburselevel_bill,tripexpenseitem.id,tripexpenseitem.name,tripexpenseitem.attribute,triparea.id,triparea.name,triparea.citysf7.name,currency.id,currency.name,actualreimtrip,standardamount,peakseasonamount,createorg.id,effectivedate");
            // After level filtering, rows are grouped by standard type, trip area, expense item
            // and currency, and one row is kept per group. The sort puts rows whose createorg
            // equals companyId first, because false sorts before true, and then puts later
            // effective dates first. For example, row A from another org with a newer date and row
            // B from the company with an older date give B.
            Collection<DynamicObject> stdDyn = filterReimburseLevel(companyId, queryBaseDataFromCache);
            // 相同标准 取 当前公司的最优先，以及生效日期最新的
            List<DynamicObject> filteredStd = stdDyn.stream()
                    .collect(Collectors.groupingBy(obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("triparea.id"), obj.getLong("tripexpenseitem.id"), obj.getLong("currency.id")),
                            Collectors.collectingAndThen(Collectors.toList(),
                                    groupList -> groupList.stream()
                                            .sorted(Comparator
                                                    .comparing((DynamicObject o) -> !companyId.equals(o.getLong("createorg.id")))
                                                    .thenComparing((DynamicObject o) -> o.getDate("effectivedate"), Comparator.reverseOrder()))
                                            .findFirst()
                                            .orElse(null))))
                    .values()
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // 按城市筛选
            List<DynamicObject> matchTripArea = filteredStd.stream().filter(acc -> matchCity(city, acc)).collect(Collectors.toList());

            // When no row matches the city, or no city was given, all deduplicated standards are
            // kept, so an unknown city falls back to the full list.
            if (CollectionUtils.isNotEmpty(matchTripArea)) {
                filteredStd = matchTripArea;
            }

            // Maps each combo value of the expense item's attribute property to its display name;
            // it is filled from the first row and reused for the rest.
            Map<String, LocaleString> attributeNames=new HashMap<>(16);
            // Numbering starts at 1 and prefixes every entry, so two rows render as "1.…2.…" with
            // no other separator.
            int i = 1;
            for (DynamicObject dyn : filteredStd) {
                std.append(i++).append(".");
                String attributeCode = dyn.getDynamicObject("tripexpenseitem").getString("attribute");
                if (attributeNames.size() == 0) {
                    attributeNames=
                            ((ComboProp) dyn.getDynamicObject("tripexpenseitem").getDataEntityType().getProperties().get("attribute"))
                    .getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
                    }
                String attributeName = attributeNames.get(attributeCode).getLocaleValue();
                // Picks one of three templates. actualreimtrip shows no amount. High season
                // switched on with a non-zero peak amount shows both amounts. Anything else shows
                // only the standard amount. For example, high season on with peakseasonamount 0
                // falls to the last template.
                if (dyn.getBoolean("actualreimtrip")) {
                    std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  （实报实销）。", "ER-P-417575", "fi-er-business"),
                             dyn.getString("stardardtype.name"),dyn.getString("triparea.name"),attributeName+ "（" +dyn.getString("tripexpenseitem.name")+ "）",dyn.getString("currency.name")));
                } else if (isOpenHighSeason && dyn.getBigDecimal("peakseasonamount").compareTo(BigDecimal.ZERO) != 0) {

                    std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  标准（人天）：%5$s  旺季标准（人天）：%6$s。", "ER-P-027040", "fi-er-business"), dyn.getString("stardardtype.name"),  dyn.getString("triparea.name"), attributeName + "（" + dyn.getString("tripexpenseitem.name")+ "）", dyn.getString("currency.name"), dyn.getBigDecimal("standardamount"),dyn.getBigDecimal("peakseasonamount")));

                } else {

                    std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  标准（人天）：%5$s。", "ER-P-464634", "fi-er-business"), dyn.getString("stardardtype.name"),dyn.getString("triparea.name"),  attributeName +"（"+ dyn.getString("tripexpenseitem.name") +"）", dyn.getString("currency.name"), dyn.getBigDecimal("standardamount")));
                }
            }
        } else if ("er_trip_vehicle_standard".equals(entityId)) {
            // The vehicle query needs no city or amount fields, and rows are grouped only by
            // standard type and vehicle, with the same company-then-newest preference.
            queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(entityId, companyId, enableFilter, "stardardtype.id,stardardtype.name,reimburselevel_bill,vehicle.id,createorg.id,effectivedate,vehicle.name,seats.name");
            Collection<DynamicObject> stdDyn = filterReimburseLevel(companyId, queryBaseDataFromCache);
            // 相同标准 取 当前公司的最优先，以及生效日期最新的
            List<DynamicObject> filteredStd = stdDyn.stream()
                    .collect(Collectors.groupingBy(obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("vehicle.id")),
                            Collectors.collectingAndThen(Collectors.toList(),
                                    groupList -> groupList.stream()
                                            .sorted(Comparator
                                                    .comparing((DynamicObject o) -> !companyId.equals(o.getLong("createorg.id")))
                                                    .thenComparing((DynamicObject o) -> o.getDate("effectivedate"), Comparator.reverseOrder()))
                                            .findFirst()
                                            .orElse(null))))
                    .values()
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            int i = 1;
            for (DynamicObject dyn : filteredStd) {
                std.append(i++).append(".");
                // seats is a multi-select collection; each element's fbasedataid holds the seat
                // base data, and null entries are skipped.
                DynamicObjectCollection seats = dyn.getDynamicObjectCollection("seats");
                ArrayList<String> strings = new ArrayList<>();
                for (DynamicObject seat : seats) {
                    DynamicObject fbasedataid = (DynamicObject)seat.get("fbasedataid");
                    if(fbasedataid != null){
                       strings.add(fbasedataid.getLocaleString("name").toString());
                    }
                }
                // Seat level names are joined with the 、 separator through
                // CosmicGetTripStandardAction.unionArrays.
                std.append(String.format(ResManager.loadKDString("业务事项：%1$s  交通工具：%2$s  座位等级：%3$s。", "ER-P-160363", "fi-er-business"), dyn.getString("stardardtype.name"), dyn.getString("vehicle.name"), CosmicGetTripStandardAction.unionArrays(strings, "、")));
            }
        }

        // Entries are concatenated directly; each template supplies its own closing punctuation.
        return std.toString();
    }


    /**
     * Matches when any city of the standard's trip area has a name containing the requested text
     * as a substring; for example "Beijing" matches a city named "Beijing Municipality". A null or
     * empty city always returns false.
     */
    protected static boolean matchCity(String city, DynamicObject acc) {
        if (StringUtils.isNotEmpty(city)) {
            DynamicObjectCollection citysf7 = acc.getDynamicObject("triparea").getDynamicObjectCollection("citysf7");
            for (DynamicObject cityObj : citysf7) {
                if (cityObj.getDynamicObject("fbasedataid").getString("name").contains(city)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 去除重复的标准，并按当前用户的报销级别过滤
     */
    protected static Collection<DynamicObject> filterReimburseLevel(Long companyId, Map<Object, DynamicObject> queryBaseDataFromCache) {
        // Removes duplicate records by primary key and, when configured, drops records whose
        // reimbursement levels exclude the current user's level.
        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);
        // [查询条件配置]在哪个字段上
        Object defaultReimlevel = null;
        // Level filtering runs only when the tripstand.query.filter setting equals
        // "reimburselevel"; otherwise defaultReimlevel stays null and every unique record is kept.
        if ("reimburselevel".equals(ErStdConfig.get("tripstand.query.filter"))) {
            defaultReimlevel = getDefaultReimlevel(RequestContext.get().getCurrUserId(), companyId);
        }
        // The first record seen for a primary key wins, following the iteration order of the
        // supplied map.
        Set<Object> pkSet = Sets.newHashSet(Integer.valueOf(16));
        Iterator<Map.Entry<Object, DynamicObject>> iterator = queryBaseDataFromCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject v = entry.getValue();
            // reimburselevel_bill is a multi-select field; its fbasedataid_id values are the ids
            // of the allowed levels.
            MulBasedataDynamicObjectCollection reimburseLevels = (MulBasedataDynamicObjectCollection) v.get("reimburselevel_bill");
            Set<Object> levelSet = null;
            if (reimburseLevels != null) {
                levelSet = reimburseLevels.stream().map(level -> level.get("fbasedataid_id")).collect(Collectors.toSet());
            }

            // While filtering is active, a record with no levels is dropped, as is a record whose
            // levels lack the user's level.
            if (pkSet.add(v.getPkValue())) {
                if (defaultReimlevel == null) {
                    lists.add(v);
                } else if (levelSet != null && levelSet.contains(defaultReimlevel)) {
                    lists.add(v);
                }
            }
        }
        return lists;
    }
    /**
     * Returns the primary key of the user's reimbursement level in the company, or null when none
     * is found, which switches level filtering off.
     */
    protected static Object getDefaultReimlevel(long currUserId, Long companyId) {
        ErTripStdServiceImp tripStdService = new ErTripStdServiceImp();
        DynamicObject reimburseLevel = tripStdService.queryReimburseLevel(currUserId, companyId, null);
        return reimburseLevel != null ? reimburseLevel.getPkValue() : null;

    }

}
