/*
 * Connects expense bills to the invoice cloud. Each public method builds a request object,
 * serialises it with fastjson and passes it to a matching action class, whose execute returns the
 * raw response string; an "errcode" of "0000" in that response means success. Invoice lookup by
 * serial numbers comes in a single-call form and a fork/join batch form; the batch form splits the
 * numbers across QueryInvoiceTask instances and merges their results. Status updates and invoice
 * deletion log every call through AsyncLogUtil, and for asynchronous bill operations they report
 * success to the caller whatever the cloud answered. Saving a voucher always deletes it through
 * deleteVoucher first and stops if that delete fails.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceTask;
import kd.fi.er.business.invoicecloud.kingdee.action.DelAction;
import kd.fi.er.business.invoicecloud.kingdee.action.DelVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SaveVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.TokenAction;
import kd.fi.er.business.invoicecloud.kingdee.action.UpdateInvoiceStatusAction;
import kd.fi.er.business.invoicecloud.kingdee.action.ValidateAction;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRequestParam;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.log.ObfuscationUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准版发票云API实现
 */
@Deprecated
public class CommonInvoiceServiceImpl implements CommonInvoiceService {

    private static Log logger = LogFactory.getLog(CommonInvoiceServiceImpl.class);

    /**
     * Shared by every pool that batchQueryInvoiceVosBySerialNos creates, so all batch query
     * workers are built by the same factory.
     */
    public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory = new KdForkJoinWorkerThreadFactory();

    /**
     * Returns a fixed string without any remote call when ErStdConfig.isDev() is true. Otherwise
     * it parses the token response as a map and returns "access_token" only when "errcode" equals
     * "0000". A null parse, a missing code or any other code ends in a KDBizException.
     */
    private String getToken(TokenAction tokenAction) {
        if (ErStdConfig.isDev()) {
            return "whatever";
        }
        String rawResponse = tokenAction.execute();
        Map<String, Object> response = Er.jsonToObj(rawResponse, Map.class);
        if (response != null) {
            Object errcode = response.get("errcode");
            if (errcode != null && errcode.toString().equals("0000")) {
                logger.info("【调用发票云】获取token成功");
                return response.get("access_token").toString();
            }
        }
        throw new KDBizException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
    }

