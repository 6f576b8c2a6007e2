/*
 * Wraps calls to the invoice cloud's remote business services in static methods. Each method turns
 * caller parameters into a request map, dispatches it through
 * InvoiceDispatchServiceHelper.invokeBizService under the "imc" and "rim" codes, and maps the
 * reply into a response object. Every remote method follows the same path: read the "result" map
 * and the "time" text from the dispatch reply, write one info line to the class logger, store one
 * WEB_REQUEST entry through InvoiceLogUtils with text from buildInvoiceLog, then judge success by
 * comparing the reply's errcode with "0000". Most operations come in pairs, one taking an older
 * parameter type and one taking an ext parameter type, with nearly identical bodies. The showing
 * methods make no remote call and only hand a form model to ShowPageUtils, and the only shared
 * state is the logger, so calls need no order.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHEditInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHShowDelAttachmentParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHShowDelAttachmentExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHUpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.XHEditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.XhUpdateInvoiceStatusRespParam;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.invoice.utils.InvoiceDispatchServiceHelper;
import kd.fi.er.common.model.invoice.AutoQueryInvoiceReturnVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.ValidateInvoiceRespParamXh;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods; errcode "0000" is the single success marker checked throughout, and
 * any other code, or a missing one, counts as failure wherever a check is made.
 */
public class XhInvoiceServiceHelper {

    /**
     * Shared by every method for info and error lines; the separate stored record of each call
     * goes through InvoiceLogUtils instead.
     */
    private static final Log log = LogFactory.getLog(XhInvoiceServiceHelper.class);

