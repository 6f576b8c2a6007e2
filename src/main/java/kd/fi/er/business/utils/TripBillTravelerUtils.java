/*
 * Traveler rules of trip bills: which users may be picked as travelers of a bill, and how many
 * trip days a bill has.
 */
package kd.fi.er.business.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class TripBillTravelerUtils {

    private TripBillTravelerUtils() {
    }

    /**
     * The filter of users (bos_user) who may travel on a bill of the company and department, by
     * the company's traveler range: 0 the department, 1 the company and its subordinate orgs,
     * 2 the whole group.
     */
    public static QFilter getTravelerF7QFilter(DynamicObject company, DynamicObject org) {
        Long companyId = ErCommonUtils.getPk(company);
        Long orgId = ErCommonUtils.getPk(org);
        int range = SystemParamterUtil.getMulTravelersRange(companyId);
        if (range == 2) {
            return new QFilter("id", "!=", 0L);
        }
        if (range == 1 && companyId != null) {
            List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(companyId), true);
            return new QFilter("entryentity.dpt", "in", orgIds);
        }
        return new QFilter("entryentity.dpt", "=", orgId == null ? 0L : orgId);
    }

    /**
     * The bill's trip days: the sum of its trip rows' days (as TripReqInterUtil says, "the rows'
     * travel days summed"). A row counts its tripday, else its dates with both ends included.
     */
    public static int calPlanDaycount(DynamicObject bill) {
        int total = 0;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            int days = trip.containsProperty("tripday") ? trip.getInt("tripday") : 0;
            if (days <= 0) {
                days = CommonServiceHelper.calcDays(trip.getDate("startdate"), trip.getDate("enddate")).intValue();
            }
            total += days;
        }
        return total;
    }
}
