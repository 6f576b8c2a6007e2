/*
 * Holds the supplier-neutral contract and shared result handling for confirming monthly checking
 * bills and for requesting their invoices. Implementations build request bodies and usually send
 * them through fieldMappingServerSendRequestAndCommonResultDeal, which invokes a field-mapping
 * scheme on the er_checkingbill entity. The raw results, keyed by bill number, go to
 * dealFieldMappingResult or dealInvoiceRequestFieldMappingResult. These unwrap the success/data
 * envelope and pass the first data record to specialResultDeal, the hook each supplier overrides.
 * Every outcome lands in the caller's resultMap as bill number mapped to "success" or an error
 * message. initSyncLogParam builds the sync-log entry, and saveInvoiceRequestResult stores
 * invoice-request data on the bills in one transaction.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public interface CheckingBillConfirmProcessor {

    /**
     * Fields in an interface are implicitly static and final, so every implementation writes to
     * this one logger named after the interface.
     */
    Log logger = LogFactory.getLog(CheckingBillConfirmProcessor.class);

    /**
     * Names the field of the response record that holds the status code; a supplier whose
     * responses use another field overrides this.
     */
    default String getErrorCodeKey() {
        return "code";
    }

    void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap);

    void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams);

    /**
     * server is the supplier number. Its display name comes from er_biz_info through the cache and
     * stays empty when no record matches. The request trace id links the log entry to the current
     * call.
     */
    default TripSyncLogParam initSyncLogParam(String server) {
        String functionname = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15", "fi-er-opplugin", new Object[0]);
        QFilter filter = new QFilter("number", "=", server);
        DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "name", new QFilter[]{filter});
        String servername = "";
        if (null != cacheObject) {
            servername = cacheObject.getString("name");
        }

        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname);
        tripSyncLogParam.setServernumber(server);
        tripSyncLogParam.setFunctionnumber("er_checkingbill_confirm");
        tripSyncLogParam.setSynctime(new Date());
        return tripSyncLogParam;
    }

    default Object fieldMappingServerSendRequestAndCommonResultDeal(String server, String fieldMappingNumber, Map<String, Object> paramsMap) {
        // dealFieldMappingResult expects the returned value to be a List whose first element is a
        // Map carrying "success", "data" and possibly "msg".
        return TripCommonUtil.invoke(server, "er_checkingbill", null, fieldMappingNumber, paramsMap);
    }

    default void dealFieldMappingResult(Map<String, Object> fieldResultMap, Map<String, String> resultMap) {
        for (Map.Entry<String, Object> entry : fieldResultMap.entrySet()) {
            String billNum = entry.getKey();
            Object list = entry.getValue();
            // Any result that is not a List, including null, gets the generic failure text for
            // that bill.
            if (!(list instanceof List)) {
                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                logger.info("商旅集成,月结账单确认,字段映射方案返回数据异常");
            } else {
                List<Map<String, Object>> ls = (List)list;
                Map<String, Object> result = (Map)ls.get(0);
                // The envelope counts as successful only when "success" is Boolean true; an absent
                // key defaults to false.
                if (null != result && (Boolean)result.getOrDefault("success", Boolean.FALSE)) {
                    Object success = result.get("success");
                    Object data = result.get("data");
                    if (success instanceof Boolean && null != data) {
                        // data is serialized and parsed back as a JSON array, so a list of maps
                        // becomes JSONObjects; only its first record is examined.
                        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                        if (jsona != null && !jsona.isEmpty()) {
                            JSONObject json = jsona.getJSONObject(0);
                            String code = json.getString(this.getErrorCodeKey());
                            // A record without a status code cannot be judged, so the bill gets
                            // the generic failure text.
                            if (StringUtils.isEmpty(code)) {
                                logger.error("账单确认失败,code为空");
                                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                                continue;
                            }

                            // A non-empty code goes to the supplier hook, which decides whether
                            // the bill is "success" or gets a message.
                            this.specialResultDeal(billNum, json, resultMap);
                        } else {
                            logger.error("账单确认失败,返回报文为空");
                            resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                        }
                    } else {
                        logger.error("字段映射返回data为null");
                        resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                    }
                } else {
                    // For a failed envelope, a non-empty "msg" from the mapping becomes the bill's
                    // error text; otherwise the generic failure text is used.
                    if (result != null) {
                        resultMap.put(billNum, result.containsKey("msg") && !StringUtils.isEmpty(result.get("msg").toString()) ? result.get("msg").toString() : ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                    } else {
                        resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
                    }

                    logger.error("字段映射返回数据异常{}", result == null ? "" : result.toString());
                }
            }
        }
    }

    /**
     * By default, any record that reached this point with a non-empty code counts as confirmed;
     * suppliers that return error codes override this.
     */
    default void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        resultMap.put(billNum, "success");
    }

    /**
     * Follows the same envelope handling as dealFieldMappingResult, but for invoice requests and
     * with the invoice-request failure text.
     */
    default void dealInvoiceRequestFieldMappingResult(Map<String, Object> fieldResultMap, Map<String, String> resultMap) {
        for (Map.Entry<String, Object> entry : fieldResultMap.entrySet()) {
            String billNum = entry.getKey();
            // keys have the form "<billnum>#<suffix>"
            String trueBillNum = "";
            // For example, "B1#7" yields B1. A key with no "#" or with more than one leaves
            // trueBillNum empty, so failures for it are stored under "".
            String[] split = billNum.split("#");
            if (split.length == 2) {
                trueBillNum = split[0];
            }

            Object list = entry.getValue();
            if (!(list instanceof List)) {
                resultMap.put(trueBillNum, ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                logger.info("商旅集成,月结账单确认,字段映射方案返回数据异常");
            } else {
                List<Map<String, Object>> ls = (List)list;
                Map<String, Object> result = (Map)ls.get(0);
                if (null != result && (Boolean)result.getOrDefault("success", Boolean.FALSE)) {
                    Object success = result.get("success");
                    Object data = result.get("data");
                    if (success instanceof Boolean && null != data) {
                        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                        if (jsona != null && !jsona.isEmpty()) {
                            JSONObject json = jsona.getJSONObject(0);
                            String code = json.getString(this.getErrorCodeKey());
                            if (StringUtils.isEmpty(code)) {
                                logger.error("账单申请开票失败,code为空");
                                resultMap.put(trueBillNum, ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                                continue;
                            }

                            // The "function" marker lets an overriding specialResultDeal tell
                            // invoice-request responses apart from confirmations; that hook
                            // receives the full key including the suffix.
                            json.put("function", "invoice_request");
                            this.specialResultDeal(billNum, json, resultMap);
                        } else {
                            logger.error("账单申请开票失败,返回报文为空");
                            resultMap.put(trueBillNum, ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                        }
                    } else {
                        logger.error("字段映射返回data为null");
                        resultMap.put(trueBillNum, ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                    }
                } else {
                    if (result != null) {
                        resultMap.put(trueBillNum, result.containsKey("msg") && !StringUtils.isEmpty(result.get("msg").toString()) ? result.get("msg").toString() : ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                    } else {
                        resultMap.put(trueBillNum, ResManager.loadKDString("账单申请开票失败。", "CheckingBillConfirmOp_04", "fi-er-formplugin", new Object[0]));
                    }

                    logger.error("字段映射返回数据异常{}", result == null ? "" : result.toString());
                }
            }
        }
    }

    /**
     * billNumRelateDataMap maps a bill number to a pair of the invoice-request number (item1) and
     * the external invoice id (item2).
     */
    default void saveInvoiceRequestResult(Map<String, Tuple<String, String>> billNumRelateDataMap) {
        // An empty map skips both the query and the save.
        if (!billNumRelateDataMap.isEmpty()) {
            // Only the four fields written below are loaded; requested bill numbers with no
            // matching record are simply absent from data.
            DynamicObject[] data = BusinessDataServiceHelper.load("er_checkingbill", "invoicerequestno,outinvoiceid,billnum,isinvoicerequest", new QFilter[]{new QFilter("billnum", "in", billNumRelateDataMap.keySet())});

            for (DynamicObject datum : data) {
                String billNum = datum.getString("billnum");
                if (billNumRelateDataMap.containsKey(billNum)) {
                    Tuple<String, String> tuple = (Tuple)billNumRelateDataMap.get(billNum);
                    datum.set("invoicerequestno", tuple.item1);
                    datum.set("outinvoiceid", tuple.item2);
                    datum.set("isinvoicerequest", true);
                }
            }

            try {
                // TX.required joins the current transaction or starts one, so these saves commit
                // or roll back with it.
                TXHandle txHandle = TX.required();
                Throwable primaryError = null;

                try {
                    try {
                        SaveServiceHelper.save(data);
                    } catch (Exception saveError) {
                        // If the save fails, the transaction is marked for rollback before the
                        // error is rethrown as a KDException with the TXException code.
                        txHandle.markRollback();
                        throw new KDException(new ErrorCode("TXException", saveError.getMessage()), new Object[0]);
                    }
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (txHandle != null) {
                        if (primaryError != null) {
                            try {
                                txHandle.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            txHandle.close();
                        }
                    }

                }
            } catch (Exception e) {
                // Every exception from this block, including the KDException thrown above, is
                // wrapped again as a KDException carrying the TXException code.
                throw new KDException(new ErrorCode("TXException", e.getMessage()), new Object[0]);
            }
        }
    }
}
