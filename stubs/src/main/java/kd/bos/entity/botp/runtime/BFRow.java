// Stand-in for the platform: a bill linked by a push.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
