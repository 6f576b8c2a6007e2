/*
 * Looks up trip expense items and traveler details for trip order bills. The traveler helpers read
 * a different field depending on the order form: meal bills skip the traveler field, train and
 * vehicle bills use passeger, and all others use sourcetravelerid. Two of them fall back to the
 * booker in sourcebookedid when that yields nothing. The expense-item helpers start from the
 * company's base-data filter for er_tripexpenseitem, keep only enabled items and add operation or
 * control conditions. Existence checks use QueryServiceHelper, while loads use
 * BusinessDataServiceHelper, some through the request-scoped ActionLocalCache.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripBusinessRelatDailyBusinessUtil {
    private static final Log logger = LogFactory.getLog(TripBusinessRelatDailyBusinessUtil.class);
    /**
     * Cache region name; getExpenseitemByOrder(String, Long) passes the same text as a literal.
     */
    private static final String TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil.TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP";

    @Deprecated
    @SdkDeprecated
    public static String getNotUsedOrderWarningStr(Object reqBill) {
        return "";
    }

    @Deprecated
    public static void updateTripreimbursebill(DynamicObject[] dynamicObjects) {
    }

    @SdkDeprecated
    public static Long getOrderTravelerId(DynamicObject orderBill) {
        Long sourcetravelerId = 0L;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            if (!StringUtils.equals(orderFormId, "er_trainbill") && !StringUtils.equals(orderFormId, "er_vehiclebill")) {
                sourcetravelerId = orderBill.getLong("sourcetravelerid_id");
            } else {
                sourcetravelerId = orderBill.getLong("passeger_id");
            }
            if (sourcetravelerId == null) {
                sourcetravelerId = 0L;
            }
        }

        if (sourcetravelerId == 0L) {
            Long sourcebookId = orderBill.getLong("sourcebookedid_id");
            if (sourcebookId == null) {
                sourcetravelerId = 0L;
            } else {
                sourcetravelerId = sourcebookId;
            }
        }

        return sourcetravelerId;
    }

    /**
     * 获取差旅人员
     *
     * @param orderBill
     * @return 返回差旅人员动态对象
     */
    public static DynamicObject getOrderTravelerDynamicObject(DynamicObject orderBill) {
        Object sourcetraveler = null;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            if (!StringUtils.equals(orderFormId, "er_trainbill") && !StringUtils.equals(orderFormId, "er_vehiclebill")) {
                // Each field may hold a loaded object or only a reference. A loaded object is kept
                // as it is, and anything else is reduced to its primary key through
                // ErCommonUtils.getPk.
                if (orderBill.get("sourcetravelerid") instanceof DynamicObject) {
                    sourcetraveler = orderBill.getDynamicObject("sourcetravelerid");
                } else {
                    sourcetraveler = ErCommonUtils.getPk(orderBill.get("sourcetravelerid"));
                }
            } else if (orderBill.get("passeger") instanceof DynamicObject) {
                sourcetraveler = orderBill.getDynamicObject("passeger");
            } else {
                sourcetraveler = ErCommonUtils.getPk(orderBill.get("passeger"));
            }
        }

        // Meal bills always reach this fallback, as do other bills whose traveler field produced
        // null.
        if (sourcetraveler == null) {
            if (orderBill.get("sourcebookedid") instanceof DynamicObject) {
                sourcetraveler = orderBill.getDynamicObject("sourcebookedid");
            } else {
                sourcetraveler = ErCommonUtils.getPk(orderBill.get("sourcebookedid"));
            }
        }

        if (null == sourcetraveler) {
            return null;
        } else if (sourcetraveler instanceof DynamicObject) {
            return (DynamicObject) sourcetraveler;
        } else {
            // Only a primary key reaches this point, and the user is then loaded as bos_user
            // through the platform cache.
            return BusinessDataServiceHelper.loadSingleFromCache(sourcetraveler, "bos_user");
        }
    }

    @SdkDeprecated
    public static DynamicObject getExpenseitemByOrder(String operationType, Long companyId) {
        // Cached per operation type, company and request trace id, so repeated calls within one
        // request reuse the first result. The like filter matches any item whose operationtype
        // contains operationType as a substring. When several enabled items match, the first
        // loaded one is returned, and null means no match or no base-data filter.
        return (DynamicObject) ActionLocalCache.get().get("kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil.TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP", operationType + companyId + RequestContext.get().getTraceId(), () -> {
            DynamicObject result = null;
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
            if (baseDataFilter != null) {
                baseDataFilter.and((new QFilter("operationtype", "like", '%' + operationType + '%')).and(new QFilter("enable", "=", "1")));
                DynamicObject[] tripexpenseitemids = BusinessDataServiceHelper.load("er_tripexpenseitem", "id,attribute,expenseitemicon,taxrate,ctrltype", new QFilter[]{baseDataFilter});
                if (tripexpenseitemids != null && tripexpenseitemids.length > 0) {
                    result = tripexpenseitemids[0];
                }
            }

            return result;
        });
    }

    /**
     * Returns null, never an empty array, both when the company has no base-data filter and when
     * no enabled item matches, so callers must check for null.
     */
    public static DynamicObject[] getExpenseitemByOrder(Long companyId) {
        DynamicObject[] result = null;
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        if (baseDataFilter != null) {
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            Map<Object, DynamicObject> tripexpenseitemsMap = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem", new QFilter[]{baseDataFilter});
            if (tripexpenseitemsMap.isEmpty()) {
                return result;
            }

            result = tripexpenseitemsMap.values().toArray(new DynamicObject[0]);
        }

        return result;
    }

    public static boolean existStationOrderTripItem(Long company) {
        // Delegates with a tripstation = "1" condition, so the operationtype condition added there
        // also applies.
        return existSpecialVehicleTripItem(company, new QFilter("tripstation", "=", "1"));
    }

    public static boolean existSpecialVehicleTripItem(Long company, QFilter qFilter) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", company);
        if (baseDataFilter == null) {
            return false;
        }
        // The caller's filter is combined with the enabled flag and the operationtype "like %3%"
        // condition. The query only asks whether a matching row exists, without loading any.
        baseDataFilter.and(new QFilter("enable", "=", "1"));
        baseDataFilter.and(qFilter);
        baseDataFilter.and(new QFilter("operationtype", "like", "%3%"));
        return QueryServiceHelper.exists("er_tripexpenseitem", new QFilter[]{baseDataFilter});
    }

    public static boolean existDailyCtrlTripItem(Long companyId) {
        // The same existence check, with ctrltype = "4" as the extra condition.
        return existSpecialVehicleTripItem(companyId, new QFilter("ctrltype", "=", "4"));
    }

    /**
     * Unlike getOrderTravelerId, there is no booker fallback. Meal bills give 0, and for other
     * forms the id is returned as read, without the null check getOrderTravelerId applies.
     */
    public static Long getRealUseOrderTravelerId(DynamicObject orderBill) {
        Long sourcetravelerId = 0L;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            if (!StringUtils.equals(orderFormId, "er_trainbill") && !StringUtils.equals(orderFormId, "er_vehiclebill")) {
                sourcetravelerId = orderBill.getLong("sourcetravelerid_id");
            } else {
                sourcetravelerId = orderBill.getLong("passeger_id");
            }
        }

        return sourcetravelerId;
    }
}
