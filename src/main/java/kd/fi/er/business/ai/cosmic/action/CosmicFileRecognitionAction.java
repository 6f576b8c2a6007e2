/*
 * Recognizes invoices in uploaded attachments for the AI reimbursement flow. Each attachment id is
 * resolved to a file name and resource path. The files are then sent to invoice recognition with
 * the entity and the current user's cost company. Passed results become InvoiceVOs; all others
 * become readable failure messages. The return map carries the combined result JSON, a
 * fileRecognition code, and a reduced invoice list with its total amount. When anything is
 * recognized, a session cache flag is set for an hour; the bill generation action clears it after
 * a successful save.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 *文件识别发票action
 */
public class CosmicFileRecognitionAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicFileRecognitionAction.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("invokeAction入参 action:{},params:{}", action, JSON.toJSONString(params));
        Map<String, String> returnParams = new HashMap<>(4);
        String entityId = params.get("entityId");
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        // The cost company is taken from the defaults that would fill a new bill for the current
        // user.
        Long costCompanyId = (Long)userMap.get("costcompany");

        String files = params.get("files");
        // With no files, an empty map is returned, with no result or fileRecognition key.
        if(StringUtils.isEmpty(files)){
            return returnParams;
        }
        // 识别文件获取发票信息
        Set<Tuple<String, String>> urls = new HashSet<>();
        JSONArray jsonArray = JSON.parseArray(files);
        for (Object obj : jsonArray) {
            JSONObject fileObj = (JSONObject) obj;
            AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(fileObj.getLong("id"));
            urls.add(new Tuple<>(attachmentDto.getFilename(), attachmentDto.getResourcePath()));
        }
        Map<Tuple<String, String>, Map<String, Object>> invoiceMap = ErAIUtils.fetchInvoiceDataByFile(urls, entityId, costCompanyId);
        // 识别失败的文件信息
        List invoiceRecognitionErrorMsg = new ArrayList<>(jsonArray.size());


        // 发票转输出参数 SelectedInvoiceInfoBO
        List<InvoiceVO> invoiceVOS = new ArrayList<>(invoiceMap.size());
        invoiceMap.forEach((key, response) -> {
            // A file counts as recognized only if its response exists, isPass is true and it holds
            // an invoice with a non-blank serial number. Any other file adds a message built from
            // its file name (item1) and the response's msg, or "" when there is no response.
            if (response != null && (Boolean) response.get("isPass") && response.get("invoiceVo") != null
                    && !StringUtils.isBlank(((InvoiceVO) response.get("invoiceVo")).getSerialNo())) {
                invoiceVOS.add((InvoiceVO) response.get("invoiceVo"));
            } else {
                String errorMessage = String.format(ResManager.loadKDString("%1$s识别失败，原因是：%2$s。", "", "fi-er-business"), key.item1, response == null ? "" : response.get("msg"));
                invoiceRecognitionErrorMsg.add(errorMessage);
            }
        });
        Object invoice = null;
        if (invoiceVOS.size() > 0) {
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
            selectedInvoiceInfoBO.setInvoiceVOs(invoiceVOS);
            invoice = selectedInvoiceInfoBO;
            String sessionId = params.get("sessionId");
            AppCache.get("er").put("er_reimburse_ai_invoices" + sessionId, "1", 3600);
            logger.info("识别发票结果如下： {}", JSON.toJSONString(selectedInvoiceInfoBO));
        } else {
            // With nothing recognized, invoiceJson holds the string "{}", not an object, so the
            // result JSON contains a quoted string there.
            invoice = JSON.toJSONString(new JSONObject());
        }
        // 封装错误信息和发票信息
        JSONObject jsonObject = new JSONObject(4);
        jsonObject.put("errorMsgs", invoiceRecognitionErrorMsg);
        jsonObject.put("invoiceJson", invoice);
        // 发票识别结果
        returnParams.put("result", JSONObject.toJSONString(jsonObject));
        String fileRecognition = "";
        // The count of recognized invoices is compared with the number of submitted files. For
        // example, 3 files with 3 invoices give "1", 3 files with 2 give "2", and 0 invoices give
        // "0".
        if (invoiceVOS.size() > 0 && invoiceVOS.size() == jsonArray.size()) {
            fileRecognition = "1";
        } else if (invoiceVOS.size() > 0 && invoiceVOS.size() < jsonArray.size()) {
            fileRecognition = "2";
        } else {
            fileRecognition = "0";
        }
        returnParams.put("fileRecognition", fileRecognition);
        // 识别成功的发票做校验补充信息
        if (invoiceVOS.size() > 0) {
            // The reduced copies keep only serialNo, invoiceType, remark, totalAmount and
            // validateMessage.
            List<InvoiceVO> resolvedInvoiceVOs = new ArrayList<>(invoiceVOS.size());
            for (InvoiceVO invoiceVO : invoiceVOS) {
                InvoiceVO invo = new InvoiceVO();
                resolvedInvoiceVOs.add(invo);
                invo.setSerialNo(invoiceVO.getSerialNo());
                invo.setInvoiceType(invoiceVO.getInvoiceType());
                invo.setRemark(invoiceVO.getRemark());
                invo.setTotalAmount(invoiceVO.getTotalAmount());
                invo.setValidateMessage(invoiceVO.getValidateMessage());
            }
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
            selectedInvoiceInfoBO.setInvoiceVOs(resolvedInvoiceVOs);
            returnParams.put("resolvedInvoice", JSONObject.toJSONString(selectedInvoiceInfoBO));
            // 发票总金额
            returnParams.put("totalAmount", resolvedInvoiceVOs.stream().map(e -> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).toString());
        }
        return returnParams;
    }
}
