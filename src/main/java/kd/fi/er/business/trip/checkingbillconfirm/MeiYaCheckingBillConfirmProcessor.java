/*
 * Confirms checking bills with the MeiYa supplier.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 美亚处理器: confirms each bill through the supplier's confirm field mapping ("M_ConfirmBill"); the
 * results, keyed by bill number, go through the shared envelope handling.
 */
public class MeiYaCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    /**
     * The supplier name and field-mapping function that every request of this processor is sent
     * with; the public constructor fixes the MeiYa pair, and subclasses pass their own pair
     * through the protected constructor.
     */
    private final String supplier;
    private final String function;

    public MeiYaCheckingBillConfirmProcessor() {
        this(Supplier.MEIYA.name(), "M_ConfirmBill");
    }

    protected MeiYaCheckingBillConfirmProcessor(String supplier, String function) {
        this.supplier = supplier;
        this.function = function;
    }

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        // The first bill's "billnum" takes precedence over the "billNum" parameter when it is not
        // empty. For example, with bills [{billnum "X"}] and billNum "Y", "X" is sent.
        String billNum = (String) needParamMap.get("billNum");
        List<DynamicObject> bills = (List<DynamicObject>) needParamMap.get("bills");
        if (bills != null && !bills.isEmpty() && StringUtils.isNotEmpty(bills.get(0).getString("billnum"))) {
            billNum = bills.get(0).getString("billnum");
        }
        // Without a number, no entry is added. If the array then stays empty, process skips the
        // supplier call.
        if (StringUtils.isEmpty(billNum)) {
            return;
        }
        JSONObject dataJson = new JSONObject();
        dataJson.put("billnum", billNum);
        requestArray.add(dataJson);
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // Both a null array and an empty array stop here, before any request is sent.
        if (requestArray == null || requestArray.isEmpty()) {
            logger.info("请求体为空,无需发起请求");
            return;
        }
        Map<String, Object> fieldResultMap = new HashMap<>(16);
        // Each entry is sent as its own request, one after another. The results are keyed by bill
        // number, so a later entry with the same number replaces the earlier result.
        for (int i = 0; i < requestArray.size(); i++) {
            JSONObject dataJson = requestArray.getJSONObject(i);
            Object result = fieldMappingServerSendRequestAndCommonResultDeal(supplier, function, dataJson);
            fieldResultMap.put(dataJson.getString("billnum"), result);
        }
        // The results of all entries are handed over together, once, after every request has been
        // sent.
        dealFieldMappingResult(fieldResultMap, resultMap);
    }
}
