/*
 * Stores travel-integration sync logs (er_tripsynclog) and tells bill creators about failed pushes.
 */
package kd.fi.er.business.trip.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Stores travel-integration sync logs (er_tripsynclog) and tells bill creators about failed pushes.
 */
public class TripSyncLogUtils {

    /**
     * Used only to record a failed message send; failed saves are not caught here.
     */
    private static final Log logger = LogFactory.getLog(TripSyncLogUtils.class);

    private static final String LOG_ENTITY = "er_tripsynclog";

    private TripSyncLogUtils() {
    }

    /** Saves one log row per entry. */
    public static void saveErrorLog(List<TripSyncLogParam> logs) {
        // A null or empty list returns before any save call.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (TripSyncLogParam log : logs) {
            // Null entries are skipped, so fewer rows than entries may be saved; an all-null list
            // still reaches the save with an empty array.
            if (log == null) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            row.set("traceid", log.getTraceid());
            row.set("server", log.getServer());
            row.set("servernumber", log.getServernumber());
            row.set("function", log.getFunction());
            row.set("functionnumber", log.getFunctionnumber());
            row.set("functiontype", log.getFunctiontype());
            row.set("status", log.getStatus());
            // A missing sync time is stamped with the current time at save, not the time of the
            // sync itself.
            row.set("synctime", log.getSynctime() == null ? new Date() : log.getSynctime());
            row.set("message", log.getMessage());
            row.set("requesturl", log.getRequesturl());
            // Strings are stored as they are; any other payload, such as a map, is serialized to
            // JSON text by fastjson.
            row.set("requestdata", text(log.getRequestdata()));
            row.set("responsedata", text(log.getResponsedata()));
            row.set("billno", log.getBillno());
            row.set("billid", log.getBillid());
            rows.add(row);
        }
        // All rows go to one save call, so they are written together rather than one by one.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Sends the creator of each bill whose request-bill or daily-vehicle-bill push failed a message
     * with the bill number and the reason; the push has saved the logs already.
     */
    public static void sendReqSyncMsgNew(List<TripSyncLogParam> logs, Map<String, Object> params) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // The bill entity is decided once from params and applies to every log in the list.
        String entity = billEntity(params);
        for (TripSyncLogParam log : logs) {
            // Only failed entries that carry a bill id lead to a message; other statuses are
            // ignored here.
            if (log == null || !TripSyncLogParam.FAIL_STATE.equals(log.getStatus()) || log.getBillid() == null) {
                continue;
            }
            Long billId = ErCommonUtils.getPk(log.getBillid());
            // Only id, bill number and creator are loaded; a bill id that does not convert to a
            // key leaves the bill null and skips the entry.
            DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, entity, "id,billno,creator");
            Long creatorId = bill == null ? null : ErCommonUtils.getPk(bill.get("creator"));
            // A zero creator id counts as missing, so no message is sent for it.
            if (creatorId == null || creatorId == 0L) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setType("message");
            message.setTag(ResManager.loadKDString("商旅集成", "TripSyncLogUtils_0", "fi-er-business"));
            message.setTitle(ResManager.loadKDString("单据同步商旅失败", "TripSyncLogUtils_1", "fi-er-business"));
            // Positions 1 to 3 take the bill number, the supplier and the failure message, in that
            // order.
            message.setContent(String.format(ResManager.loadKDString("单据%1$s同步%2$s失败：%3$s", "TripSyncLogUtils_2", "fi-er-business"),
                    bill.getString("billno"), log.getServer(), log.getMessage()));
            message.setUserIds(new ArrayList<>(Collections.singletonList(creatorId)));
            message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
            message.setPubaccNumber("systempubacc");
            // A failed send is logged as a warning and the loop continues, so one bad message does
            // not stop the others.
            try {
                MessageCenterServiceHelper.sendMessage(message);
            } catch (Exception e) {
                logger.warn("商旅集成,同步失败消息发送失败:" + e.getMessage());
            }
        }
    }

    /**
     * Returns er_dailyvehiclebill only when params holds a "fieldmap" DynamicObject whose function
     * number is er_dailyvehiclebill; null params, a missing or non-DynamicObject fieldmap, or any
     * other function number all give er_tripreqbill.
     */
    private static String billEntity(Map<String, Object> params) {
        Object fieldmap = params == null ? null : params.get("fieldmap");
        if (fieldmap instanceof DynamicObject) {
            DynamicObject function = ((DynamicObject) fieldmap).getDynamicObject("function");
            if (function != null && "er_dailyvehiclebill".equals(function.getString("number"))) {
                return "er_dailyvehiclebill";
            }
        }
        return "er_tripreqbill";
    }

    /**
     * Null stays null, so an absent payload is stored as empty rather than as the text "null".
     */
    private static String text(Object data) {
        if (data == null) {
            return null;
        }
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }
}
