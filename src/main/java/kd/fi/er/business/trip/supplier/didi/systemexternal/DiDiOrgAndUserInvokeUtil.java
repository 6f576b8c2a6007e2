/*
 * Sends organisation (budget centre) and user changes to DiDi.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends organisation (budget centre) and user changes to DiDi.
 */
public class DiDiOrgAndUserInvokeUtil {

    private static final Log logger = LogFactory.getLog(DiDiOrgAndUserInvokeUtil.class);

    private DiDiOrgAndUserInvokeUtil() {
    }

    /**
     * Posts each signed request of the list to the url. A request DiDi accepts (errno 0) gives a
     * mapping from its out_budget_id to DiDi's id (the answer's data.id, or the request's id for an
     * edit). A refused one clears the success flag and adds a failed log entry (a copy of the run's
     * log with the request and answer) to the list.
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Object> successflag, String syncKey, String datatype,
                                                                JSONArray requests, String url, String supplier,
                                                                TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList,
                                                                String signKey) {
        List<TripSyncDataMappingModel> mappings = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String response = HttpRetryServiceHelper.PostData(url, request.toJSONString());
            JSONObject result = StringUtils.isBlank(response) ? null : JSON.parseObject(response);
            if (result != null && result.getIntValue("errno") == 0) {
                JSONObject data = result.getJSONObject("data");
                String outId = data != null && data.containsKey("id") ? data.getString("id") : request.getString("id");
                TripSyncDataMappingModel mapping = new TripSyncDataMappingModel(datatype, supplier);
                mapping.setInnerdataid(request.getLong("out_budget_id"));
                if (StringUtils.isNumeric(outId)) {
                    mapping.setOutdataid(Long.valueOf(outId));
                }
                mapping.setOutDataNumber(outId);
                mappings.add(mapping);
            } else {
                successflag.set(false);
                TripSyncLogParam log = tripSyncLogParam.clone();
                log.setStatus(TripSyncLogParam.FAIL_STATE);
                log.setRequesturl(url);
                log.setRequestdata(request);
                log.setResponsedata(response);
                log.setMessage(result == null ? response : result.getString("errmsg"));
                tripSyncLogParamList.add(log);
                logger.info("商旅集成,滴滴" + syncKey + "失败:" + response);
            }
        }
        return mappings;
    }
}
