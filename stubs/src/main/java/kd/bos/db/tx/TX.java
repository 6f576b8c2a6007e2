// Stand-in for the platform: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(false);
    }
}
