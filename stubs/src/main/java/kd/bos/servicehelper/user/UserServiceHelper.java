// Stand-in for the platform: users, read from the store entity bos_user (its "entryentity" rows are the user's
// departments: dpt, position, isincharge, ...).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

public class UserServiceHelper {
    /** The user's values by property name; empty when the user is unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        return user == null ? new LinkedHashMap<>() : new LinkedHashMap<>(user.getDataStorage());
    }

    /** One map per user: "id" and, when the user has department rows, "entryentity" (a map per row, "dpt" an org). */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long userId : userIds) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", userId);
            DynamicObject user = MemoryStore.find("bos_user", userId);
            if (user != null && user.get("entryentity") != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> map = new LinkedHashMap<>(row.getDataStorage());
                    map.put("dpt", row.getDynamicObject("dpt"));
                    rows.add(map);
                }
                info.put("entryentity", rows);
            }
            result.add(info);
        }
        return result;
    }

    /** The orgs the user is in charge of (department rows with isincharge). */
    public static List<Long> getMangedOrgsOfUser(Long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = MemoryStore.find("bos_user", userId);
        if (user != null && user.get("entryentity") != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("isincharge") && row.getLong("dpt") != 0L) {
                    orgs.add(row.getLong("dpt"));
                }
            }
        }
        return orgs;
    }
}
