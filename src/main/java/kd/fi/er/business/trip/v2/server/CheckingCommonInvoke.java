/*
 * Common base of the checking (statement) pulls. Pulled checking rows are grouped by their check
 * number (getChecknum); every row of a group gets the check number and, through
 * collectionByCompany, what the group's first row decides (by default nothing) before they are
 * saved.
 */
package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.function.PullInvoke;

public class CheckingCommonInvoke extends PullInvoke {

    /** The check number of a checking row: its checkingbillnum, else the params' one. */
    public String getChecknum(DynamicObject dynamicObject) {
        String checknum = dynamicObject.containsProperty("checkingbillnum") ? dynamicObject.getString("checkingbillnum") : null;
        if ((checknum == null || checknum.isEmpty()) && params.get("checkingbillnum") != null) {
            checknum = params.get("checkingbillnum").toString();
        }
        return checknum;
    }

    /** Lets a supplier take over values (e.g. the settlement company) from the group's first row. */
    public void collectionByCompany(DynamicObject check, DynamicObject fchecking) {
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        if (!(infos instanceof List)) {
            return new ArrayList<>();
        }
        Map<String, DynamicObject> first = new HashMap<>();
        List<DynamicObject> checks = new ArrayList<>();
        for (Object info : (List<?>) infos) {
            DynamicObject check = (DynamicObject) info;
            String checknum = getChecknum(check);
            if (checknum != null) {
                check.set("checkingbillnum", checknum);
            }
            collectionByCompany(check, first.computeIfAbsent(String.valueOf(checknum), k -> check));
            checks.add(check);
        }
        return super.saveInfos(checks);
    }
}
