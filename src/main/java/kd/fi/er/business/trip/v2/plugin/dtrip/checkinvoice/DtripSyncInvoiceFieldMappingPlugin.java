/*
 * Supplies field-mapping hooks for invoice sync. The bill number is taken from another mapping
 * plugin's result and trimmed, and the settlement type is derived from the operation type stored
 * in the nested "params" map. The three node hooks pass the whole params map to
 * TripSyncInvoiceUtil and return null, so their only effect is what those calls do to the map.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip.checkinvoice;

import java.util.Map;
import java.util.Objects;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.plugin.ctrip.CtripSyncInvoiceFieldMappingPlugin;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceUtil;

public class DtripSyncInvoiceFieldMappingPlugin {

    /**
     * 获取单据编号
     *
     * @param params
     * @param tripSyncLogParam
     * @return 单据编号
     */
    public String getBillId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // A fresh plugin instance is built on every call, and the bill number comes from its
        // getBillNo with the same arguments.
        CtripSyncInvoiceFieldMappingPlugin plugin = new CtripSyncInvoiceFieldMappingPlugin();
        String billNo = plugin.getBillNo(params, tripSyncLogParam);
        // Only the part before the first hyphen is kept, so "A100-2" becomes "A100"; a value
        // without a hyphen is returned unchanged.
        if (billNo.contains("-")) {
            billNo = billNo.substring(0, billNo.indexOf("-"));
        }
        return billNo;
    }

    /**
     * 获取消费类型
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getSettleType(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // The operation type sits one level down, in the map stored under "params"; if that entry
        // is absent, is not a Map, or has no "operationtype", the method returns null.
        Object paramsObject = params.get("params");
        if (paramsObject instanceof Map) {
            Map<String, Object> paramsMap = (Map<String, Object>) paramsObject;
            Object o = paramsMap.get("operationtype");
            if (Objects.nonNull(o)) {
                // The value is parsed from its string form, so a non-numeric value throws
                // NumberFormatException to the caller.
                int operationType = Integer.parseInt(o.toString());
                BusinessTypeMapper mapper = new BusinessTypeMapper();
                // Converts the supplier-side code into the mapper's system-A code and parses that
                // back to an int, so the Object returned is a boxed Integer.
                return Integer.parseInt(mapper.toSystemA(BusinessTypeMapper.fromSystemB(operationType, Supplier.DIDI.name())));
            }
        }
        return null;
    }

    /**
     * 滴滴飞机票信息节点处理
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public String getItineraryNode(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // The util call works on the params map itself; the null return carries no value.
        TripSyncInvoiceUtil.evalElectronicItineraryNode(params);
        return null;
    }

    /**
     * 滴滴火车票节点处理
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public String getTrainInfoNode(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        TripSyncInvoiceUtil.evalElectronicTrainVoucherNode(params);
        return null;
    }

    /**
     * 滴滴通用发票节点处理
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public String getCommonInvoiceNode(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        TripSyncInvoiceUtil.evalInvoiceNode(params);
        return null;
    }

}
