// Stand-in for the platform: function permissions; the stand-in holds no permission rules, so every check passes (1).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber,
            String permissionItemId) {
        return 1;
    }
}