    /**
     * 更新发票云状态
     */
    @Deprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusParam param) {
        // Starts empty; only the branch at the end fills success and, on failure, the description,
        // so the caller receives nothing else from the reply.
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();
        // fastjson turns the bean into a JSONObject, which implements Map, so this cast holds.
        Map<String, Object> mapParam = (Map<String, Object>) JSON.toJSON(param);

        // The save operation of FpzsService receives the whole map as its single argument; the
        // dispatch reply is read for "result" and "time".
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});
        // The reply must carry a "result" map, because errcode and description are read from it
        // below with no null check.
        Map<String, Object> rawResult = (Map<String, Object>) resultMap.get("result");
        // Elapsed time as reported by the dispatcher, kept as text and used only for logging.
        String actionTime = (String) resultMap.get("time");
        // Request and reply are both rendered with fastjson so the info line reads as JSON text.
        log.info("更新发票云状态，请求参数：{}, 返回结果：{}，耗时：{}", JSON.toJSONString(param), JSON.toJSONString(rawResult), actionTime);
        // This overload uses the three-argument buildInvoiceLog, so its stored entry has no time
        // key; the entry is filed under the bill number.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(), ResManager.loadKDString("更新发票云状态", "ER-D-462614", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.save", JSON.toJSONString(param), JSON.toJSONString(rawResult)));

        // StringUtils.equals is null-safe, so a missing errcode lands in the failure branch rather
        // than throwing.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            // The description is copied only on failure, so a successful response leaves it unset.
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * Same flow as the bean overload above, except that Jackson builds the request map and the
     * stored entry includes the elapsed time.
     */
    @Deprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusExtParam param) {
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();

        ObjectMapper objectMapper = new ObjectMapper();
        // The anonymous TypeReference keeps the target type Map<String, Object> at run time, so
        // Jackson copies the bean's properties into a plain map.
        Map<String, Object> mapParam = objectMapper.convertValue(param, new TypeReference<Map<String, Object>>() {
        });

        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});
        Map<String, Object> rawResult = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        // The info line renders the bean with fastjson, not the Jackson map that was actually
        // sent.
        log.info("更新发票云状态，请求参数：{}，返回结果：{}，耗时：{}", JSON.toJSONString(param), JSON.toJSONString(rawResult), actionTime);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(), ResManager.loadKDString("更新发票云状态", "ER-D-462614", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.save", JSON.toJSONString(param), JSON.toJSONString(rawResult), actionTime));

        // Same success rule: only errcode "0000" sets success to true.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * 批量更新发票云状态
     */
    @Deprecated
    @SdkDeprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusParam param) {
        // Result holder for the batch update; as in the other overloads it reports only success
        // and, on failure, the description.
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();

        ObjectMapper objectMapper = new ObjectMapper();
        // If this conversion yields an "extParamMap" key, the block below flattens it into the top
        // level.
        Map<String, Object> mapParam = objectMapper.convertValue(param, new TypeReference<Map<String, Object>>() {
        });

        // 添加扩展参数
        Map<String, Object> extParamMap = param.getExtParamMap();
        // Flattening runs only when the bean holds a non-null extension map and the converted map
        // has the "extParamMap" key; otherwise the map is sent exactly as converted.
        if (extParamMap != null && !mapParam.isEmpty() && mapParam.containsKey("extParamMap")) {
            mapParam.remove("extParamMap");
            // Extension entries land at the top level and overwrite same-named fields. For
            // example, {billNo=B1, extParamMap={...}} with extensions {billNo=B2, flag=1} becomes
            // {billNo=B2, flag=1}. Removing the key first keeps the nested copy out of the
            // request.
            mapParam.putAll(extParamMap);
        }

        // The flattened map goes to the same save operation used by the single-bill overloads.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});
        // As elsewhere, a reply without "result" fails on the errcode read below.
        Map<String, Object> rawResult = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");

        // The CoverData value filter applies only while rendering this log text; the map already
        // sent is unaffected, and the same filtered text feeds both the info line and the stored
        // entry.
        String paramJsonString = JSON.toJSONString(JSON.toJSON(mapParam), UpdateInvoiceStatusParam.CoverData.valueFilter);
        // Rendered once and reused for both logs.
        String rawResultString = JSON.toJSONString(rawResult);
        // Unlike the single-bill overloads, the elapsed time comes first in this line.
        log.info("更新发票云状态，耗时{}，请求参数：{}，返回结果：{}", actionTime, paramJsonString, rawResultString);

        // Filed under the bill number with the filtered request text, the raw reply text and the
        // elapsed time.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(),
                ResManager.loadKDString("更新发票云状态", "ER-D-462614", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.save", paramJsonString, rawResultString, actionTime));

        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            // Only the failure branch carries the service's description back to the caller.
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * 批量更新发票云状态
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusReqExtParam param) {
        // Same body as the XHUpdateInvoiceStatusParam overload, taking the ext request type;
        // changes to the request shape belong in both.
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();

        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> mapParam = objectMapper.convertValue(param, new TypeReference<Map<String, Object>>() {
        });

        // 添加扩展参数
        Map<String, Object> extParamMap = param.getExtParamMap();
        // The same flattening rule applies: extension entries replace the nested "extParamMap" key
        // and override same-named fields.
        if (extParamMap != null && !mapParam.isEmpty() && mapParam.containsKey("extParamMap")) {
            mapParam.remove("extParamMap");
            mapParam.putAll(extParamMap);
        }

        // Dispatched before any logging, so a failure inside the call leaves no info line or
        // stored entry.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});
        Map<String, Object> rawResult = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");

        // Only the logged copy passes through the CoverData value filter; the map sent above is
        // unfiltered.
        String paramJsonString = JSON.toJSONString(JSON.toJSON(mapParam), UpdateInvoiceStatusParam.CoverData.valueFilter);
        String rawResultString = JSON.toJSONString(rawResult);
        log.info("更新发票云状态，耗时{}，请求参数：{}，返回结果：{}", actionTime, paramJsonString, rawResultString);

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(),
                ResManager.loadKDString("更新发票云状态", "ER-D-462614", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.save", paramJsonString, rawResultString, actionTime));

        // errcode "0000" means success; the description comes back only on failure.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * 发票云删除整单发票
     */
    @Deprecated
    @SdkDeprecated
    public static DeleteInvoiceRespParam deleteInvoice(String entityName, Long billId, Map<String, Object> option) {
        // The capacity of three fits the two keys put here.
        Map<String, Object> param = new HashMap<>(3);// key:entityId billId
        // billId goes through String.valueOf(Object), so a null Long is sent as the text "null".
        param.put("billId", String.valueOf(billId));
        param.put("entityId", entityName);
        // Calls the delete operation of FpzsService with the entity and bill identifiers as its
        // only argument.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "delete", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        // Rendered once and reused for the info line and the stored entry.
        String rawResultString = JSON.toJSONString(result);
        log.info("删除整单发票云，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), rawResultString);
        // The stored key is the entity name followed directly by the bill id, so entity "bill" and
        // id 42 give "bill42".
        InvoiceLogUtils.insertLog(
                InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                entityName + billId,
                ResManager.loadKDString("删除整单发票", "ER-D-474203", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.delete", JSON.toJSONString(param), rawResultString, actionTime));

        // Only errcode is copied; no "0000" check happens here, so the caller decides what counts
        // as success.
        DeleteInvoiceRespParam resultResp = new DeleteInvoiceRespParam();
        // The cast expects errcode as text, and the reply must carry a "result" map.
        resultResp.setErrcode((String) result.get("errcode"));
        return resultResp;
    }

    /**
     * 发票云删除整单发票
     */
    public static DeleteInvoiceRespParam deleteInvoice(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request) {

        // The bill id and entity name come from the proxied data entity, not from the request
        // object.
        Object billId = dataEntity.getPkValue();
        // The entity type's name serves both as entityId in the request and as the prefix of the
        // log key.
        String entityName = dataEntity.getDataEntityType().getName();

        Map<String, Object> param = new HashMap<>(3);// key:entityId billId
        // Stringified the same way as the Long overload, so both send identical request maps for
        // the same bill.
        param.put("billId", String.valueOf(billId));
        param.put("entityId", entityName);
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "delete", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String rawResultString = JSON.toJSONString(result);
        log.info("删除整单发票云，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), rawResultString);
        // Log key joins entity name and primary key with no separator, matching the other delete
        // overload.
        InvoiceLogUtils.insertLog(
                InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                entityName + billId,
                ResManager.loadKDString("删除整单发票", "ER-D-474203", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.delete", JSON.toJSONString(param), rawResultString, actionTime));

        // As in the other overload, only the errcode is returned.
        DeleteInvoiceRespParam resultResp = new DeleteInvoiceRespParam();
        resultResp.setErrcode((String) result.get("errcode"));
        return resultResp;
    }

    /**
     * 发票云查验
     */
    public static ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) {
        // The three keys name one invoice on one bill: the entity, the real bill id and the
        // invoice serial number.
        Map<String, Object> param = new HashMap<>(3);
        param.put("entityId", request.getEntityName());
        // The request uses getRealBillId, whereas the stored log entry below is keyed with
        // getBillId.
        param.put("billId", String.valueOf(request.getRealBillId()));
        param.put("serialNo", request.getSerialNo());
        // The checkNew operation of FpzsService runs the check with this map as its only argument.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "checkNew", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        // Rendered once; the same text is logged, stored and parsed into the typed result.
        String rawResultString = JSON.toJSONString(result);
        log.info("查验发票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), rawResultString);
        InvoiceLogUtils.insertLog(
                InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                request.getEntityName() + request.getBillId(),
                ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.check", JSON.toJSONString(param), rawResultString, actionTime));

        // 封装返回参数
        ValidateInvoiceRespParamXh validateResult = JSON.parseObject(rawResultString, ValidateInvoiceRespParamXh.class);
        // Pass is true only when errcode equals "0000"; the description becomes the message in
        // both outcomes.
        ValidateInvoiceRespParam resultParam = new ValidateInvoiceRespParam();
        resultParam.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        resultParam.setMsg(validateResult.getDescription());
        if (resultParam.isPass()) {// 查验通过
            InvoiceVO invoiceVO = new InvoiceVO();
            // On a pass, only the serial number of the first data entry is copied; get(0) has no
            // guard, so a passing reply must carry at least one entry.
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            resultParam.setInvoiceVO(invoiceVO);

        }
        // On failure the response carries no InvoiceVO, only the pass flag and message.
        return resultParam;
    }

    /**
     * 发票云查验
     */
    @SdkDeprecated
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) {
        // Same request as the ext overload: entity, real bill id and serial number.
        Map<String, Object> param = new HashMap<>(3);
        param.put("entityId", request.getEntityName());
        param.put("billId", String.valueOf(request.getRealBillId()));
        param.put("serialNo", request.getSerialNo());
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "checkNew", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String rawResultString = JSON.toJSONString(result);
        log.info("查验发票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), rawResultString);
        // Keyed with getBillId, while the request above used getRealBillId.
        InvoiceLogUtils.insertLog(
                InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                request.getEntityName() + request.getBillId(),
                ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.check", JSON.toJSONString(param), rawResultString, actionTime));

        // 封装返回参数
        ValidateInvoiceRespParamXh validateResult = JSON.parseObject(rawResultString, ValidateInvoiceRespParamXh.class);
        // Older response type, filled the same way: pass from errcode, message from description,
        // and the first entry's serial number on a pass.
        ValidateInvocieRespParam resultParam = new ValidateInvocieRespParam();
        resultParam.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        resultParam.setMsg(validateResult.getDescription());
        if (resultParam.isPass()) {// 查验通过
            InvoiceVO invoiceVO = new InvoiceVO();
            // Only the serial number survives; the other fields of the checked invoice are
            // dropped.
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            resultParam.setInvoiceVO(invoiceVO);

        }
        return resultParam;
    }

    /**
     * 发票云查询发票明细
     */
    @SdkDeprecated
    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, Map<String, Object> option) {
        // An absent or empty serial list returns an immutable empty list at once, with no remote
        // call and no log entry.
        if (param.getSerialNos() == null || param.getSerialNos().isEmpty()) {
            return Collections.emptyList();
        }

        // The whole query bean is converted by fastjson and sent to queryVerify.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "queryVerify", new Object[]{JSON.toJSON(param)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        // The reply is re-serialized so it can be parsed into InvoiceDetailRetrunVO below.
        String respJson = JSON.toJSONString(result);

        log.info("查询发票，耗时：{}，请求参数：{}，返回的详细信息：{}", actionTime, JSON.toJSONString(param), respJson);
        // The stored key is the bill type followed by the bill id.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillType() + param.getBillId(), ResManager.loadKDString("查询发票", "ER-D-356155", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.queryVerify", JSON.toJSONString(param), respJson, actionTime));

        // Parsing maps errcode, description and data onto the typed VO; fields that InvoiceVO
        // lacks are not kept.
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        if (StringUtils.equals(errcode, "0000")) {
            // On success the parsed data list is returned as is.
            return invoiceDetailReturnVO.getData();
        }

        // Failure shows only in the error log; the caller gets the same empty list as for an empty
        // query.
        log.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
        return Collections.emptyList();
    }

    /**
     * 发票云查询发票明细 - 返回原始JSONArray数据
     * <p>
     * 功能说明：
     * - 调用发票云接口查询发票详细信息
     * - 保留原始返回的 JSONArray 数据，不做对象转换
     * - 记录操作日志和系统日志
     *
     * @param param 查询参数，包含序列号等信息
     * @return 返回原始的 JSONArray 数据，查询失败返回空数组
     */
    public static JSONArray queryInvoiceJsonArray(QueryInvoiceDetailParam param) {
        // Same short-circuit as queryInvoiceDetail, but it returns a fresh, mutable JSONArray.
        if (param.getSerialNos() == null || param.getSerialNos().isEmpty()) {
            return new JSONArray();
        }

        // Same queryVerify call as queryInvoiceDetail; only the result mapping differs.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "queryVerify", new Object[]{JSON.toJSON(param)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);

        log.info("查询发票(JSONArray)，耗时：{}，请求参数：{}，返回的详细信息：{}", actionTime, JSON.toJSONString(param), respJson);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillType() + param.getBillId(),
                ResManager.loadKDString("查询发票", "ER-D-356155", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.queryVerify", JSON.toJSONString(param), respJson, actionTime));

        // Parsing into a generic JSONObject keeps every field of each invoice as returned instead
        // of cutting it to InvoiceVO.
        JSONObject jsonObject = JSON.parseObject(respJson);
        // Covers a reply that parses to no object; the caller still gets an empty array.
        if (jsonObject == null) {
            return new JSONArray();
        }
        String errcode = jsonObject.getString("errcode");
        if (StringUtils.equals(errcode, "0000")) {
            JSONArray data = jsonObject.getJSONArray("data");
            // A passing reply without "data" also yields an empty array, so this method never
            // returns null.
            return data != null ? data : new JSONArray();
        }

        // Every failure path returns a new empty array, logging the description first.
        log.error("查询发票详情(JSONArray)返回数据异常,异常原因：{}", jsonObject.getString("description"));
        return new JSONArray();
    }

    /**
     * 发票云查询发票、附件、封面
     */
    public static InvoiceDetailRetrunVO queryInvoiceAndFile(QueryInvoiceDetailParam param, Map<String, Object> option) {
        // Unlike the detail queries, nothing checks the serial list; the request goes to
        // queryInvoiceAndFile as given.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "queryInvoiceAndFile", new Object[]{JSON.toJSON(param)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);

        log.info("查询发票、附件、封面，耗时：{} ，参数：{}，返回的详细信息：{}", actionTime, JSON.toJSONString(param), respJson);
        // Keyed by entity id plus bill id rather than bill type.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getEntityId() + param.getBillId(),
                ResManager.loadKDString("查询发票、附件、封面", "ER-D-433135", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.queryInvoiceAndFile", JSON.toJSONString(param), JSON.toJSONString(result), actionTime));

        // The whole VO is returned with its errcode and description, whatever the outcome.
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errorCode = invoiceDetailReturnVO.getErrcode();
        // A failure is only logged here; callers check getErrcode themselves before reading the
        // data.
        if (!StringUtils.equals(errorCode, "0000")) {
            log.error("查询发票、附件、封面返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
        }

        return invoiceDetailReturnVO;
    }

    /**
     * 通知发票云保存凭证
     */
    @Deprecated
    @SdkDeprecated
    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        // The text is reused for the info line and the stored entry, and parsed back into a
        // JSONObject so the service receives a plain map rather than the request bean.
        String requestStr = JSON.toJSONString(request);//需要用JSON.parseObject()的切记用JSON.toJSONString()
        // saveVoucher receives that JSONObject as its only argument.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "saveVoucher", new Object[]{JSON.parseObject(requestStr)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("通知发票云保存凭证，耗时：{}，请求参数：{}，返回值：{}", actionTime, requestStr, respJson);

        // Read only after the remote call, to build the log key; the request must carry voucher
        // info.
        SaveVoucherRequestParam.VoucherInfo voucherInfo = request.getVoucherInfo();
        // The key is the voucher number followed by the voucher id in full-width parentheses, so
        // number V001 and id 88 give "V001（88）".
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云保存凭证", "ER-D-841131", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.saveVoucher", requestStr, respJson, actionTime));

        SaveVoucherResp saveVoucherResp = JSON.parseObject(respJson, SaveVoucherResp.class);// 把JSON数据转换成指定的对象
        // No errcode check is made; the parsed SaveVoucherResp goes back for the caller to judge.
        return saveVoucherResp;
    }
    /**
     * 通知发票云保存凭证
     */
    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request) {
        // Same pattern as the older overload: serialize once, reuse for logs, parse back for the
        // call.
        String requestStr = JSON.toJSONString(request);//需要用JSON.parseObject()的切记用JSON.toJSONString()

        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "saveVoucher", new Object[]{JSON.parseObject(requestStr)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("通知发票云保存凭证，耗时：{}，请求参数：{}， 返回值：{}", actionTime, requestStr, respJson);

        // This VoucherInfo is the ext model type, not the type nested in SaveVoucherRequestParam,
        // but it supplies the same number and id for the key.
        VoucherInfo voucherInfo = request.getVoucherInfo();
        String voucherNo = voucherInfo.getVouchNo()+"（"+voucherInfo.getVouchId()+"）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云保存凭证", "ER-D-841131", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.saveVoucher", requestStr, respJson, actionTime));

        SaveVoucherResp saveVoucherResp = JSON.parseObject(respJson, SaveVoucherResp.class);// 把JSON数据转换成指定的对象
        // Returned without any success check.
        return saveVoucherResp;
    }


    /**
     * 通知发票云删除凭证
     */
    @Deprecated
    @SdkDeprecated
    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        // Serialized once; the same text is logged, stored and parsed back into the map sent to
        // deleteVoucher.
        String requestStr = JSON.toJSONString(request);
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "deleteVoucher", new Object[]{JSON.parseObject(requestStr)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("通知发票云删除凭证，耗时：{}，请求参数： {}，返回值：{}", actionTime, requestStr, respJson);

        // Voucher number and id come straight from the request here, formatted like the save key,
        // for example "V001（88）".
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云删除凭证", "ER-D-740718", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.deleteVoucher", requestStr, respJson, actionTime));

        DeleteVoucherResp deleteVoucherResp = JSON.parseObject(respJson, DeleteVoucherResp.class);// 把JSON数据转换成指定的对象
        // The caller judges success from the parsed DeleteVoucherResp; nothing here inspects it.
        return deleteVoucherResp;
    }

    /**
     * 通知发票云删除凭证
     */
    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request) {
        // Same flow as the older deleteVoucherInInvoiceCloud, taking the ext request type.
        String requestStr = JSON.toJSONString(request);
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "deleteVoucher", new Object[]{JSON.parseObject(requestStr)});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("通知发票云删除凭证，耗时：{}，请求参数：{}，返回值：{}", actionTime, requestStr, respJson);

        // Same key format as the other voucher calls.
        String voucherNo = request.getVoucherNo()+"（"+request.getVouchId()+"）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云删除凭证", "ER-D-740718", "fi-er-business"), buildInvoiceLog("imc.rim.FpzsService.deleteVoucher", requestStr, respJson, actionTime));

        DeleteVoucherResp deleteVoucherResp = JSON.parseObject(respJson, DeleteVoucherResp.class);// 把JSON数据转换成指定的对象
        // Returned without a success check.
        return deleteVoucherResp;
    }

    /**
     * 识别发票云合规性校验
     */
    @Deprecated
    public static ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam request) {
        // fileDownUrl, fileType and orgId are always put, even when null; the optional keys below
        // go in only when they have a value.
        Map<String, Object> param = new HashMap<>(3);

        param.put("fileDownUrl", request.getFileDownUrl());
        param.put("fileType", request.getFileType());
        param.put("orgId", request.getOrgId());
        // An empty verifyFlag string counts as absent and is not sent.
        if (StringUtils.isNotEmpty(request.getVerifyFlag())) {
            param.put("verifyFlag", request.getVerifyFlag());
        }

        // 添加业务类型
        if (StringUtils.isNotEmpty(request.getBillType())) {
            param.put("billType", request.getBillType());
        }

        // 支持传入公司信息
        if (CollectionUtils.isNotEmpty(request.getCompanyInfo())) {
            // Company info goes in only when the collection is non-null and non-empty.
            param.put("companyInfo", request.getCompanyInfo());
        }

        // The recognitionCheck reply is read below for errcode, description and a data array.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "recognitionCheck", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        log.info("查验发票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), JSON.toJSONString(result));
        // Stored with an empty key, since this request carries no bill identifier.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.recognitionCheck", JSON.toJSONString(param), JSON.toJSONString(result), actionTime));

        // Parsed into ValidateInvoiceRespParamXh only to read errcode and description.
        ValidateInvoiceRespParamXh validateResult = JSON.parseObject(JSON.toJSONString(result), ValidateInvoiceRespParamXh.class);
        // 封装返回参数
        ValidateInvocieRespParam resultParam = new ValidateInvocieRespParam();
        resultParam.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        resultParam.setMsg(validateResult.getDescription());
        if (resultParam.isPass()) {// 合规性校验通过
            // The reply is parsed a second time, generically, so the first data entry can be
            // mapped whole into InvoiceVO.
            JSONArray jsonArray = JSON.parseObject(JSON.toJSONString(result)).getJSONArray("data");
            // get(0) expects a passing reply to hold at least one entry; every recognized field
            // that InvoiceVO maps is kept.
            resultParam.setInvoiceVO(JSON.parseObject(jsonArray.get(0).toString(), InvoiceVO.class));
        }
        // On failure no InvoiceVO is set, only the pass flag and message.
        return resultParam;
    }

    /**
     * 识别发票云合规性校验
     */
    public static ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam request) {
        // Request building matches the older overload: three keys always, the others only when
        // non-empty.
        Map<String, Object> param = new HashMap<>(3);

        param.put("fileDownUrl", request.getFileDownUrl());
        param.put("fileType", request.getFileType());
        param.put("orgId", request.getOrgId());
        if (StringUtils.isNotEmpty(request.getVerifyFlag())) {
            param.put("verifyFlag", request.getVerifyFlag());
        }

        // 添加业务类型
        if (StringUtils.isNotEmpty(request.getBillType())) {
            param.put("billType", request.getBillType());
        }

        // 支持传入公司信息
        if (CollectionUtils.isNotEmpty(request.getCompanyInfo())) {
            param.put("companyInfo", request.getCompanyInfo());
        }

        // Same recognitionCheck call as the older overload.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "recognitionCheck", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        log.info("查验发票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), JSON.toJSONString(result));
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.recognitionCheck", JSON.toJSONString(param), JSON.toJSONString(result), actionTime));

        // Read through the typed Xh VO, so data entries expose only what that type maps.
        ValidateInvoiceRespParamXh validateResult = JSON.parseObject(JSON.toJSONString(result), ValidateInvoiceRespParamXh.class);
        // 封装返回参数
        ValidateInvoiceRespParam resultParam = new ValidateInvoiceRespParam();
        resultParam.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        resultParam.setMsg(validateResult.getDescription());
        if (resultParam.isPass()) {// 合规性校验通过
            // Unlike the older overload, only the first entry's serial number is copied;
            // recognitionCheckInvoiceReturnJson keeps the full data.
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            resultParam.setInvoiceVO(invoiceVO);
        }
        return resultParam;
    }


    /**
     * 识别发票云合规性校验 - 返回原始JSON数据
     * <p>
     * 功能说明：
     * - 调用发票云接口进行发票识别查验
     * - 获取原始的发票JSON数据，保留所有识别出来的数据
     *
     * @param dynamicObjectProxy 系统基础运行时上下文信息代理对象
     * @param request 识别校验请求参数扩展类
     * @return 返回包含原始JSON数据的响应参数扩展类
     */
    public static RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam request) {
        // Same fixed and optional keys as the other recognition checks, plus billId when the
        // request has one.
        Map<String, Object> param = new HashMap<>(3);

        param.put("fileDownUrl", request.getFileDownUrl());
        param.put("fileType", request.getFileType());
        param.put("orgId", request.getOrgId());
        if (StringUtils.isNotEmpty(request.getVerifyFlag())) {
            param.put("verifyFlag", request.getVerifyFlag());
        }

        // 添加业务类型
        if (StringUtils.isNotEmpty(request.getBillType())) {
            param.put("billType", request.getBillType());
        }

        // billId is the only key this variant adds to the request.
        if (StringUtils.isNotEmpty(request.getBillId())) {
            param.put("billId", request.getBillId());
        }

        // 支持传入公司信息
        if (CollectionUtils.isNotEmpty(request.getCompanyInfo())) {
            param.put("companyInfo", request.getCompanyInfo());
        }

        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "recognitionCheck", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");

        // Rendered once and reused for the logs, the typed parse and the raw data extraction.
        String respJson = JSON.toJSONString(result);
        log.info("识别查验发票(JSON)，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), respJson);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.recognitionCheck", JSON.toJSONString(param), respJson, actionTime));

        // The typed parse serves only to read errcode and description.
        ValidateInvoiceRespParamXh validateResult = JSON.parseObject(respJson, ValidateInvoiceRespParamXh.class);
        // 封装返回参数 - 保留原始JSON数据
        RecognitionCheckInvoiceJsonRespParam resultParam = new RecognitionCheckInvoiceJsonRespParam();
        resultParam.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        resultParam.setMsg(validateResult.getDescription());
        if (resultParam.isPass()) {// 合规性校验通过
            // 获取原始的发票JSON数据，保留所有识别出来的数据
            JSONArray dataArray = JSON.parseObject(respJson).getJSONArray("data");
            // A passing reply without a data array still yields an empty array; on failure the
            // array is left unset.
            resultParam.setInvoiceJsonArray(dataArray != null ? dataArray : new JSONArray());
        }
        return resultParam;
    }

    /**
     * 发票云异步AI识别
     * <p>
     * 功能说明：
     * - 透传调用发票云接口进行异步AI识别
     *
     * @param dynamicObjectProxy 系统基础运行时上下文信息代理对象
     * @param request            异步识别请求参数扩展类
     * @return 返回异步识别任务提交结果（含任务id）
     */
    public static AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy,
                                                                 AsyncAiRecognitionReqExtParam request) {
        // orgNumber and fileType are always sent; the other keys go in only when non-empty.
        Map<String, Object> param = new HashMap<>(8);
        param.put("orgNumber", request.getOrgNumber());
        param.put("fileType", request.getFileType());
        // 以下参数仅在有值时传入
        if (StringUtils.isNotEmpty(request.getFileDownUrl())) {
            param.put("fileDownUrl", request.getFileDownUrl());
        }
        // base64 content and the download address are independent keys; both are sent when both
        // are set.
        if (StringUtils.isNotEmpty(request.getBase64())) {
            param.put("base64", request.getBase64());
        }
        if (StringUtils.isNotEmpty(request.getResource())) {
            param.put("resource", request.getResource());
        }
        if (StringUtils.isNotEmpty(request.getVerifyFlag())) {
            param.put("verifyFlag", request.getVerifyFlag());
        }
        if (StringUtils.isNotEmpty(request.getBillType())) {
            param.put("billType", request.getBillType());
        }
        if (StringUtils.isNotEmpty(request.getCallbackID())) {
            // callbackID is passed through unchanged when present.
            param.put("callbackID", request.getCallbackID());
        }

        // The data field of this reply is read below as the task id.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "asyncAiRecognition", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("asyncAiRecognition, cost:{}, request:{}, response:{}", actionTime, JSON.toJSONString(param), respJson);
        // Stored with an empty key and a plain operation name rather than a localized label.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "asyncAiRecognition",
                buildInvoiceLog("imc.rim.FpzsService.asyncAiRecognition", JSON.toJSONString(param), respJson, actionTime));

        AsyncAiRecognitionRespParam respParam = new AsyncAiRecognitionRespParam();
        // A missing result map leaves the response as constructed, with no message or task id.
        if (result != null) {
            // String.valueOf lets an errcode of any type compare as text; a missing errcode
            // becomes "null" and counts as failure.
            respParam.setSuccess("0000".equals(String.valueOf(result.get("errcode"))));
            respParam.setMsg((String) result.get("description"));
            if (respParam.isSuccess()) {
                // On success, data is cast to String as the task id, which getAiRecognitionResult
                // takes back through its task id list.
                respParam.setTaskId((String) result.get("data"));
            }
        }
        return respParam;
    }

    /**
     * 获取电子发票AI识别结果
     * <p>
     * 功能说明：
     * - 透传调用发票云接口获取异步AI识别任务结果
     *
     * @param dynamicObjectProxy 系统基础运行时上下文信息代理对象
     * @param request            任务id请求参数扩展类
     * @return 返回识别结果
     */
    public static AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy,
                                                                      GetAiRecognitionResultReqExtParam request) {
        Map<String, Object> param = new HashMap<>(2);
        // The task ids from the request are passed through unchanged.
        param.put("taskIds", request.getTaskIds());

        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "getAiRecognitionResult", new Object[]{param});
        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        String respJson = JSON.toJSONString(result);
        log.info("getAiRecognitionResult, cost:{}, request:{}, response:{}", actionTime, JSON.toJSONString(param), respJson);
        // Empty key and plain operation name, as for asyncAiRecognition.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "getAiRecognitionResult",
                buildInvoiceLog("imc.rim.FpzsService.getAiRecognitionResult", JSON.toJSONString(param), respJson, actionTime));

        AiRecognitionResultRespParam respParam = new AiRecognitionResultRespParam();
        // A missing result map leaves the response at its defaults.
        if (result != null) {
            // Same errcode rule as asyncAiRecognition: a text compare with "0000", and missing
            // means failure.
            respParam.setSuccess("0000".equals(String.valueOf(result.get("errcode"))));
            respParam.setMsg((String) result.get("description"));
            if (respParam.isSuccess()) {
                // data is read as a JSON object, so a passing reply must carry an object there; it
                // is stored whole as the result data.
                JSONObject dataObj = JSON.parseObject(respJson).getJSONObject("data");
                respParam.setResultData(dataObj);
            }
        }
        return respParam;
    }

    /**
     * 弹出发票列表界面
     *
     * @param showInvoiceParam
     */
    public static void showInvoiceList(XHShowInvoiceParam showInvoiceParam) {
        // Form id, show type and custom params come straight from the parameter object.
        FormModel formModel = new FormModel(showInvoiceParam.getFormId());
        formModel.setShowType(showInvoiceParam.getShowType());
        formModel.setCustomParam(showInvoiceParam.getCustomParams());
        // The model, the view and the callback go to ShowPageUtils.showPage.
        ShowPageUtils.showPage(formModel, showInvoiceParam.getFormView(), showInvoiceParam.getCallBack());
    }

    public static void showDeleteAttachmentInMob(XHShowDelAttachmentExtParam showDelAttachmentParam) {
        // Model-level settings come first; the FormShowParameter is then taken from the model and
        // adjusted.
        FormModel formModel = new FormModel(showDelAttachmentParam.getFormId());
        formModel.setShowType(showDelAttachmentParam.getShowType());
        formModel.setCustomParam(showDelAttachmentParam.getCustomParam());
        // Turns on the model's callback flag before the close callback is set on its show
        // parameter.
        formModel.setCallBack(true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        // Parent form, caption, close callback and status are set on the show parameter the model
        // holds.
        formShowParameter.setParentFormId(showDelAttachmentParam.getParentFormId());
        formShowParameter.setCaption(showDelAttachmentParam.getCaption());
        formShowParameter.setCloseCallBack(showDelAttachmentParam.getCallBack());
        formShowParameter.setStatus(showDelAttachmentParam.getStatus());
        // The same callback is also passed to showPage.
        ShowPageUtils.showPage(formModel, showDelAttachmentParam.getFormView(), showDelAttachmentParam.getCallBack());
    }

    /**
     * 弹出图片附件保留界面
     *
     * @param showDelAttachmentParam
     */
    @Deprecated
    public static void showDeleteAttachmentInMob(XHShowDelAttachmentParam showDelAttachmentParam) {
        // Same steps as the ext overload, taking the older XHShowDelAttachmentParam.
        FormModel formModel = new FormModel(showDelAttachmentParam.getFormId());
        formModel.setShowType(showDelAttachmentParam.getShowType());
        formModel.setCustomParam(showDelAttachmentParam.getCustomParam());
        formModel.setCallBack(true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setParentFormId(showDelAttachmentParam.getParentFormId());
        formShowParameter.setCaption(showDelAttachmentParam.getCaption());
        formShowParameter.setCloseCallBack(showDelAttachmentParam.getCallBack());
        formShowParameter.setStatus(showDelAttachmentParam.getStatus());
        ShowPageUtils.showPage(formModel, showDelAttachmentParam.getFormView(), showDelAttachmentParam.getCallBack());
    }

    /**
     * 修改海外发票
     *
     * @param reqParam
     */
    public static XHEditInvoiceResp editInvoice(XHEditInvoiceParam reqParam) {
        // All eleven fields below are always put, even when null; the capacity of six is only a
        // sizing hint.
        Map<String, Object> param = new HashMap<>(6);
        param.put("serialNo", reqParam.getSerialNo());   //发票序列号
        param.put("invoiceType", reqParam.getInvoiceType());   //票据类型
        param.put("currencyId", reqParam.getCurrencyId());   //币别ID
        param.put("currencyName", reqParam.getCurrencyName());    //币别名称
        param.put("totalAmount", reqParam.getTotalAmount());    //总金额（价税合计）
        param.put("invoiceAmount", reqParam.getInvoiceAmount());    //发票金额
        param.put("totalTaxAmount", reqParam.getTotalTaxAmount());    //总税额
        param.put("buyerName", reqParam.getBuyerName());    //抬头
        param.put("salerName", reqParam.getSalerName());    //销售方名称
        param.put("country", reqParam.getCountry());    //国家
        param.put("dueDate", reqParam.getDueDate());                //到期日

        // editInvoice on FpzsService receives the map as its only argument.
        Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "editInvoice", new Object[]{param});

        Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
        String actionTime = (String) resultMap.get("time");
        log.info("修改海外发票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(param), JSON.toJSONString(result));
        // Stored with an empty key, so entries are found by operation name only.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("修改海外发票", "ER-D-457656", "fi-er-business"),
                buildInvoiceLog("imc.rim.FpzsService.editInvoice", JSON.toJSONString(param), JSON.toJSONString(result), actionTime));

        // The reply goes back as XHEditInvoiceResp with no errcode check; the caller judges
        // success.
        XHEditInvoiceResp validateResult = JSON.parseObject(JSON.toJSONString(result), XHEditInvoiceResp.class);
        return validateResult;
    }

    /**
     * 自动收票
     *
     * @param reqParam
     * @return 查询成功时返回发票列表，否则返回空列表
     */
    public static List<InvoiceVO> autoQueryInvoice(AutoQueryInvoiceReqParam reqParam) {
        // Serialized once; in the remote branch this text is parsed back into the map sent to
        // InputService.
        String requestStr = JSON.toJSONString(reqParam);
        // Filled by one of the two branches below; both feed the same parse.
        String respJson;
        // 开发环境下开启模拟器时使用固定的模拟数据
        if (ErStdConfig.isDev()
                && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            // Used only when both configuration flags are on; this branch makes no remote call and
            // writes no info line or stored entry.
            respJson = "{\"data\":[{\"orgId\":1439200195165290496,\"xbrlName\":\"atr_issuer_20251002_58969444" +
                    "ba92429a8d0b901cb7a05a280.xml\",\"fileName\":\"\",\"specialTypeMark\":\"25\",\"internation" +
                    "alFlag\":\"1\",\"downloadUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7e" +
                    "b45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_子涵的往返机票.ofd\",\"pe" +
                    "rsonFlag\":false,\"authenticateFlag\":1,\"isElectricInvoice\":\"1\",\"payee\":\"\",\"trip\":\"SZX 深" +
                    "圳 - CGQ 长春\",\"orgNumber\":\"Org01355\",\"receiver\":\"李若云\",\"buyerTaxNo\":\"911100000000000000\",\"ticketPrice\":" +
                    "\"3724.77\",\"originalState\":\"1\",\"customerName\":\"张子涵\",\"xmlUrl\":\"\",\"checkFlag\"" +
                    ":1,\"errorLevel\":\"3\",\"receiverNumber\":\"user01\",\"seatGrade\":\"H\",\"customerIdentityN" +
                    "um\":\"110101******000000\",\"checkTime\":\"\",\"recordedPurpose\":\"\",\"destinationPositio" +
                    "n\":{\"province\":\"吉林省\",\"city\":\"长春市\"},\"recordedTime\":\"\",\"uploadSeq\":17605115562" +
                    "95000000,\"orgId\":1439199924271972352,\"departurePosition\":{\"province\":\"广东省\",\"city\":\"深" +
                    "圳市\"},\"electronicTicketNum\":\"7842238529807\",\"originalTime\":\"2025-10-15 14:59:18\",\"invoi" +
                    "ce_info\":\"ty_28,vc_1,st_0,ex_1,ch_1,or_1,au_0,\",\"recordedPeriod\":\"\",\"original" +
                    "FileName\":\"电子发票（航空运输电子客票行程单）_子涵的往返机票.ofd\",\"originalGraphUrl\":\"/tenan" +
                    "t_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票" +
                    "（航空运输电子客票行程单）_子涵的往返机票.ofd\",\"insurancePremium\":\"0\",\"validateMessage\":\"合" +
                    "规性校验通过。\",\"updateTime\":\"2025-10-15 14:59:20\",\"buyerName\":\"示例科技有限公司\",\"" +
                    "salelistComplete\":\"1\",\"purUnifiedCreCode\":\"911100000000000000\",\"rotationAngle\":\"0" +
                    "\",\"recordedStatus\":\"01\",\"expendStatus\":\"1\",\"endorsement\":\"\",\"invoiceAmount\":\"38" +
                    "61.47\",\"needCheck\":\"1\",\"placeOfDeparture\":\"SZX 深圳\",\"flightNum\":\"CZ6610\",\"purch" +
                    "aserUnifiedSocialCreditCode\":\"911100000000000000\",\"taxOfdUrl\":\"\",\"salerTaxNo\":\"\",\"" +
                    "invoiceType\":\"28\",\"airportConstructionFee\":\"100\",\"invoiceNo\":\"25448784110003709" +
                    "371\",\"area\":\"\",\"orgName\":\"大买卖公司\",\"resource\":\"发票助手\",\"selectTime\":\"\",\"re" +
                    "mitter\":\"\",\"companySeal\":\"0\",\"xbrlType\":\"airele\",\"purchaserName\":\"示例科技" +
                    "有限公司\",\"serialNo\":\"58969444ba92429a8d0b901cb7a05a280\",\"fillingUnit\":\"\",\"taxRate" +
                    "\":\"0.09\",\"totalAmount\":\"4200\",\"xbrlUrl\":\"/tenant_feature_sit_fi_test/136215389330" +
                    "7351040/202510/rim/15/convert/a0848e297ed29e1e17961eb0b36c7351556b1cecfb3ce10ab1c83e761" +
                    "7d51e95.xml\",\"authenticateTime\":\"\",\"salelistSum\":0,\"isRevise\":\"1\",\"totalTaxAmoun" +
                    "t\":\"338.53\",\"region\":\"\",\"taxAmount\":\"338.53\",\"passengerName\":\"张子涵\",\"salerName" +
                    "\":\"中国南方航空股份有限公司\",\"deductionFlag\":\"1\",\"taxPeriod\":\"\",\"destArea\":\"吉林省_长春市_\"" +
                    ",\"destination\":\"CGQ 长春\",\"seatGradeName\":\"经济舱\",\"delete\":\"1\",\"billCreateTime\":\"2025-10-03 15:51:42" +
                    "\",\"totalTaxInclAmount\":\"4100\",\"checkStatus\":\"1\",\"availableAmount\":\"4200\",\"free" +
                    "BaggageAllowance\":\"\",\"imageUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/20" +
                    "2510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"gpOrderNo\":\"\",\"invoiceTag\":" +
                    "\"\",\"taxPdfUrl\":\"\",\"issueDate\":\"2025-10-02\",\"pixel\":\"\",\"effectiveTaxAmount\":\"" +
                    "338.53\",\"airTime\":\"17:55\",\"amount\":\"3861.47\",\"fileIndex\":\"\",\"otherTotalTaxAmoun" +
                    "t\":\"0\",\"drawer\":\"\",\"verifyResult\":[],\"invoiceDate\":\"2025-10-02\",\"pdfurl\":\"/t" +
                    "enant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637" +
                    "e36da3400.pdf\",\"verificationCode\":\"9371\",\"sourceArea\":\"广东省_深圳市_\",\"carrier\":\"南航" +
                    "\",\"ofdUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c" +
                    "5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_子涵的往返机票.ofd\",\"carrierDate\":\"2025-01-18\",\"" +
                    "fareBasis\":\"\",\"snapshotUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510" +
                    "/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"invoiceStatus\":\"0\",\"isModify\":\"0" +
                    "\",\"deductionPurpose\":\"\",\"fuelSurcharge\":\"36.7\",\"fileType\":\"4\",\"expenseStatus" +
                    "\":\"1\",\"taxXmlUrl\":\"\"}],\"errorCode\":\"0000\",\"success\":\"true\"}";
        } else {
            // This lookup uses InputService.queryInvoice, not FpzsService.
            Map<String, Object> resultMap = InvoiceDispatchServiceHelper.invokeBizService("imc", "rim",
                    "InputService", "queryInvoice", new Object[]{JSON.parseObject(requestStr)});
            Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
            String actionTime = (String) resultMap.get("time");
            // Re-serialized so both branches hand the parse a string.
            respJson = JSON.toJSONString(result);
            log.info("自动收票，耗时：{}，请求参数：{}，返回结果：{}", actionTime, JSON.toJSONString(reqParam), JSON.toJSONString(result));
            // The stored entry and the info line are written only in this remote branch.
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                    ResManager.loadKDString("自动收票", "ER-D-726222", "fi-er-business"),
                    buildInvoiceLog("imc.rim.InputService.queryInvoice", JSON.toJSONString(reqParam), JSON.toJSONString(result), actionTime));
        }
        // Both branches are parsed the same way into AutoQueryInvoiceReturnVo.
        AutoQueryInvoiceReturnVo returnVO = JSON.parseObject(respJson, AutoQueryInvoiceReturnVo.class);
        // "0000".equals is null-safe, so a missing code falls through to the empty list; only a
        // matching code returns the data.
        if ("0000".equals(returnVO.getErrCode())) {
            return returnVO.getData();
        }
        // Failures return an immutable empty list and write no error line.
        return Collections.emptyList();
    }

    /**
     * HashMap.toString renders the form {url=..., param=..., response=...} in no fixed key order
     * and with no escaping, so the stored text is not JSON.
     */
    private static String buildInvoiceLog(String url, String param, String response) {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);
        return logMap.toString();
    }

    /**
     * Adds the time key; every call site except the first updateInvoiceStatus overload uses this
     * form.
     */
    private static String buildInvoiceLog(String url, String param, String response, String time) {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);
        logMap.put("time", time);
        return logMap.toString();
    }
}
