/*
 * Hands the link between repayment bills and cash receipt bills (cas_recbill) to the cash module
 * through an eventual-consistency global session. The submit/audit and unsubmit/unaudit paths each
 * build a list of per-bill maps, holding the bill id and one row per receipt entry. They then pass
 * this list to invoke, which does nothing when the list is empty. The private invoke starts the
 * session on the "er" route and registers the cas service "ErUpdateRecCollBillTxService" to run
 * asynchronously, keyed by the bill ids. Both paths return at once in XK mode.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EventualConsistencyUtil {

    private static Log logger = LogFactory.getLog(EventualConsistencyUtil.class);

    /**
     * 提交单据的时候将报销单和出纳单确定最终一致性
     *
     * @param dataEntities
     */
    public static void invokeCasWhenSubmitOrAudit(DynamicObject[] dataEntities) {
        // XK模式下不处理
        if (ErCommonUtils.isXkModeType()) {
            return;
        }

        // Each element is a map with the bill's "id" and an "entry" list of receipt entry rows;
        // bills that are skipped add nothing.
        List param = new ArrayList(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            // A bill with no receipt rows is skipped.
            if (!recentryCollectoin.isEmpty()) {
                // 以第一行的手工关联标识为准
                boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
                // 手工关联标识为false时，不需更新出纳单
                if (ismanualrelated) {
                    // The map is added to param before its entries are filled, so a bill whose
                    // receipt bills all fail to load is still sent, with an empty entry list.
                    Map<String, Object> map = new HashMap(4);
                    map.put("id", dataEntity.getPkValue());
                    List list = new ArrayList(recentryCollectoin.size());
                    map.put("entry", list);
                    param.add(map);
                    for (int i = 0; i < recentryCollectoin.size(); i++) {
                        Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        // Receipt bills are read through the cache, and a recbillid that loads
                        // nothing is skipped.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                        if (dynamicObject != null) {
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                            if (!entrys.isEmpty()) {
                                // Every entry of the receipt bill is linked, so one repayment bill
                                // can produce rows for several receipt entries.
                                for (int j = 0; j < entrys.size(); j++) {
                                    Map<String, Object> row = new HashMap<>(8);
                                    row.put("entryId", entrys.get(j).getPkValue());
                                    row.put("e_sourcebillid", dataEntity.getPkValue());
                                    row.put("e_corebillno", dataEntity.getString("billno"));
                                    row.put("e_corebilltype", "er_repaymentbill");
                                    // The source entry id is always -1, so the link is made at
                                    // bill level only.
                                    row.put("e_sourcebillentryid", -1);
                                    list.add(row);
                                }
                            }
                        }
                    }
                }
            }
        }
        invoke(param);
    }

    /**
     * 撤消提交、撤消审核时重置出纳单上的关联信息
     *
     * @param dataEntities
     */
    public static void invokeCasWhenUnsubmitOrUnaudit(DynamicObject[] dataEntities) {
        // XK模式下不处理
        if (ErCommonUtils.isXkModeType()) {
            return;
        }

        List param = new ArrayList(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            // Unlike the submit path, this one also tolerates a null receipt collection.
            if (recentryCollectoin != null && !recentryCollectoin.isEmpty()) {
                // 非手工关联的单据不用更新出纳单
                boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
                if (ismanualrelated) {
                    Map<String, Object> map = new HashMap(4);
                    map.put("id", dataEntity.getPkValue());
                    List list = new ArrayList(recentryCollectoin.size());
                    map.put("entry", list);
                    param.add(map);
                    for (int i = 0; i < recentryCollectoin.size(); i++) {
                        Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                        if (dynamicObject != null) {
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                            if (entrys != null && !entrys.isEmpty()) {
                                // Each entry's source id, number, type and entry id are reset to 0
                                // or an empty string, which undoes the link made on submit.
                                for (int j = 0; j < entrys.size(); j++) {
                                    Map<String, Object> row = new HashMap<>(8);
                                    row.put("entryId", entrys.get(j).getPkValue());
                                    row.put("e_sourcebillid", 0);
                                    row.put("e_corebillno", "");
                                    row.put("e_corebilltype", "");
                                    row.put("e_sourcebillentryid", 0);
                                    list.add(row);
                                }
                            }
                        }
                    }
                }
            }
        }
        invoke(param);
    }

    /**
     * 发起报销单与出纳单的最终一致性调用
     */
    public static void invoke(List param) {
        // A null or empty list starts no session, so callers can pass what they built without
        // checking.
        if (param == null || param.size() == 0) {
            return;
        }

        CommonParam commonParam = new CommonParam();
        commonParam.put("recInfoList", param);

        List<Map<String, Object>> paramList = param;
        // The bill ids are sent as strings and identify this transaction's business data in the
        // session.
        List<String> billIds = paramList.stream().map(m -> String.valueOf(m.get("id"))).collect(Collectors.toList());
        invoke(commonParam, billIds, "er_invoke_cas", "fi", "cas", "ErUpdateRecCollBillTxService");
    }


    /**
     * The session is set up in order: begin on the er route, set type and bill ids, mark it async,
     * then register the remote service with the parameters.
     */
    private static void invoke(CommonParam commonParam, List<String> billIds, String scenesCode, String cloud, String app, String service) {
        logger.info("consistency invoke， commonParam: {}, billIds: {},  cloud: {}, app: {}, service: {}", SerializationUtils.toJsonString(commonParam), billIds, cloud, app, service);
        ECGlobalSession.begin(scenesCode, DBRoute.of("er"), true);
        ECGlobalSession.setBusinessType(scenesCode);
        ECGlobalSession.setBusinessInfo(billIds);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register(cloud, app, service, commonParam, (String) null, billIds);
        logger.info("consistency invoke finish");
    }
}
