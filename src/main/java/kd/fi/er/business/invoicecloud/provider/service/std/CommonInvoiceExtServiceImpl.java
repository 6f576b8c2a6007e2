/*
 * Connects expense bills to the invoice cloud. Each method maps an extension-level request onto
 * one cloud action, runs it and parses the JSON reply, treating errcode "0000" as success. Batch
 * queries fan out over a ForkJoinPool and carry a copied request context. When the bill operation
 * is asynchronous, status updates and invoice deletes hide failures behind "0000", but they always
 * write an async log first with the real outcome. Saving a voucher first calls deleteVoucher and
 * stops unless that returns "0000". Both voucher methods return null when the org has no invoice
 * cloud config, and the only shared state is the static logger and worker thread factory.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinPoolWrapper;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.DelAction;
import kd.fi.er.business.invoicecloud.kingdee.action.DelVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SaveVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.UpdateInvoiceStatusAction;
import kd.fi.er.business.invoicecloud.kingdee.action.ValidateAction;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.ext.QueryInvoiceExtTask;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.UpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRequestParam;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 对接发票云功能实现类
 */
public class CommonInvoiceExtServiceImpl implements CommonInvoiceExtService {

    private static Log logger = LogFactory.getLog(CommonInvoiceExtServiceImpl.class);
    /**
     * One static factory instance, handed to every pool that batchQueryInvoiceVosBySerialNos
     * obtains, so all batch queries create their worker threads through it.
     */
    public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory = new KdForkJoinWorkerThreadFactory();

    /**
     * Hands the whole serial-number index range to one QueryInvoiceExtTask and invokes it on the
     * pool, which yields a list of BatchQueryInvoiceRespBO. If any entry carries an exception the
     * whole call fails; otherwise every entry's InvoiceVO list is flattened into one list in
     * result order.
     */
    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(InvoiceServiceProxyDynamicObject dataEntity,
                                                           QueryInvoiceDetailExtParam queryParam,
                                                           PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        String serialNoStr = queryParam.getSerialNo();
        logger.info("【发票云】queryInvoiceDetailBySerialNo: " + serialNoStr);
        // Blank input returns an empty list before any context copy or pool is set up.
        if (StringUtils.isBlank(serialNoStr)) {
            return Lists.newArrayList();
        }
        // Only the ends of the string are trimmed, so "a, b" yields "a" and " b". String.split
        // drops trailing empties, so "a,b," gives a length of 2, and the task range becomes 0 to
        // 2.
        String[] serialNoArr = serialNoStr.trim().split(",");
        // The task receives a copy of the current RequestContext carrying the same trace id, so
        // work done on worker threads keeps the caller's context and trace.
        RequestContext copyRequestContext = RequestContext.copy(RequestContext.get());
        copyRequestContext.setTraceId(RequestContext.get().getTraceId());
        QueryInvoiceExtTask queryInvoiceTask = new QueryInvoiceExtTask(dataEntity, queryParam, 0, serialNoArr.length,
                copyRequestContext, afterSelectInvoicePluginProxy);
        // Parallelism is four times the available processors, for example 32 on an 8-core host,
        // and the pool is obtained on every call.
        ForkJoinPool forkJoinPool = KdForkJoinPoolWrapper.wrapper(Runtime.getRuntime().availableProcessors() * 4,
                kdForkJoinWorkerThreadFactory, null, false);
        List<BatchQueryInvoiceRespBO> batchQueryInvoiceRespBOs = forkJoinPool.invoke(queryInvoiceTask);
        // findAny fixes no choice among several failed entries. Only the message of the chosen
        // exception is kept in the new InvoiceCloudException, not its cause.
        Optional<BatchQueryInvoiceRespBO> anyRespBOWithException = batchQueryInvoiceRespBOs.stream()
                .filter(q -> q.getException() != null).findAny();
        if (anyRespBOWithException.isPresent()) {
            throw new InvoiceCloudException(anyRespBOWithException.get().getException().getMessage());
        }
        List<InvoiceVO> invoiceVOs = batchQueryInvoiceRespBOs.stream()
                .flatMap(q -> q.getInvoiceVOs().stream())
                .collect(Collectors.toList());
        logger.info("【发票云】合并后查询到的发票信息为: " + JSONArray.toJSONString(invoiceVOs));
        return invoiceVOs;
    }

