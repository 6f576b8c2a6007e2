/*
 * Supplies the candidate lookup and the in-memory selection behind the amount-mode control
 * service. getTripStandsInDB loads enabled er_trip_standard rows under the org's base-data filter
 * for one business category, currency and expense item. matchDimensionsInMemory then narrows that
 * collection by reimbursement level, effective date, area and the remaining dimensions, and picks
 * a single winner. filterByTripArea removes entries from the collection it is given, so matching
 * changes the caller's collection.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public final class AmountModeQueryImpl implements ITripStandQuery {

    private static Log logger = LogFactory.getLog(AmountModeQueryImpl.class);

    /**
     * 从数据库中获取差旅标准信息
     *
     * @param orgId             组织
     * @param bizitemId         业务类别
     * @param tripExpenseitemId 费用项目id
     * @param currencyId        币种id
     * @return 差旅标准信息
     */
    @Override
    public Collection<DynamicObject> getTripStandsInDB(Long orgId, Long bizitemId, Long tripExpenseitemId, Long currencyId) {
        // Any missing or zero key returns an empty list without querying, and the matcher then
        // returns null.
        if (orgId == null || bizitemId == null || tripExpenseitemId == null || currencyId == null
                || orgId == 0 || bizitemId == 0 || tripExpenseitemId == 0 || currencyId == 0) {
            return Collections.emptyList();
        }

        QFilter baseDataIdInFilter = BaseDataServiceHelper
                .getBaseDataFilter("er_trip_standard", orgId);
        QFilter[] qfilters = {
                baseDataIdInFilter,
                new QFilter("stardardtype", "=", bizitemId),
                new QFilter("currency", "=", currencyId),
                new QFilter("tripexpenseitem", "=", tripExpenseitemId),
                new QFilter("enable", "=", "1")
        };
        // At most 5000 primary keys are fetched; the rows themselves come from the cache.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_trip_standard", qfilters,
                "id", 5000);
        return BusinessDataServiceHelper
                .loadFromCache(pks.toArray(), "er_trip_standard")
                .values();
    }


    /**
     * 在内存中筛选匹配的差旅标准
     *
     * @param entry      申请单明细
     * @param tripStandOrg 差旅标准组织
     * @param tripStands 差旅标准集合
     * @param dimensions 差旅标准维度
     * @return 差旅标准
     */
    @Override
    public DynamicObject matchDimensionsInMemory(DetailEntryDynamicObjectWrapper entry, Long tripStandOrg,
                                                 Collection<DynamicObject> tripStands,
                                                 Set<String> dimensions, Date effectivedate, Long travelId) {
        if(tripStands.isEmpty()){
            return null;
        }
        // 复制集合
        dimensions = new HashSet<>(dimensions);

        // 按报销级别筛选
        if (dimensions.remove("reimburselevel_bill") | dimensions.remove("reimburselevel")) {
            // The single | evaluates both removes, so both level keys leave the set even when the
            // first is present. Level matching happens in this branch instead of in
            // filterByDimension, and the copy above keeps the caller's set unchanged.
            Object reimburseLevel = queryReimburseLevel(travelId,
                    ErCommonUtils.getPk(entry.getValueSafe("company")));
            filterByReimburseLevl(tripStands, "reimburselevel_bill", reimburseLevel, travelId);
        }

        // 生效日期
        filterByDate(tripStands, "effectivedate", effectivedate);
        // 地区
        filterByTripArea(tripStands, "triparea", entry.getValueSafe("tripentryarea"));

        // Only dimensions left after the removals above are applied here.
        filterByDimension(tripStands, dimensions, entry);

        // 优先使用本组织创建的标准，其次取生效日期最新的标准
        Set<DynamicObject> result = null;
        // Ranking puts standards created by tripStandOrg first, and within the same group the
        // later effectivedate first. For example, an own-org standard with an older date beats
        // another org's newer one, and the first element of the sorted set is returned.
        if(tripStands.size()>0){
            for (DynamicObject tripStandInfo : tripStands) {
                if (result == null) {
                    result = Sets.newTreeSet((o1, o2) -> {
                        boolean o1CreateOrg = tripStandOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                        boolean o2CreateOrg = tripStandOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                        if (o1CreateOrg == o2CreateOrg) {
                            return o1.getDate("effectivedate").getTime() - o2.getDate("effectivedate").getTime() > 0 ? -1 : 1;
                        }
                        return o1CreateOrg ? -1 : 1;
                    });
                }
                result.add(tripStandInfo);
            }
        }
        // Null when every candidate was filtered out, because result is only built once a
        // candidate remains.
        return result == null ? null : result.iterator().next();
    }

    /**
     * 根据地区筛选差旅标准
     */
    private void filterByTripArea(Collection<DynamicObject> tripStands, String propName, Object tripEntryArea) {
        Iterator<DynamicObject> iterator = tripStands.iterator();

        while (iterator.hasNext()) {
            DynamicObject tripStandInfo = iterator.next();
            // Standards whose type lacks the property are kept; those that have it are removed
            // unless equals2 accepts the entry's area against their own.
            if(tripStandInfo.getDynamicObjectType().getProperty(propName) != null){
                if(!equals2(tripEntryArea, tripStandInfo.get(propName))){
                    iterator.remove();
                }
            }
        }
    }

 }
