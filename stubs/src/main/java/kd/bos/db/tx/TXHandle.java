// Stand-in for the platform: a transaction scope over the store. A scope that starts a transaction keeps the store as
// it was; when the transaction (or a scope that joined it) is marked for rollback, closing it puts that state back.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private final TXHandle previous = CURRENT.get();
    private final TXHandle owner;
    private Map<String, List<DynamicObject>> before;
    private boolean rollback;

    /** Joins the running transaction of this thread, or (none running, or not joining) starts one. */
    TXHandle(boolean join) {
        owner = join && previous != null ? previous.owner : this;
        if (owner == this) {
            before = MemoryStore.copy();
        }
        CURRENT.set(this);
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        CURRENT.set(previous);
        if (owner == this && rollback) {
            MemoryStore.restore(before);
        }
    }
}
