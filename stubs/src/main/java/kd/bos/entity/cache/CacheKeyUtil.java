// Stand-in for the platform: parts of cache keys taken from the current context.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return String.valueOf(RequestContext.get().getAccountId());
    }
}
