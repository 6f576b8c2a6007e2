// Stand-in for the platform: creates trace spans (nothing is reported).
package kd.bos.dataentity.trace;

public final class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(hint != null && hint.isRealtime());
    }
}
