// Stand-in for the platform: function permissions, read from the store entity "perm_permission" (one record per grant:
// user, org, entity, item); a check passes (1) only when a record grants it, else it is refused (0).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber,
            String permissionItemId) {
        for (DynamicObject grant : MemoryStore.records("perm_permission")) {
            if (grant.getLong("user") == userId && grant.getLong("org") == orgId
                    && entityNumber.equals(grant.getString("entity")) && permissionItemId.equals(grant.getString("item"))) {
                return 1;
            }
        }
        return 0;
    }
}
