// Stand-in for the platform: a transaction scope; there is no real transaction, so close commits nothing and a rollback mark is a no-op.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing to undo: the stand-in keeps no transaction log
    }

    @Override
    public void close() {
    }
}
