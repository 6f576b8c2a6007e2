/*
 * Travel-request values for the field-mapping plugins: the trip row (tripentry) an order belongs
 * to, a value of that row or else of the request header, cost centres by number and the
 * reimbursement level names of a request's travellers (in the request's company).
 */
package kd.fi.er.business.trip.v2.plugin.req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class ReqBillPlugin {

    private static final ReqBillPlugin INSTANCE = new ReqBillPlugin();

    public static ReqBillPlugin getInstance() {
        return INSTANCE;
    }

    /** Whether the order or checking row names a request (a non-blank oabillnum). */
    public static boolean hasValidOABillNum(DynamicObject bill) {
        return bill != null && bill.containsProperty("oabillnum") && bill.getString("oabillnum") != null
                && !bill.getString("oabillnum").trim().isEmpty();
    }

    public static DynamicObject getCostcenterByNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",
                new QFilter[] {new QFilter("number", "=", number.trim())});
    }

    /** The order's tripid; when it has none, the matching trip row of the request, kept on the order. */
    public static Object getOrInitTripId(DynamicObject order, String formId, DynamicObject appBill) {
        Object tripId = order.containsProperty("tripid") ? order.get("tripid") : null;
        if (tripId != null && !"".equals(tripId.toString()) && !"0".equals(tripId.toString())) {
            return tripId;
        }
        tripId = TripGetOrderTripIdUtil.getOrderTripId(formId, order, appBill.getDynamicObjectCollection("tripentry"));
        if (tripId != null) {
            order.set("tripid", tripId);
        }
        return tripId;
    }

    /** The id in entryField of the trip row tripId, else the id in headField of the request; null when none. */
    public static Long getReqBillFieldValue(DynamicObject appBill, Object tripId, String headField, String entryField) {
        DynamicObjectCollection trips = appBill.getDynamicObjectCollection("tripentry");
        if (tripId != null && trips != null) {
            for (DynamicObject trip : trips) {
                if (String.valueOf(trip.getPkValue()).equals(String.valueOf(tripId)) && trip.containsProperty(entryField)) {
                    Long value = ErCommonUtils.getPk(trip.get(entryField));
                    if (value != null && value > 0) {
                        return value;
                    }
                }
            }
        }
        return appBill.containsProperty(headField) ? ErCommonUtils.getPk(appBill.get(headField)) : null;
    }

    /** Level names of the travellers (rows with fbasedataid) in the company of the context's bill. */
    public ReimburseLevelContext buildCtripReimburseLevelContext(Map<String, Object> context, Object[] travellers) {
        DynamicObject bill = (DynamicObject) context.get("bill");
        Long companyId = bill == null ? null : ErCommonUtils.getPk(bill.get("company"));
        List<Map<String, Object>> userCompanies = new ArrayList<>();
        for (Object rows : travellers) {
            if (!(rows instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                Long userId = ErCommonUtils.getPk(row.get("fbasedataid"));
                if (userId != null) {
                    Map<String, Object> item = new HashMap<>(2);
                    item.put("id", userId);
                    item.put("companyId", companyId);
                    userCompanies.add(item);
                }
            }
        }
        return new ReimburseLevelContext(UserDao.getReimburseLevelNew(userCompanies));
    }
}
