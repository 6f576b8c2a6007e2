/*
 * Loads seat-grade trip standards from er_trip_vehicle_standard and picks the single best match
 * for one traveler. getTripStandsInDB turns an expense item into a vehicle key through a
 * per-action cache, then queries enabled standards visible to an organisation for one business
 * item. matchDimensionsInMemory filters those candidates by reimbursement level, effective date
 * and the remaining dimensions, then ranks what is left.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public final class VehicleModeQueryImpl implements ITripStandQuery {
    /**
     * The entity used for the base-data filter, the key query and the cached load.
     */
    String formId ="er_trip_vehicle_standard";
    @Override
    public Collection<DynamicObject> getTripStandsInDB(Long orgId, Long bizitemId, Long tripExpenseitemId, Long currencyId) {
        // A missing or zero org, business item or expense item gives no candidates. The currency
        // id is not part of the lookup.
        if (orgId == null || bizitemId == null || tripExpenseitemId == null
        || orgId == 0 ||bizitemId==0 || tripExpenseitemId==0) {
            return Collections.emptyList();
        }
        // Without a vehicle whose number matches the expense item's attribute, nothing is loaded.
        Object attribute = getAttribute(tripExpenseitemId);
        if (attribute == null) {
            return Collections.emptyList();
        }
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
        QFilter[] qfilters = new QFilter[4];
        qfilters[0] = baseDataIdInFilter;
        qfilters[1] = new QFilter("stardardtype", "=", bizitemId);
        qfilters[2] = new QFilter("vehicle", "=", attribute);
        qfilters[3] = new QFilter("enable", "=", "1");
        // At most 5000 keys are read; the full objects then come from the business data cache.
        List<Object> pks =QueryServiceHelper.queryPrimaryKeys(formId,qfilters,"id",5000);
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), formId).values();
    }

    /**
     * 根据差旅费用类型匹配交通工具
     */
    private Object getAttribute(Long tripExpenseItemId) {
        // Cached per action under "vehicleAttribute" by expense item id, so repeated entries with
        // the same item skip both lookups. The item's attribute is matched against er_vehicle's
        // number, and that vehicle's primary key is returned.
        return ActionLocalCache.get().get("vehicleAttribute", tripExpenseItemId, () -> {
            DynamicObject tripExpenseItem = BusinessDataServiceHelper.loadSingleFromCache("er_tripexpenseitem", "attribute", new QFilter[]{new QFilter("id", "=", tripExpenseItemId)});
            if (tripExpenseItem != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_vehicle", "id", new QFilter[]{new QFilter("number", "=", tripExpenseItem.get("attribute"))});
                if (dynamicObject != null) {
                    return dynamicObject.getPkValue();
                }
            }
            return null;
        });
    }

    @Override
    public DynamicObject matchDimensionsInMemory(DetailEntryDynamicObjectWrapper entry, Long tripStandOrg, Collection<DynamicObject> tripStands, Set<String> dimensions, Date effectivedate, Long travelId) {
        if (tripStands.isEmpty()) {
            return null;
        }
        // The set is copied so removing the level keys leaves the caller's set unchanged, since
        // matchingTripStands reuses it for every traveler.
        dimensions = new HashSet(dimensions);

        // The non-short-circuit | makes sure both level keys are removed, so neither is filtered
        // again as an ordinary dimension below.
        if (dimensions.remove("reimburselevel_bill") | dimensions.remove("reimburselevel")) {
            Object reimburseLevel = queryReimburseLevel(travelId, ErCommonUtils.getPk(entry.getValueSafe("company")));
            filterByReimburseLevl(tripStands, "reimburselevel_bill",reimburseLevel,travelId);
        }
        filterByDate(tripStands,"effectivedate",effectivedate);
        filterByDimension(tripStands, dimensions,entry);

        Set<DynamicObject> result = null;
        if (tripStands.size() > 0) {
            for (DynamicObject tripStandInfo : tripStands) {

                if (result == null) {
                    // The comparator never returns 0, so no candidate is dropped as a duplicate.
                    // Standards created by tripStandOrg come first, and within the same group the
                    // later effectivedate comes first: dates on the 10th and the 5th compare to
                    // -1, which puts the 10th ahead.
                    result = Sets.newTreeSet((o1, o2) -> {
                        boolean o1CreateOrg = tripStandOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                        boolean o2CreateOrg = tripStandOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                        if (o1CreateOrg == o2CreateOrg) {
                            return o1.getDate("effectivedate").getTime() - o2.getDate("effectivedate").getTime() > 0L ? -1 : 1;
                        } else {
                            return o1CreateOrg ? -1 : 1;
                        }
                    });
                }
                result.add(tripStandInfo);
            }

        }
        // Returns the top-ranked standard, or null when no candidate remains.
        return result == null ? null : result.iterator().next();

    }
}