    /**
     * Runs one synchronous query with a single QueryBySerialNoAction. It sends the serial numbers,
     * tax number, company name, bill id, org id and extra parameters, and returns the parsed data
     * only when errcode is "0000".
     */
    @Override
    public List<InvoiceVO> queryInvoiceVos(InvoiceServiceProxyDynamicObject dataEntity,
                                           QueryInvoiceDetailExtParam queryParam,
                                           PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        List<InvoiceVO> data;
        String serialNos = queryParam.getSerialNo();
        if (serialNos == null || serialNos.isEmpty()) {
            logger.info("【发票云】查询发票详细, 传递进来的序列号为空");
            // 没有发票序号时不查询 返回空
            return Collections.emptyList();
        }
        // A non-blank costCompany is parsed as a Long, so a non-numeric value throws
        // NumberFormatException before any remote call. A blank value leaves the org id null.
        Long orgId = null;
        if (StringUtils.isNotBlank(queryParam.getCostCompany())) {
            orgId = Long.valueOf(queryParam.getCostCompany());
        }
        QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
        queryAction.setTaxNo(queryParam.getTaxNo());
        queryAction.setCompanyName(queryParam.getCompanyName());
        queryAction.setBxdKey(queryParam.getBillId());
        queryAction.setInvoiceOrgId(orgId);
        queryAction.getExtParamMap().putAll(queryParam.getExtParamMap());
        String apiReturnJson = queryAction.execute();
        InvoiceDetailRetrunVO invoiceDetailReturnVO = InvoiceJsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
        String errCode = invoiceDetailReturnVO.getErrcode();
        // Any other code, including a null errcode, becomes a localized generic
        // InvoiceCloudException. The reply's own code and description are not carried into it.
        if (StringUtils.equals(errCode, "0000")) {
            logger.info("【发票云】调用发票云查询详细信息成功");
            data = invoiceDetailReturnVO.getData();
        } else {
            throw new InvoiceCloudException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
        }
        // Extension plugins get the raw reply JSON only after a successful query, so a failed
        // query never reaches cacheJsonFromInvoiceCloud.
        if (afterSelectInvoicePluginProxy != null) {
            logger.info("二开缓存发票云返回的发票json");
            afterSelectInvoicePluginProxy.callReplace(plugin -> {
                plugin.cacheJsonFromInvoiceCloud(apiReturnJson);
                return null;
            });
            logger.info("end 二开缓存发票云返回的发票json");
        }
        return data;
    }

