/*
 * Defines the invoice operations the expense bill calls: iframe parameters for PC, H5 and
 * mini-program pages, invoice queries, status updates, validation, voucher save and delete, and
 * attachment handling. Callers obtain an implementation through the static getInstanceService,
 * which picks one of two standard implementations from a configuration switch, and then call the
 * methods on it. Most methods take the bill as an IFormView or DynamicObject plus a loosely typed
 * parameter map. The default getParam reads single values from the form's custom parameters.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.std.NewInvoiceSwitchServiceImpl;
import kd.fi.er.business.invoicecloud.provider.service.std.OldInvoiceSwitchServiceImpl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkPublic;

/**
 * 费用报销单发票接口
 */
@SdkPublic
public interface InvoiceSwitchService {

    /**
     * The switch is queried on every call. The returned instance comes from the chosen
     * implementation's own static getInvoiceService, so any instance sharing is decided there.
     */
    static InvoiceSwitchService getInstanceService() {
        String invoiceSwitch = ErStdConfig.getInvoiceSwitch();
        // Only the exact, case-sensitive value "new" selects the new implementation. Any other
        // value falls through to the old one, including null, which is safe because the literal is
        // the receiver of equals. For example, "New" returns the old implementation.
        if ("new".equals(invoiceSwitch)) {
            return NewInvoiceSwitchServiceImpl.getInvoiceService();
        }
        return OldInvoiceSwitchServiceImpl.getInvoiceService();
    }


    /**
     * 获取导入发票界面Iframe参数
     * @param formView 单据视图
     * @return 导入发票界面Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceIframeParam(IFormView formView) throws InvoiceCloudException;

    /**
     * 获取被关联单据发票详情页面Iframe参数
     * @param formView 单据视图
     * @return 被关联单据发票详情页面Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getShowInvoiceIframeParam(IFormView formView) throws InvoiceCloudException;

    /**
     * 获取删除文件Iframe参数
     * @param formView 单据试图
     * @return 删除文件Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getDeleteAttachIframeParam(IFormView formView) throws InvoiceCloudException;

    /**
     * 获取解绑发票Iframe参数
     * @param formView 单据视图
     * @return 解绑发票Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getInvoiceUnbindUrl(IFormView formView) throws InvoiceCloudException;

    /**
     * 获取编辑发票Iframe参数
     * @param formView 单据视图
     * @return 编辑发票Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getEditInvoiceIframeParam(IFormView formView) throws InvoiceCloudException;

    /**
     * 在发票云独立部署场景，已代码控制发票云界面关闭时的提示报文，原单据界面的依然有效
     * @return 由报销云客户指定关闭发票云界面的自定义文案
     */
    String getShowMessageBeforeCloseImportInvoicePage();

    /**
     * 获取从票夹导入发票页面Iframe参数
     * @param formView 单据视图
     * @param invoiceId 发票id
     * @param sourcePage sourcePage
     * @return 从票夹导入发票页面Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceFromInvoicePackageIframeParam(IFormView formView, Long invoiceId, String sourcePage) throws InvoiceCloudException;

    /**
     * 获取H5版查看发票页面Iframe参数
     * @param formView 单据视图
     * @param attachmentId 发票附件id
     * @param sourcePage 来源标识
     * @param nos 发票号码
     * @return Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getH5ShowInvoiceIframeParam(IFormView formView, Long attachmentId, String sourcePage, Set<String> nos) throws InvoiceCloudException;

    /**
     * 获取H5版查看所有发票页面Iframe参数
     * @param formView
     * @param cloudCfg
     * @param attachmentIds
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getH5ShowAllInvoiceIframeParam(IFormView formView, InvoiceCloudCfgBO cloudCfg, List<String> attachmentIds) throws InvoiceCloudException;

    /**
     * 获取微信小程序查看发票页面Iframe参数
     * @param formView 单据视图
     * @param attachmentId 发票附件id
     * @param sourcePage 来源标识
     * @param nos 发票号码
     * @return Iframe参数
     * @throws InvoiceCloudException
     */
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(IFormView formView, Long attachmentId, String sourcePage, String nos) throws InvoiceCloudException;

    /**
     * 根据流水号查询发票
     * @param dynamicObject 单据数据
     * @param paramMap 参数
     * @return 发票列表
     * @throws InvoiceCloudException
     */
    List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dynamicObject, Map<String, Object> paramMap) throws InvoiceCloudException;

    /**
     * pc端单据发票关联功能(原来的导入发票)
     * @param abstractFormPlugin 单据视图
     * @param formView
     * @param invoiceCloudCfgBO
     * @param header 页面标题
     * @param url 链接地址
     */
    void showImportInvoicePageInPC(AbstractFormPlugin abstractFormPlugin, IFormView formView, InvoiceCloudCfgBO invoiceCloudCfgBO, String header, String url);

    // 移动端
    void baseShowInvoiceList(IFormView formView, Map<String, Object> params);

    /**
     * Declares the broad checked Exception, so callers must catch or rethrow any checked
     * exception, not just InvoiceCloudException.
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dynamicObject, Map<String, Object> paramMap) throws Exception;

    /**
     * Returns the result as a plain map, so callers depend on key names agreed with the
     * implementation instead of a typed response.
     */
    Map<String, Object> validateInvoice(DynamicObject dynamicObject, Map<String, Object> paramMap) throws InvoiceCloudException;

    /**
     * Takes only the parameter map and declares no checked exception, so whatever identifies the
     * bill must travel inside paramMap; the same holds for the voucher delete below.
     */
    SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> paramMap);

    DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> paramMap);

    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dynamicObject, Map<String, Object> paramMap) throws InvoiceCloudException;

    void showEditInvoicePageInPC(IFormView formView, Map<String, Object> params);

    void showImportInvoicePageInMob(IFormView formView, Map<String, Object> params);

    List<AttachVo> queryAttachments(DynamicObject dynamicObject, Map<String, Object> paramMap);

    void baseShowDeleteAttachment(IFormView formView, Map<String, Object> params);

    /**
     * Like updateInvoiceStatus, this declares Exception and returns an untyped map.
     */
    Map<String, Object> recognitionCheckInvoice(DynamicObject billData, Map<String, Object> params) throws Exception;

    EditInvoiceResp editInvoice(DynamicObject billData, List<EditInvoiceReqParam> editInvoiceReqParams);

    /**
     * Receives the bill wrapped as InvoiceServiceProxyDynamicObject instead of a raw
     * DynamicObject, as does queryInvoiceJsonArrayBySerialNos.
     */
    List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject billData, AutoQueryInvoiceReqParam reqParam);

    JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject serviceDynamicObject, Map<String, Object> paramMap);

    /**
     * Reads one custom parameter that was set on the form when it was shown and returns it as
     * text. A missing key and a key mapped to null both give an empty string, so callers cannot
     * tell them apart. Any other value is converted with toString; for example, a Long 1001
     * becomes "1001". The view, its show parameter and the custom-parameter map are dereferenced
     * directly, so none may be null.
     */
    default String getParam(IFormView formView, String key) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object object = customParams.get(key);
        if (object != null) {
            return object.toString();
        } else {
            return "";
        }
    }
}
