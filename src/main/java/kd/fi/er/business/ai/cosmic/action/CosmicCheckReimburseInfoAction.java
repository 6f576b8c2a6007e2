/*
 * Checks whether the reimbursement data extracted by the AI prompt is complete, and packs it
 * together with the invoice JSON as aiBillInput for the bill generation step. The prompt output is
 * cleaned and parsed, and any errorMsg in it is recorded. Request type "2" ends at once with a
 * failure result. Otherwise the expense entries are matched against expense items for the current
 * user's department, and a checkSuccess code is set: "2" for expense items with no invoice, "0"
 * when errorMsg is present, "1" for success. On success, quotaRemark values from the simplified
 * invoice JSON are merged into the full invoice selection.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销-时空宝-检查日常报销信息是否完整action
 *
 */
public class CosmicCheckReimburseInfoAction extends AbsCosmicDailyReimburseAction {
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(4);
        // 获取入参用于检查发票与业务单据是否一致 {"invoiceJson":"","billInfo":""}
        String inputPromptoutput = params.get("promptoutput");
        String sessionId = params.get("sessionId");
        // The cleaned text must parse to a JSON object, because billParam is used below without a
        // null check.
        inputPromptoutput = ErAIUtils.cleanPromptOutput(inputPromptoutput);
        JSONObject billParam = JSONObject.parseObject(inputPromptoutput);
        String inputInvoiceJson = params.get("invoiceJson");
        boolean containErrorMsg = false;
        // Only the presence of the key counts, so even an empty errorMsg value later gives
        // checkSuccess "0".
        if (billParam.containsKey("errorMsg")) {
            containErrorMsg = true;
            returnParams.put("errorMsg", billParam.getString("errorMsg"));
        }
        // type为2时直接返回校验失败
        if ("2".equals(params.get("type"))) {
            returnParams.put("checkSuccess", "0");
            // Sets errorMsg to "" when the prompt gave none, so callers always receive the key;
            // expenseResult is only the bare prefix and aiBillInput is null.
            returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
            returnParams.put("expenseResult", "expenseResult:");
            returnParams.put("aiBillInput", null);
            return returnParams;
        }
        JSONArray jsonArray = billParam.getJSONArray("expenseentryentity");
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(RequestContext.get().getCurrUserId(), null, false);
        // The "org" entry of the user map is the department whose pk limits the expense-item
        // lookup for er_dailyreimbursebill.
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // 调用取费用项过滤
        JSONObject expenseResult = getExpenseItem("er_dailyreimbursebill", ErCommonUtils.getPk(dept), jsonArray);
        // The error message is copied into expenseResult so the serialized string passed on
        // carries it too.
        expenseResult.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
        returnParams.put("expenseResult", "expenseResult:" + expenseResult.toJSONString());
        // This branch is tested before the error branch, so a bill with existInvoice "0" and a
        // non-empty matchResult gets "2" even when errorMsg is present.
        if ("0".equals(billParam.getString("existInvoice")) && expenseResult.getJSONObject("matchResult") != null && expenseResult.getJSONObject("matchResult").size() > 0) {
            returnParams.put("checkSuccess", "2");
        } else if (containErrorMsg) {
            returnParams.put("checkSuccess", "0");
        } else {
            returnParams.put("checkSuccess", "1");
            String invoiceJsonSim = params.get("invoiceJsonSim");
            invoiceJsonSim = ErAIUtils.cleanPromptOutput(invoiceJsonSim);
            // The merge runs only when both the full and the simplified invoice JSON are
            // non-empty; otherwise inputInvoiceJson is only unwrapped.
            if(StringUtils.isNotEmpty(inputInvoiceJson) && StringUtils.isNotEmpty(invoiceJsonSim)){
                JSONObject invoiceSim = JSONObject.parseObject(invoiceJsonSim);
                // The simplified JSON may arrive either wrapped under an "invoiceJson" key or
                // bare, so both forms are accepted.
                if(invoiceSim.containsKey("invoiceJson")){
                    invoiceSim = invoiceSim.getJSONObject("invoiceJson");
                }
                JSONObject invoiceJson = JSONObject.parseObject(inputInvoiceJson).getJSONObject("invoiceJson");
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson.toJSONString(), SelectedInvoiceInfoBO.class);
                for (Object e : invoiceSim.getJSONArray("invoiceVOs")) {
                    JSONObject invo = (JSONObject) e;
                    // Simplified entries without a quotaRemark are skipped, so existing remarks on
                    // the full invoices are kept.
                    if(StringUtils.isEmpty(invo.getString("quotaRemark"))){
                        continue;
                    }
                    String serialNo = invo.getString("serialNo");
                    if(StringUtils.isNotEmpty(serialNo)){
                        // Only the first full invoice with the same serialNo receives the remark;
                        // a serialNo with no match is ignored.
                        java.util.Optional<InvoiceVO> optional = selectedInvoiceInfoBO.getInvoiceVOs().stream().filter(m -> serialNo.equals(m.getSerialNo())).findFirst();
                        if(optional.isPresent()){
                            optional.get().setQuotaRemark(invo.getString("quotaRemark"));
                        }
                    }
                }
                // After the merge the invoice JSON holds the serialized BO itself, no longer
                // wrapped under an "invoiceJson" key.
                inputInvoiceJson = JSONObject.toJSONString(selectedInvoiceInfoBO);
            } else if (StringUtils.isNotEmpty(inputInvoiceJson)) {
                // Without a merge the BO is unwrapped too, so the bill step gets the same format.
                JSONObject invoiceWrapper = JSONObject.parseObject(inputInvoiceJson);
                if (invoiceWrapper.containsKey("invoiceJson")) {
                    inputInvoiceJson = invoiceWrapper.getString("invoiceJson");
                }
            }
        }
        JSONObject aiBillInput = new JSONObject();
        // invoiceJson is stored as a string value, while billInfo is stored as a nested object.
        aiBillInput.put("invoiceJson",inputInvoiceJson);
        aiBillInput.put("billInfo",billParam);
        returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
        returnParams.put("aiBillInput", aiBillInput.toJSONString());
        return returnParams;
    }
}
