/*
 * Narrows the users of a push to the ones allowed to be synced to a travel supplier. A supplier
 * that re-syncs users on authorization (er_biz_info authorizresyncuser) only gets the users that
 * hold an active grant for it (er_trip_usergrant); any other supplier gets all of them.
 */
package kd.fi.er.business.trip.v2.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.TripUserGrantUtils;

public class SyncUserUtils {

    private SyncUserUtils() {
    }

    /**
     * The users (DynamicObject[] or one DynamicObject) that may be synced to the server, or null
     * (with a log message) when none of them may.
     */
    public static Object checkGrantUser(String server, Object datas, TripSyncLogParam tripSyncLogParam) {
        if (datas == null || TripUserGrantUtils.getServers(server).isEmpty()) {
            return datas;
        }
        DynamicObject[] users = datas instanceof DynamicObject ? new DynamicObject[] {(DynamicObject) datas}
                : (DynamicObject[]) datas;
        List<String> numbers = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            numbers.add(user.getString("number"));
        }
        Set<String> granted = new HashSet<>();
        DynamicObjectCollection grants = TripUserGrantUtils.queryUserGrantInfos(numbers);
        for (DynamicObject grant : grants) {
            if (server == null || server.equals(grant.getString("grantservers"))) {
                granted.add(grant.getString("grantuserno"));
            }
        }
        List<DynamicObject> result = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            if (granted.contains(user.getString("number"))) {
                result.add(user);
            }
        }
        if (result.isEmpty()) {
            tripSyncLogParam.setMessage(String.format("no user authorized for %s", server));
            return null;
        }
        return result.toArray(new DynamicObject[0]);
    }
}
