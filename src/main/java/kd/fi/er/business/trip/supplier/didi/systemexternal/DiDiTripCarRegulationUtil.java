/*
 * Reads from DiDi the car-use regulation that applies to a user for an approval type.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads from DiDi the car-use regulation that applies to a user for an approval type.
 */
public class DiDiTripCarRegulationUtil {

    /**
     * Logs failed regulation reads, including DiDi's raw response text.
     */
    private static final Log logger = LogFactory.getLog(DiDiTripCarRegulationUtil.class);

    private DiDiTripCarRegulationUtil() {
    }

    /** The id of the user's first enabled regulation of the approval type; null when there is none. */
    public static String getUserTripCarRegulation(String phone, String approvalType) {
        // Without the DiDi supplier settings or a cached token, the method returns null before
        // building or sending any request.
        Map<String, String> supplier = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String token = DiDiServiceUtil.getCacheToken(new Date());
        if (supplier == null || StringUtils.isBlank(token)) {
            return null;
        }
        // Capacity 8 is enough for the six entries put below.
        Map<String, Object> request = new HashMap<>(8);
        request.put("client_id", supplier.get("appkey"));
        request.put("access_token", token);
        request.put("company_id", supplier.get("orationid"));
        request.put("phone", phone);
        // Seconds rather than milliseconds, e.g. 12345 ms gives "12".
        request.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        // The sign is put last, so the five entries above are already in the map when it is
        // computed, with the reservedfield1 setting as the key.
        request.put("sign", DiDiServiceUtil.genSign(request, supplier.get("reservedfield1")));
        String response = HttpRetryServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("regulationGetKey"), JSON.toJSONString(request));
        // A blank response counts as a failure. A response without errno reads as 0 through
        // getIntValue and so counts as success.
        JSONObject result = StringUtils.isBlank(response) ? null : JSON.parseObject(response);
        if (result == null || result.getIntValue("errno") != 0) {
            logger.info("商旅集成,滴滴获取用车制度失败:" + response);
            return null;
        }
        JSONArray regulations = result.getJSONArray("data");
        if (regulations == null) {
            return null;
        }
        // Rows are checked in the order DiDi sends them, and the first fitting one wins. The
        // approval type is compared as text, so a null approvalType becomes "null". A row whose
        // regulation_status is missing counts as enabled, because only "0" excludes it.
        for (int i = 0; i < regulations.size(); i++) {
            JSONObject regulation = regulations.getJSONObject(i);
            if (String.valueOf(approvalType).equals(regulation.getString("approval_type"))
                    && !"0".equals(regulation.getString("regulation_status"))) {
                return regulation.getString("regulation_id");
            }
        }
        return null;
    }

    /**
     * The vehicle's approval type is passed as its decimal text, e.g. 2 becomes "2".
     */
    public static String getUserTripCarRegulationByVehicle(String phone, int approvalType) {
        return getUserTripCarRegulation(phone, String.valueOf(approvalType));
    }
}