    /**
     * Copies the caller's fields into the standard request and serializes it once. That one string
     * is used both for the UpdateInvoiceStatusAction and for the async log, so the log shows
     * exactly what was sent.
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqExtParam updateParam) throws InvoiceCloudException {
        UpdateInvoiceStatusStdReqParam stdReqParam = new UpdateInvoiceStatusStdReqParam();
        stdReqParam.setBillNumber(updateParam.getBillNumber());
        stdReqParam.setBxd_key(updateParam.getBillId());
        // getInvoiceStatus must not be null here; its numeric value is sent as a string.
        stdReqParam.setInvoiceStatus(String.valueOf(updateParam.getInvoiceStatus().getValue()));
        stdReqParam.setTicketParam(updateParam.getTicketParam());
        stdReqParam.setInvoiceData(updateParam.getInvoiceData());
        stdReqParam.setCoverNumber(updateParam.getCoverNumber());
        stdReqParam.setCoverFileType(updateParam.getCoverFileType());
        stdReqParam.setCoverBase64(updateParam.getCoverBase64());
        stdReqParam.setCreatorId(updateParam.getCreatorId());
        stdReqParam.setCreatorName(updateParam.getCreatorName());
        stdReqParam.setCreatorEmail(updateParam.getCreatorEmail());
        stdReqParam.setCreatorPhone(updateParam.getCreatorPhone());
        stdReqParam.setReimbursingId(updateParam.getReimbursingId());
        // Every request from this method carries the same fixed resource value.
        stdReqParam.setResource("4");
        stdReqParam.setAttachmentFids(updateParam.getAttachmentFids());

        Date reqTime = new Date();
        InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.update;
        String stdReqParamStr = JSON.toJSONString(stdReqParam);
        BillOperationInfo billOperationInfo = updateParam.getBillOperationInfo();
        UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
        // A missing BillOperationInfo counts as synchronous, so failures are then reported or
        // rethrown as they are.
        boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
        try {
            UpdateInvoiceStatusAction updateAction = new UpdateInvoiceStatusAction(updateParam.getOrgId(), stdReqParamStr);
            String respStr = updateAction.execute();
            //发票云标准返回结果
            UpdateInvoiceStatusStdResqParam stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
            String errcode = stdResp.getErrcode();
            result.setErrcode(errcode);

            // success is read before the async override, so the log records the cloud's real
            // outcome even when the caller sees "0000".
            boolean success = result.isSuccess();
            if (isAsync && !success) {
                // 异步处理失败时仍返回0000
                result.setErrcode("0000");
            }
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
            return result;
        } catch (Exception e) {
            String errMsg = ThrowableHelper.toString(e);
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
            if (isAsync) {
                result.setErrcode("0000");
                return result;
            } else {
                throw e;
            }
        }
    }

    /**
     * Asks the cloud to delete the invoices tied to a bill, sending the bill id as the standard
     * request's bill number. Logging and the async "0000" handling follow updateInvoiceStatus.
     */
    @Override
    public DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqExtParam deleteParam) throws InvoiceCloudException {
        //发票云标准请求入参
        DeleteInvoiceStdReqParam stdReqParam = new DeleteInvoiceStdReqParam();
        stdReqParam.setBillNumber(deleteParam.getBillId());

        Date reqTime = new Date();
        InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.delete;
        String stdReqParamStr = JSON.toJSONString(stdReqParam);
        BillOperationInfo billOperationInfo = deleteParam.getBillOperationInfo();
        DeleteInvoiceRespParam result = new DeleteInvoiceRespParam();
        boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
        try {
            DelAction delAction = new DelAction(deleteParam.getOrgId(), stdReqParamStr);
            String respStr = delAction.execute();
            //发票云标准返回结果
            DeleteInvoiceStdRespParam stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
            String errCode = stdResp.getErrcode();
            result.setErrcode(errCode);

            boolean success = result.isSuccess();
            // Here the log is written before the async override, which has the same effect: it
            // records the cloud's own success flag.
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
            if (isAsync && !success) {
                // 异步处理失败时仍返回0000
                result.setErrcode("0000");
            }
            return result;
        } catch (Exception e) {
            String errMsg = ThrowableHelper.toString(e);
            AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
            if (isAsync) {
                result.setErrcode("0000");
                return result;
            } else {
                throw e;
            }
        }
    }

    /**
     * Validates one invoice by serial number. The buyer name, tax number, client id and ticket
     * come from the company's invoice cloud config, not from the caller.
     */
    @Override
    public ValidateInvoiceRespParam validateInvoiceBySerialNo(ValidateInvoiceReqExtParam validateParam) throws InvoiceCloudException {
        ValidateInvoiceRespParam result = new ValidateInvoiceRespParam();
        // In dev mode no remote call is made, and every request passes with a fixed serial number
        // in the result.
        if (ErStdConfig.isDev()) {
            result.setPass(true);
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo("abc");
            result.setInvoiceVO(invoiceVO);
            return result;
        }
        ValidateInvoiceRequestParam validateInvoiceReqParam = new ValidateInvoiceRequestParam();
        // The config is used without a null check, so the invoice company must have an invoice
        // cloud configuration.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(validateParam.getInvoiceCompanyId());
        validateInvoiceReqParam.setClientId(config.getClientId());
        validateInvoiceReqParam.setCheckBuyerName(config.getFirmname());
        validateInvoiceReqParam.setCheckBuyerTaxNo(config.getTaxRegnum());
        validateInvoiceReqParam.setExpenseId(validateParam.getBillId());
        validateInvoiceReqParam.setSerialNo(validateParam.getSerialNo());
        validateInvoiceReqParam.setTicketParam(config.genTicketParam());
        ValidateAction validateAction = new ValidateAction(validateParam.getInvoiceCompanyId(), JSON.toJSONString(validateInvoiceReqParam));
        String respStr = validateAction.execute();
        kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam validateResult = JSON.parseObject(respStr, kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam.class);
        String errCode = validateResult.getErrcode();
        // Only "0000" passes. The description is copied as the message either way, and an
        // InvoiceVO holding the returned serial number is set only on pass.
        result.setPass(StringUtils.equals(errCode, "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
            result.setInvoiceVO(invoiceVO);
        }
        return result;
    }

    /**
     * Rewrites the caller's expense id list in place, prefixing each id with the entity name and
     * an underscore. For example, entity A with id 123 becomes A_123.
     */
    @Override
    public SaveVoucherResp saveVoucher(SaveVoucherRequestExtParam saveVoucherParam) {
        List<String> expenseIdArray = saveVoucherParam.getExpenseIdArray();
        List<String> rawExpenseIds = expenseIdArray == null ? null : new ArrayList<>(expenseIdArray);
        if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
            for (int i = 0; i < expenseIdArray.size(); i++) {
                expenseIdArray.set(i, saveVoucherParam.getEntityName() + "_" + expenseIdArray.get(i));
            }
        }

        // The request JSON is fixed at this point; later changes to saveVoucherParam do not alter
        // what SaveVouchAction sends.
        String requestStr = JSON.toJSONString(saveVoucherParam);
        logger.info("【发票云】通知发票云保存凭证, 请求参数： {}", requestStr);
        Long invoiceOrgId = saveVoucherParam.getInvoiceOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // A null config means the org has no invoice cloud, and the caller receives null instead
        // of a response object.
        if (config == null) {
            // 未配置发票云时直接返回
            logger.debug("【发票云】{}该费用承担公司未启用发票云", invoiceOrgId);
            return null;
        }
        logger.info("【发票云】aws: 保存凭证前先删除凭证。");

        DeleteVoucherRequestExtParam delRequest = new DeleteVoucherRequestExtParam();
        delRequest.setCurrentPluginClassName(saveVoucherParam.getCurrentPluginClassName());
        delRequest.setFireKey(saveVoucherParam.getFireKey());
        // getVoucherInfo must not be null here, because its voucher id is read for the delete
        // request.
        delRequest.setVouchId(saveVoucherParam.getVoucherInfo().getVouchId());
        // The delete request gets its own copy of the unprefixed list, so the in-place
        // rewrite inside deleteVoucher does not touch saveVoucherParam.
        delRequest.setExpenseIdArray(rawExpenseIds);
        delRequest.setInvoiceOrgId(saveVoucherParam.getInvoiceOrgId());
        delRequest.setEntityName(saveVoucherParam.getEntityName());
        DeleteVoucherResp deleteResp = deleteVoucher(delRequest);
        // A non-"0000" delete result becomes the save response, carrying the delete's code and
        // description, and the save request is never sent.
        if (!"0000".equals(deleteResp.getErrcode())) {
            // 先删除失败就直接返回了
            return new SaveVoucherResp(deleteResp.getErrcode(), deleteResp.getDescription());
        }

        // 请求发票云
        SaveVouchAction saveVouchAction = new SaveVouchAction(invoiceOrgId, requestStr);
        String response = saveVouchAction.execute();
        // The reply is parsed straight into SaveVoucherResp without checking the code, so the
        // caller must read errcode.
        SaveVoucherResp saveVoucherResp = JSON.parseObject(response, SaveVoucherResp.class);
        return saveVoucherResp;
    }

    /**
     * Follows the same steps as saveVoucher without the delete before it. It prefixes ids in
     * place, serializes, checks the config, sends one DelVouchAction and returns the parsed reply
     * unchecked.
     */
    @Override
    public DeleteVoucherResp deleteVoucher(DeleteVoucherRequestExtParam deleteVoucherParam) {
        List<String> expenseIdArray = deleteVoucherParam.getExpenseIdArray();
        if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
            for (int i = 0; i < expenseIdArray.size(); i++) {
                expenseIdArray.set(i, deleteVoucherParam.getEntityName() + "_" +  expenseIdArray.get(i));
            }
        }
        
        String requestStr = JSON.toJSONString(deleteVoucherParam);
        logger.info("【发票云】通知发票云删除凭证, 请求参数： {}", requestStr);
        Long invoiceOrgId = deleteVoucherParam.getInvoiceOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            // 未配置发票云时直接返回
            logger.debug("【发票云】{}-该费用承担公司未启用发票云", invoiceOrgId);
            return null;
        }
        // 请求发票云
        DelVouchAction delVouchAction = new DelVouchAction(invoiceOrgId, requestStr);
        String response = delVouchAction.execute();
        DeleteVoucherResp deleteVoucherResp = JSON.parseObject(response, DeleteVoucherResp.class);
        return deleteVoucherResp;
    }
}
