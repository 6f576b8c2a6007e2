// Stand-in for the platform: what a run saved, deleted and sent, in order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Journal {

    private static final List<Object> SAVED = new ArrayList<>();
    private static final List<Object> DELETED = new ArrayList<>();
    private static final List<Object> SENT = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void saved(String entity, Object pk) {
        SAVED.add(entry("entity", entity, "id", pk));
    }

    public static synchronized void deleted(String entity, Object pk) {
        DELETED.add(entry("entity", entity, "id", pk));
    }

    public static synchronized void sent(String channel, Object what) {
        SENT.add(entry("channel", channel, "what", what));
    }

    /** A copy of the journal: keys "saved", "deleted" and "sent". */
    public static synchronized Map<String, List<Object>> snapshot() {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        map.put("saved", new ArrayList<>(SAVED));
        map.put("deleted", new ArrayList<>(DELETED));
        map.put("sent", new ArrayList<>(SENT));
        return map;
    }

    public static synchronized void clear() {
        SAVED.clear();
        DELETED.clear();
        SENT.clear();
    }

    private static Map<String, Object> entry(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
