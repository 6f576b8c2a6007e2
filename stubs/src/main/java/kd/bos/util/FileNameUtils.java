// Stand-in for the platform: storage paths of attachment files, "/<tenant>/<account>/<parts...>/<file name>".
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(Object tenantId, Object accountId, String uid, String fileName) {
        return join(tenantId, accountId, uid, fileName);
    }

    public static String getAttachmentFileName(Object tenantId, Object accountId, String appId, String entityId,
            Object billId, String fileName) {
        return join(tenantId, accountId, appId, entityId, billId, fileName);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append('/').append(part);
        }
        return sb.toString();
    }
}
