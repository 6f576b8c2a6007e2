/*
 * Pushes source bills to trip reimbursement bills through the conversion service, then sets up and
 * describes the new bills. The action first reads the ids from the billids JSON, and doPush runs
 * pushAndSave. Next, processResult keeps only the source bills that converted fully and maps them
 * to their new target ids. Each target bill is then given a form by its billkind and set up. Bills
 * that fail setup are dropped from the map before the bill info, ids and write-off apply numbers
 * are returned.
 */
package kd.fi.er.business.ai.cosmic.action.tripreim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单下推
 */
public class CosmicPushTripReimAction implements IGPTAction {

    private final static Log logger = LogFactory.getLog(CosmicPushTripReimAction.class);

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> map) {
        Map<String, String> returnParams = new HashMap<>(16);
        String billIdsJson = map.get("billids");
        // With no billids, the map returned holds only errorMsg.
        if (StringUtils.isBlank(billIdsJson)) {
            logger.info("CosmicPushTripReimAction.billid is null");
            returnParams.put("errorMsg", "fail,reqid is null");
            return returnParams;
        }
        // A missing entityId defaults to er_tripreqbill, which targets er_tripreimbursebill; any
        // other source targets er_tripreimburse_cardgrid, the same rule doPush and processResult
        // use.
        String entityId = StringUtils.isEmpty(map.get("entityId")) ? "er_tripreqbill" : map.get("entityId");
        String targetEntity = "er_tripreqbill".equals(entityId) ? "er_tripreimbursebill" : "er_tripreimburse_cardgrid";
        JSONArray idArray = JSON.parseArray(billIdsJson);
        List<String> billIds  = new ArrayList<>(idArray.size());
        // Each array element must be an object with an "id" field; blank ids are skipped later, in
        // doPush.
        for(int i=0 ; i<idArray.size(); i++){
            JSONObject jsonObject = idArray.getJSONObject(i);
            billIds.add(jsonObject.getString("id"));
        }
        ConvertOperationResult convertOperationResult = doPush(entityId, billIds);

        Map<Long, Long> idMap = processResult(entityId, convertOperationResult, returnParams);
        // A null map means the conversion result was null or no source bill converted fully;
        // processResult has already put errorMsg.
        if (idMap == null) {
            logger.info("CosmicPushTripReimAction.idMap is null");
            return returnParams;
        }
        //记录ai关联日志
        AutoCreateTripReimUtils.insertAILog(map.get("sessionid"), idMap, targetEntity);
        //单据类型为1时，使用差补网格单据
        DynamicObjectCollection query = QueryServiceHelper.query(targetEntity, "id,billkind",new QFilter[]{new QFilter("id", "in",idMap.values())});
        HashMap<Long, String> reimBillKind = new HashMap<>();
        for(DynamicObject reimBill : query){
            String billkind = reimBill.getString("billkind");
            // The grid form is used only when billkind is "1" and the target passes the
            // trip-reimburse-bill check; every other bill keeps the target entity.
            if("1".equals(billkind) && ErEntityTypeUtils.isTripReimburseBill(targetEntity)){
                reimBillKind.put(reimBill.getLong("id"),"er_tripreimbill_grid");
            }else{
                reimBillKind.put(reimBill.getLong("id"), targetEntity);
            }
        }

        HashMap<Long, String> errorMap = new HashMap<>();
        Iterator<Map.Entry<Long, Long>> iterator = idMap.entrySet().iterator();

        //初始化报销单，保存失败的从结果中移除
        while (iterator.hasNext()){
            Map.Entry<Long, Long> entry = iterator.next();
            Long reqId = entry.getKey();
            Long reimId = entry.getValue();
            boolean saveSuccess = AutoCreateTripReimUtils.initTripReimBill(reqId, reimId, reimBillKind.get(reimId), errorMap, false, null);
            // Removing through the iterator drops bills whose setup failed, so the bill info, ids
            // and bill load below cover only saved bills.
            if(!saveSuccess) iterator.remove();
        }

        JSONArray reimBillInfos = ErGenerateBillByAiUtil.buildTripReimbrseBillInfo(entityId, targetEntity, new HashSet<>(idMap.values()));
        returnParams.put("reimBillInfos", reimBillInfos.toJSONString());
        returnParams.put("billIds", ErCommonUtils.join(idMap.values(), ","));
        //返回申请核销单号
        DynamicObject[] bills = BusinessDataServiceHelper.load(idMap.values().toArray(), EntityMetadataCache.getDataEntityType(targetEntity));
        // Only the first loaded bill's write-off entries are read; blank numbers are skipped and
        // repeats merge in the set, and with no bills the applybillnos key is never added.
        if (bills.length > 0) {
            DynamicObjectCollection writeoffapply = bills[0].getDynamicObjectCollection("writeoffapply");
            Set<String> applybillnos = new HashSet<>(4);
            for (DynamicObject entry : writeoffapply) {
                if (StringUtils.isNotEmpty(entry.getString("applybillno"))) {
                    applybillnos.add(entry.getString("applybillno"));
                }
            }
            returnParams.put("applybillnos", ErCommonUtils.join(applybillnos, ","));
        }
        return returnParams;
    }

    /**
     * 调用引擎下推
     */
    private ConvertOperationResult doPush(String entityId, List<String> billIds) {
        // 构建下推参数
        PushArgs pushArgs = PushArgsFactory.newInstances();
        pushArgs.setAppId("tra");
        pushArgs.setSourceEntityNumber(entityId);
        // The same target rule as in invokeAction, so the two must change together.
        pushArgs.setTargetEntityNumber("er_tripreqbill".equals(entityId) ? "er_tripreimbursebill" : "er_tripreimburse_cardgrid");
        List<ListSelectedRow> selectedRows = Lists.newArrayListWithCapacity(billIds.size());
        for (String billId : billIds) {
            // Blank ids are skipped, but an id that is not a number makes Long.valueOf throw.
            if(StringUtils.isBlank(billId)) continue;
            ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(billId));
            selectedRows.add(selectedRow);
        }
        pushArgs.setSelectedRows(selectedRows);
        // The per-bill conversion report is needed because processResult reads getBillReports().
        pushArgs.setBuildConvReport(true);
        Map<String, String> customParams = new HashMap<>();
        // cosmicAutoPush is handed to the conversion as a custom parameter that its rules or
        // plugins can read.
        customParams.put("cosmicAutoPush", "true");
        pushArgs.getCustomParams().putAll(customParams);
        // 调用下推服务
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 处理下推结果
     */
    private Map<Long, Long> processResult(String entityId, ConvertOperationResult convertResult, Map<String, String> returnParams) {
        if (convertResult == null) {
            returnParams.put("errorMsg", "fail, convertResult is null");
            return null;
        }
        List<SourceBillReport> billReports = convertResult.getBillReports();

        ArrayList<Long> successIds = new ArrayList<>();
        StringBuilder errorMsgBuilder = new StringBuilder();
        for (SourceBillReport billReport : billReports) {
            Long billId = Long.valueOf(billReport.getBillId().toString());
            // A source bill that converted only in part counts as failed, and its report is added
            // to the error text with no separator.
            if (billReport.isFullSuccess()) {
                successIds.add(billId);
            } else {
                logger.info("生成差旅报销单失败，下推失败：{}", billReport.toString());
                errorMsgBuilder.append(billReport);
            }
        }
        // errorMsg is set only when every source bill failed; partial failures are only logged.
        if (successIds.isEmpty()) {
            returnParams.put("errorMsg", errorMsgBuilder.toString());
            logger.info("processResult successIds isnull");
            return null;
        }
        // The target's main table id is passed along with the successful source ids to look up
        // each source-to-target id pair.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("er_tripreqbill".equals(entityId) ? "er_tripreimbursebill" : "er_tripreimburse_cardgrid");
        Long tableId = tableDefine.getTableId();
        Map<Long, Long> idMap = AutoCreateTripReimUtils.getPushSuccessBillId(entityId, successIds, tableId);
        // successIds holds source bill ids, while the map returned holds source-to-target pairs.
        returnParams.put("successIds", ErCommonUtils.join(successIds, ","));
        return idMap;
    }
}
