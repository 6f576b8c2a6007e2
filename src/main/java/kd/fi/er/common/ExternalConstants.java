/*
 * Addresses of the outside travel suppliers' interfaces, by the key the invokers look up.
 */
package kd.fi.er.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Addresses of the outside travel suppliers' interfaces, by the key the invokers look up.
 * DIDIURLMAP holds full URLs: the base comes from the system property "er.didi.url" (so runs and
 * tests can point it at a local server) and defaults to a loopback address.
 * TRAVELNOONEURLMAP holds paths only; the caller prefixes the base address configured on the
 * supplier's server record.
 */
public class ExternalConstants {

    public static final String DIDI_URL_PROPERTY = "er.didi.url";

    public static final Map<String, String> DIDIURLMAP;

    public static final Map<String, String> TRAVELNOONEURLMAP;

    static {
        String base = System.getProperty(DIDI_URL_PROPERTY, "http://127.0.0.1:8090");
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Map<String, String> didi = new HashMap<>(16);
        didi.put("openAuthTokenKey", base + "/river/Auth/authorize");
        didi.put("openAuthLoginKey", base + "/river/Auth/login");
        didi.put("getLoginEncryptKey", base + "/river/Login/getLoginEncryptStr");
        didi.put("grantLoginEncryptKey", base + "/river/Login/grantLoginEncryptStr");
        didi.put("approvalAddKey", base + "/river/Approval/create");
        didi.put("approvalUpdateKey", base + "/river/Approval/update");
        didi.put("approvalCancelKey", base + "/river/Approval/cancel");
        didi.put("BudgetCenterAddKey", base + "/river/BudgetCenter/add");
        didi.put("BudgetCenterEditKey", base + "/river/BudgetCenter/edit");
        didi.put("billConfirmKey", base + "/river/Bill/confirm");
        didi.put("regulationGetKey", base + "/river/Regulation/get");
        DIDIURLMAP = Collections.unmodifiableMap(didi);

        Map<String, String> travelNoOne = new HashMap<>(4);
        travelNoOne.put("tokenurlkey", "/api/auth/token");
        travelNoOne.put("batchConfirmCheckingBillUrlKey", "/api/checkingbill/batchConfirm");
        TRAVELNOONEURLMAP = Collections.unmodifiableMap(travelNoOne);
    }

    private ExternalConstants() {
    }
}