    @Deprecated
    @SdkDeprecated
    public List<InvoiceVO> queryInvoiceVos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
        // Same as the two-argument form with no plugin proxy, so no extension receives the raw
        // response JSON.
        return queryInvoiceVos(queryBO, null);
    }

    public List<InvoiceVO> queryInvoiceVos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        // An empty or null serial string returns an immutable empty list without calling the
        // cloud, so callers must not add to the result.
        String serialNos = queryBO.getSerialNo();
        if (serialNos == null || serialNos.isEmpty()) {
            logger.info("【发票云】查询发票详细, 传递进来的序列号为空");
            return Collections.emptyList();
        }
        Long orgId = null;
        // The cost company is parsed with Long.valueOf, so a non-blank, non-numeric value throws
        // NumberFormatException before any request is sent; a blank value leaves the org id null.
        if (StringUtils.isNotBlank(queryBO.getCostCompany())) {
            orgId = Long.valueOf(queryBO.getCostCompany());
        }
        // The whole serial string, commas included, goes to one QueryBySerialNoAction call; only
        // the batch method below splits it.
        QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
        queryAction.setTaxNo(queryBO.getTaxNo());
        queryAction.setCompanyName(queryBO.getCompanyName());
        queryAction.setBxdKey(queryBO.getBxdKey());
        queryAction.setInvoiceOrgId(orgId);
        String apiReturnJson = queryAction.execute();
        InvoiceDetailRetrunVO invoiceDetailReturnVO = InvoiceJsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
        String errCode = invoiceDetailReturnVO.getErrcode();
        // Only the exact code "0000" counts as success; any other code, including a null one,
        // falls through to the InvoiceCloudException at the end.
        if (StringUtils.equals(errCode, "0000")) {
            logger.info("【发票云】调用发票云查询详细信息成功");
            List<InvoiceVO> data = invoiceDetailReturnVO.getData();
            if (afterSelectInvoicePluginProxy != null) {
                logger.info("二开缓存发票云返回的发票json");
                // Extensions receive the unparsed response text, not the parsed InvoiceVO list.
                // callReplace runs the extension's cacheJsonFromInvoiceCloud before the data is
                // returned.
                afterSelectInvoicePluginProxy.callReplace(plugin -> {
                    plugin.cacheJsonFromInvoiceCloud(apiReturnJson);
                    return null;
                });
                logger.info("end 二开缓存发票云返回的发票json");
            }
            return data;
        }
        throw new InvoiceCloudException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
    }

    @Override
    public JSONArray batchQueryInvoiceJsonArrayBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
        // Returns the cloud's "data" array as fastjson objects, without mapping to InvoiceVO, for
        // callers that need the raw fields.
        String serialNos = queryBO.getSerialNo();
        //如果为空，则返回空集合
        if (StringUtils.isBlank(serialNos)) {
            logger.info("【发票云】查询发票详细(JSONArray), 传递进来的序列号为空");
            return new JSONArray();
        }
        Long orgId = null;
        if (StringUtils.isNotBlank(queryBO.getCostCompany())) {
            orgId = Long.valueOf(queryBO.getCostCompany());
        }
        QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
        queryAction.setTaxNo(queryBO.getTaxNo());
        queryAction.setCompanyName(queryBO.getCompanyName());
        queryAction.setBxdKey(queryBO.getBxdKey());
        queryAction.setInvoiceOrgId(orgId);
        String apiReturnJson = queryAction.execute();
        logger.info("【发票云】查询发票详细(JSONArray), 发票云返回原始数据");
        JSONObject jsonObject = JSON.parseObject(apiReturnJson);
        // A response that parses to null yields an empty array instead of an error. A success
        // response with no "data" key is also turned into an empty array below.
        if (jsonObject == null) {
            return new JSONArray();
        }
        String errCode = jsonObject.getString("errcode");
        if (StringUtils.equals(errCode, "0000")) {
            JSONArray data = jsonObject.getJSONArray("data");
            return data != null ? data : new JSONArray();
        }
        throw new InvoiceCloudException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
    }

    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
        // Delegates with a null plugin proxy, which is handed on to QueryInvoiceTask.
        return batchQueryInvoiceVosBySerialNos(queryBO, null);
    }

    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        String serialNoStr = queryBO.getSerialNo();
        logger.info("【发票云】queryInvoiceDetailBySerialNo: " + serialNoStr);
        if (StringUtils.isBlank(serialNoStr)) {
            return Lists.newArrayList();
        }
        // The serial string is trimmed and split on commas, so "A,B,C" becomes three entries and
        // the task covers indexes 0 to 3. Spaces around inner commas are kept inside the entries.
        String[] serialNoArr = serialNoStr.trim().split(",");
        // Each worker thread receives a copy of the caller's RequestContext, and the trace id is
        // set on it so that log lines from the parallel queries share the caller's trace.
        RequestContext copyRequestContext = RequestContext.copy(RequestContext.get());
        copyRequestContext.setTraceId(RequestContext.get().getTraceId());
        QueryInvoiceTask queryInvoiceTask = new QueryInvoiceTask(queryBO, serialNoArr, 0, serialNoArr.length, copyRequestContext, afterSelectInvoicePluginProxy);
        // A new pool is built on every call, with parallelism four times the processor count; on
        // an 8-core host that gives 32 threads. invoke blocks until the whole task tree finishes.
        ForkJoinPool forkJoinPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 4, kdForkJoinWorkerThreadFactory, null, false);
        List<BatchQueryInvoiceRespBO> batchQueryInvoiceRespBOs = forkJoinPool.invoke(queryInvoiceTask);
        //查看是否有异常，如果有异常直接抛出异常
        Optional<BatchQueryInvoiceRespBO> anyRespBOWithException = batchQueryInvoiceRespBOs.stream().filter(q -> q.getException() != null).findAny();
        if (anyRespBOWithException.isPresent()) {
            throw new InvoiceCloudException(anyRespBOWithException.get().getException().getMessage());
        }
        // Results are flattened in the order the task returned them. Every BatchQueryInvoiceRespBO
        // without an exception must carry a non-null invoice list, or this stream throws.
        List<InvoiceVO> invoiceVOs = batchQueryInvoiceRespBOs.stream().flatMap(q -> q.getInvoiceVOs().stream()).collect(Collectors.toList());
        logger.info("【发票云】合并后查询到的发票信息为: " + ObfuscationUtil.obfuscate(JSONArray.toJSONString(invoiceVOs)));
        return invoiceVOs;
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws Exception {
        // The caller's request is copied into the cloud's standard field layout: the bill id goes
        // into bxd_key, and the status enum is sent as its numeric value in text form.
        UpdateInvoiceStatusStdReqParam stdReqParam = new UpdateInvoiceStatusStdReqParam();
        stdReqParam.setBillNumber(request.getBillNumber());
        stdReqParam.setBxd_key(request.getBillId());
        stdReqParam.setInvoiceStatus(String.valueOf(request.getInvoiceStatus().getValue()));
        stdReqParam.setTicketParam(request.getTicketParam());
        stdReqParam.setInvoiceData(request.getInvoiceData());
        stdReqParam.setCoverNumber(request.getCoverNumber());
        stdReqParam.setCoverFileType(request.getCoverFileType());
        stdReqParam.setCoverBase64(request.getCoverBase64());
        stdReqParam.setCreatorId(request.getCreatorId());
        stdReqParam.setCreatorName(request.getCreatorName());
        stdReqParam.setCreatorEmail(request.getCreatorEmail());
        stdReqParam.setCreatorPhone(request.getCreatorPhone());
        stdReqParam.setReimbursingId(request.getReimbursingId());
        // The resource field is always sent as the constant "4", whatever the caller passed.
        stdReqParam.setResource("4");
        stdReqParam.setAttachmentFids(request.getAttachmentFids());
        Date reqTime = new Date();
        InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.update;
        // The serialised request is kept so that the same text is both sent and written to the
        // async log on success or failure.
        String stdReqParamStr = JSON.toJSONString(stdReqParam);
        BillOperationInfo billOperationInfo = request.getBillOperationInfo();
        UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
        // A missing BillOperationInfo counts as synchronous, so failures are thrown to the caller
        // instead of being hidden.
        boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
        boolean isTokenFail = false;
        try {
            UpdateInvoiceStatusAction updateAction = new UpdateInvoiceStatusAction(request.getOrgId(), stdReqParamStr);
            String respStr = updateAction.execute();
            UpdateInvoiceStatusStdResqParam stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
            String errcode = stdResp.getErrcode();
            result.setErrcode(errcode);
            // success is read before the errcode may be overwritten, so the async log records the
            // cloud's real result even when the caller is told "0000".
            boolean success = result.isSuccess();
            // For asynchronous operations a failed update is reported as "0000", so the bill
            // operation goes on; the failure remains visible only in the async log.
            if (isAsync && !success) {
                result.setErrcode("0000");
            }
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
            return result;
        } catch (Exception e) {
            // The exception text is logged as a failed call. Asynchronous callers then get a
            // "0000" result, and synchronous callers get the original exception rethrown.
            String errMsg;
            if (isTokenFail) {
                errMsg = String.format(ResManager.loadKDString("获取token失败：%1$s。", "CommonInvoiceServiceImpl_12", "fi-er-business", new Object[0]), "");
            } else {
                errMsg = ThrowableHelper.toString(e);
            }
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
            if (isAsync) {
                result.setErrcode("0000");
                return result;
            } else {
                throw e;
            }
        }
    }

    @Override
    public DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam request) throws InvoiceCloudException {
        DeleteInvoiceStdReqParam stdReqParam = new DeleteInvoiceStdReqParam();
        // Only the bill id is sent, in the billNumber field of the standard delete request; the
        // cloud removes the invoices tied to that bill.
        stdReqParam.setBillNumber(request.getBillId());
        Date reqTime = new Date();
        InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.delete;
        String stdReqParamStr = JSON.toJSONString(stdReqParam);
        BillOperationInfo billOperationInfo = request.getBillOperationInfo();
        DeleteInvoiceRespParam result = new DeleteInvoiceRespParam();
        boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
        boolean isTokenFail = false;
        try {
            DelAction delAction = new DelAction(request.getOrgId(), stdReqParamStr);
            String respStr = delAction.execute();
            DeleteInvoiceStdRespParam stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
            String errCode = stdResp.getErrcode();
            result.setErrcode(errCode);
            boolean success = result.isSuccess();
            // Unlike updateInvoiceStatus, the log is written before the errcode may be rewritten.
            // The logged success flag is taken from the real code either way.
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
            if (isAsync && !success) {
                result.setErrcode("0000");
            }
            return result;
        } catch (Exception e) {
            String errMsg = null;
            if (isTokenFail) {
                errMsg = String.format(ResManager.loadKDString("获取token失败：%1$s。", "CommonInvoiceServiceImpl_12", "fi-er-business", new Object[0]), "");
            } else {
                errMsg = ThrowableHelper.toString(e);
            }
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
            // The same asynchronous rule as for updates applies: failures become "0000" with the
            // error logged, and synchronous callers receive the exception.
            if (isAsync) {
                result.setErrcode("0000");
                return result;
            } else {
                throw e;
            }
        }
    }

    @Override
    public ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam request) throws InvoiceCloudException {
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        // In dev mode validation always passes with a placeholder InvoiceVO whose serial number is
        // "abc", and no cloud call is made.
        if (ErStdConfig.isDev()) {
            result.setPass(true);
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo("abc");
            result.setInvoiceVO(invoiceVO);
            return result;
        }
        ValidateInvoiceRequestParam validateInvoiceReqParam = new ValidateInvoiceRequestParam();
        // The company id is preferred for finding the cloud config and the tax registration number
        // is used only when the id is null. The config is used without a null check, so a company
        // without one fails here with a NullPointerException.
        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null ? KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()) : KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        // Buyer name, buyer tax number and ticket parameters all come from the company's cloud
        // config rather than the request, so the check runs against the configured buyer.
        validateInvoiceReqParam.setClientId(config.getClientId());
        validateInvoiceReqParam.setCheckBuyerName(config.getFirmname());
        validateInvoiceReqParam.setCheckBuyerTaxNo(config.getTaxRegnum());
        validateInvoiceReqParam.setExpenseId(request.getBillId());
        validateInvoiceReqParam.setSerialNo(request.getSerialNo());
        validateInvoiceReqParam.setTicketParam(config.genTicketParam());
        ValidateAction validateAction = new ValidateAction(request.getInvoiceCompanyId(), JSON.toJSONString(validateInvoiceReqParam));
        String respStr = validateAction.execute();
        ValidateInvoiceRespParam validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
        String errCode = validateResult.getErrcode();
        // Pass is true only for "0000". The cloud's description is copied in every case, so a
        // failed check still carries its message.
        result.setPass(StringUtils.equals(errCode, "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            InvoiceVO invoiceVO = new InvoiceVO();
            // On a pass only the serial number returned by the cloud is kept in a fresh InvoiceVO;
            // the other invoice fields are not filled.
            invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
            result.setInvoiceVO(invoiceVO);
        }
        return result;
    }

    @Override
    public SaveVoucherResp saveVoucher(SaveVoucherRequestParam request) {
        // The caller's expense id list is rewritten in place: each id gets the entity name and an
        // underscore in front, so with entity "bill" the id "100" becomes "bill_100". The caller
        // sees this change after the call.
        List<String> expenseIdArray = request.getExpenseIdArray();
        List<String> rawExpenseIdArray = expenseIdArray != null ? new ArrayList<>(expenseIdArray) : null;
        if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
            for (int i = 0; i < expenseIdArray.size(); i++) {
                expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
            }
        }
        String requestStr = JSON.toJSONString(request);
        logger.info("【发票云】通知发票云保存凭证, 请求参数： {}", requestStr);
        Long invoiceOrgId = request.getInvoiceOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // Returns null, not an error response, when the organisation has no invoice cloud config,
        // so callers must check for null.
        if (config == null) {
            //未启用发票云
            logger.debug("【发票云】{}该费用承担公司未启用发票云", invoiceOrgId);
            return null;
        }
        //在保存凭证前先删除凭证
        logger.info("【发票云】aws: 保存凭证前先删除凭证。");
        // Deletes the voucher first so that a repeated save does not leave a duplicate in the
        // cloud. The id list is copied because deleteVoucher rewrites its list in place, and the
        // copy keeps that rewrite away from the list already serialised above.
        DeleteVoucherRequestParam delRequest = new DeleteVoucherRequestParam();
        delRequest.setVouchId(request.getVoucherInfo().getVouchId());
        delRequest.setExpenseIdArray(rawExpenseIdArray);
        delRequest.setInvoiceOrgId(request.getInvoiceOrgId());
        delRequest.setEntityName(request.getEntityName());
        DeleteVoucherResp deleteResp = deleteVoucher(delRequest);
        // A failed delete stops the save, and its code and description are returned as the save
        // result.
        if (!"0000".equals(deleteResp.getErrcode())) {
            return new SaveVoucherResp(deleteResp.getErrcode(), deleteResp.getDescription());
        }
        SaveVouchAction saveVouchAction = new SaveVouchAction(invoiceOrgId, requestStr);
        // Sends the request text serialised before the delete step, so the prefixed ids and the
        // voucher info are exactly what was logged.
        String response = saveVouchAction.execute();
        SaveVoucherResp saveVoucherResp = JSON.parseObject(response, SaveVoucherResp.class);
        return saveVoucherResp;
    }

    @Override
    public DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam request) {
        // Applies the same in-place entity-name prefix as saveVoucher, so each id is prefixed once
        // for every call made on the same list.
        List<String> expenseIdArray = request.getExpenseIdArray();
        if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
            for (int i = 0; i < expenseIdArray.size(); i++) {
                expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
            }
        }
        String requestStr = JSON.toJSONString(request);
        logger.info("【发票云】通知发票云删除凭证, 请求参数： {}", requestStr);
        Long invoiceOrgId = request.getInvoiceOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // Null is returned when cloud invoicing is not set up for the organisation. saveVoucher
        // checks the same config first, so it never reads a null result from here.
        if (config == null) {
            //未启用发票云
            logger.debug("【发票云】{}-该费用承担公司未启用发票云", invoiceOrgId);
            return null;
        }
        DelVouchAction delVouchAction = new DelVouchAction(invoiceOrgId, requestStr);
        String response = delVouchAction.execute();
        DeleteVoucherResp deleteVoucherResp = JSON.parseObject(response, DeleteVoucherResp.class);
        return deleteVoucherResp;
    }
}
