/*
 * Pushes one piece of data to a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * Pushes one piece of data to a travel supplier: the inner data is read (getInnerData), turned
 * into the supplier's request (convert) and sent (batPushProcess, which answers "200" on success).
 * The run is logged in tripSyncLogParam (plus any entries added to tripSyncLogParamList), and the
 * log is saved at the end.
 */
public abstract class AbstractTripPushInvoke {

    private static final Log logger = LogFactory.getLog(AbstractTripPushInvoke.class);

    protected Map<String, Object> params = new HashMap<>();
    protected TripSyncLogParam tripSyncLogParam;
    protected List<TripSyncLogParam> tripSyncLogParamList = new ArrayList<>();

    protected abstract String supplier();

    /** The business data pushed, for the log. */
    protected abstract String function();

    protected abstract Object getInnerData();

    protected abstract Object convert(Object info);

    protected abstract String batPushProcess(Object data);

    public Map<String, Object> getParams() {
        return params;
    }

    /** Runs the push with the given inputs and returns the result code ("200" on success). */
    public String push(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
        tripSyncLogParamList = new ArrayList<>();
        RequestContext ctx = RequestContext.get();
        tripSyncLogParam = new TripSyncLogParam(ctx == null ? null : ctx.getTraceId(), supplier(), function());
        tripSyncLogParam.setServernumber(supplier());
        tripSyncLogParam.setFunctionnumber(function());
        tripSyncLogParam.setSynctime(new Date());
        String code;
        try {
            code = batPushProcess(convert(getInnerData()));
        } catch (RuntimeException e) {
            logger.error("商旅集成,推送失败:" + supplier() + "," + function(), e);
            tripSyncLogParam.setMessage(e);
            code = null;
        }
        if (!"200".equals(code)) {
            tripSyncLogParam.setStatus(TripSyncLogParam.FAIL_STATE);
        }
        List<TripSyncLogParam> logs = new ArrayList<>(tripSyncLogParamList);
        logs.add(0, tripSyncLogParam);
        TripSyncLogUtils.saveErrorLog(logs);
        return code;
    }
}
