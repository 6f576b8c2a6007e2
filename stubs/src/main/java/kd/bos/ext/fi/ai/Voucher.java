// Stand-in for the platform: a voucher built from a bill, known by its id.
package kd.bos.ext.fi.ai;

public class Voucher {
    private final Object id;

    public Voucher(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
