// Stand-in for the platform: attachment panels of bills kept in memory; uploads are recorded in the Journal.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.host.Journal;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();
    private static final AtomicLong UID = new AtomicLong();

    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + UID.incrementAndGet();
    }

    /** Adds the attachments to the panel of the bill; each gets an "id" and a "relativeUrl" (its url). */
    public static void upload(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> panel = PANELS.computeIfAbsent(key(formId, pkId, panelKey), k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> stored = new LinkedHashMap<>(attachment);
            stored.putIfAbsent("id", DB.genLongId("bos_attachment"));
            stored.putIfAbsent("relativeUrl", stored.get("url"));
            stored.put("entityNum", formId);
            stored.put("billPkId", String.valueOf(pkId));
            stored.put("attachKey", panelKey);
            synchronized (panel) {
                panel.add(stored);
            }
            Journal.sent("attachment", new LinkedHashMap<>(stored));
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> panel = PANELS.get(key(formId, pkId, panelKey));
        if (panel != null) {
            synchronized (panel) {
                panel.forEach(a -> result.add(new HashMap<>(a)));
            }
        }
        return result;
    }

    /** The attachments of several bills, keyed by bill id as text; bills without attachments are left out. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String panelKey,
            boolean withTempUrl) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> list = getAttachments(formId, pkId, panelKey);
            if (!list.isEmpty()) {
                result.put(String.valueOf(pkId), list);
            }
        }
        return result;
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Long attPk) {
        for (List<Map<String, Object>> panel : PANELS.values()) {
            synchronized (panel) {
                for (Map<String, Object> a : panel) {
                    if (String.valueOf(a.get("id")).equals(String.valueOf(attPk))) {
                        return new AttachmentDto((String) a.get("name"), String.valueOf(a.get("relativeUrl")));
                    }
                }
            }
        }
        return null;
    }

    private static String key(String formId, Object pkId, String panelKey) {
        return formId + "|" + pkId + "|" + panelKey;
    }
}
