// Stand-in for the platform: new long ids (the same sequence as DB.genLongId).
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genLongId("");
    }
}
