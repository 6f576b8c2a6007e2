// Stand-in for the platform: new long ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
