// Stand-in for the platform: an eventual-consistency session of the current thread; register records the service
// call that the session would run in the Journal.
package kd.bos.kdtx.sdk.session.ec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.host.Journal;
import kd.bos.kdtx.common.CommonParam;

public class ECGlobalSession {
    private static final ThreadLocal<Map<String, Object>> SESSION = ThreadLocal.withInitial(LinkedHashMap::new);

    /**
     * The route and newSession arguments are ignored in this stub; the platform uses them to set
     * up the session.
     */
    public static void begin(String scenesCode, DBRoute route, boolean newSession) {
        SESSION.get().clear();
        SESSION.get().put("scenesCode", scenesCode);
    }

    public static void setBusinessType(String businessType) {
        SESSION.get().put("businessType", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.get().put("businessInfo", businessInfo);
    }

    public static void setAsync(boolean async) {
        SESSION.get().put("async", async);
    }

    /**
     * The callbackService is not recorded here, so no callback ever runs, unlike the platform,
     * which registers it.
     */
    public static void register(String cloud, String app, String service, CommonParam param, String callbackService,
            List<String> businessKeys) {
        Map<String, Object> call = new LinkedHashMap<>(SESSION.get());
        call.put("service", cloud + "/" + app + "/" + service);
        call.put("param", param);
        call.put("businessKeys", businessKeys);
        Journal.sent("ecglobalsession", call);
    }
}
