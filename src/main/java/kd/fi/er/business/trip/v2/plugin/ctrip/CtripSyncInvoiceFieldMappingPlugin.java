/*
 * Field mapping callbacks for Ctrip invoice sync. The node methods only pass params to the
 * matching TripSyncInvoiceUtil eval method and always return null, so anything they add comes from
 * that call rather than from the return value. getBillNo reads the bill number from the params map
 * that TripSyncInvoiceUtil extracts.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

/**
 * 携程发票同步字段映射插件
 */
public class CtripSyncInvoiceFieldMappingPlugin {
    private static Log logger = LogFactory.getLog(CtripSyncInvoiceFieldMappingPlugin.class);

    public DynamicObject getItineraryNode(Map<String, Object> params, TripSyncLogParam logParam) {
        TripSyncInvoiceUtil.evalItineraryNode(params);
        return null;
    }

    public DynamicObject getInvoiceNode(Map<String, Object> params, TripSyncLogParam logParam) {
        TripSyncInvoiceUtil.evalInvoiceNode(params);
        return null;
    }

    public DynamicObject getElectronicItineraryNode(Map<String, Object> params, TripSyncLogParam logParam) {
        TripSyncInvoiceUtil.evalElectronicItineraryNode(params);
        return null;
    }

    /**
     * 获取单据编号
     * @param params
     * @param logParam
     * @return
     */
    public String getBillNo(Map<String, Object> params, TripSyncLogParam logParam) {
        Map<String, Object> paramsMap = TripSyncInvoiceUtil.getParamsMap(params);
        // A missing params map, or a billnum that is not a String, yields an empty string rather
        // than null, so callers always get text.
        if (paramsMap == null) {
            return "";
        }
        Object billNumObject = paramsMap.get("billnum");
        if (billNumObject instanceof String) {
            return billNumObject.toString();
        } else {
            return "";
        }
    }

    /**
     * 获取电子火车票凭证节点
     * @param params
     * @param logParam
     * @return
     */
    public DynamicObject getElectronicTrainVoucherNode(Map<String, Object> params, TripSyncLogParam logParam) {
        TripSyncInvoiceUtil.evalElectronicTrainVoucherNode(params);
        return null;
    }
}
