// Stand-in for the platform: vouchers built from bills; the accounting app is not present, so no bill has one.
package kd.bos.ext.fi.ai;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DapVoucherUtil {
    public static Set<Long> getBuildVch(Collection<Object> billIds, String billEntity) {
        return new HashSet<>();
    }
}
