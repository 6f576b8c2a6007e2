// Stand-in for the platform: whether a trace span is reported at once.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

    private final boolean realtime;

    public EntityTraceHint(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }
}
