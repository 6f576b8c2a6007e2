/*
 * Groups the travellers of a trip-standard description: each standard with the names of the
 * travellers (bos_user) that share it, in the order met, and the names of the travellers without
 * a standard ("poor man").
 */
package kd.fi.er.business.tripstd.v2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TripStandDescInfo {

    private final Map<DynamicObject, Collection<String>> descInfoMap = new LinkedHashMap<>();
    private final List<String> poorMan = new ArrayList<>();

    private TripStandDescInfo() {
    }

    /** From standards by traveller id (a null standard: none applies). */
    public static TripStandDescInfo getInstance(Map<Long, DynamicObject> tripStandMap) {
        TripStandDescInfo info = new TripStandDescInfo();
        Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(tripStandMap.keySet().toArray(), "bos_user");
        Map<Object, DynamicObject> byPk = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> e : tripStandMap.entrySet()) {
            DynamicObject user = users.get(e.getKey());
            String name = user == null ? String.valueOf(e.getKey()) : user.getString("name");
            if (e.getValue() == null) {
                info.poorMan.add(name);
                continue;
            }
            Object pk = e.getValue().getPkValue() == null ? e.getValue() : e.getValue().getPkValue();
            DynamicObject standard = byPk.computeIfAbsent(pk, k -> e.getValue());
            info.descInfoMap.computeIfAbsent(standard, k -> new ArrayList<>()).add(name);
        }
        return info;
    }

    public Map<DynamicObject, Collection<String>> getDescInfoMap() {
        return descInfoMap;
    }

    public List<String> getPoorMan() {
        return poorMan;
    }
}
