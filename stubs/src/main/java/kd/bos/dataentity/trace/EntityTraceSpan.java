// Stand-in for the platform: a trace span; its tags are kept in memory and dropped on close.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {

    private final boolean realtime;
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(boolean realtime) {
        this.realtime = realtime;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public boolean isRealtime() {
        return realtime;
    }

    @Override
    public void close() {
        tags.clear();
    }
}
