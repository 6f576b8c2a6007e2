/*
 * Traveler rules of trip bills: which users may be picked as travelers of a bill, and how many
 * days the trips of a bill cover.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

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

    /** The number of calendar days that the trip rows cover, each day counted once. */
    public static int calPlanDaycount(DynamicObject bill) {
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        Set<LocalDate> days = new HashSet<>();
        for (DynamicObject trip : trips) {
            Date start = trip.getDate("startdate");
            Date end = trip.getDate("enddate");
            if (start == null || end == null) {
                continue;
            }
            LocalDate day = ErCommonUtils.getLocalDateFromDate(start);
            LocalDate last = ErCommonUtils.getLocalDateFromDate(end);
            while (!day.isAfter(last)) {
                days.add(day);
                day = day.plusDays(1);
            }
        }
        return days.size();
    }
}
