/*
 * Forwards every InvoiceService call, unchanged, to a wrapped implementation and returns its
 * result, so an unmodified instance behaves exactly like the service it wraps. getInstanceService
 * accepts only extension classes assignable to this type and builds them through the
 * single-argument InvoiceService constructor. A subclass must therefore keep a public constructor
 * with that exact signature. It overrides only the calls it wants to change and calls super to
 * keep the default behaviour for the rest.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云接口服务二开扩展代理，默认将调用委托给原有接口实现类
 */
public class InvoiceServiceExtProxy implements InvoiceService{

    /**
     * Private with no getter, so a subclass reaches the wrapped service only by calling super
     * methods; it is assigned only in the constructor.
     */
    private InvoiceService invoiceService;

    /**
     * There is no null check, so a null delegate makes every forwarded call throw
     * NullPointerException when it runs, not when the proxy is built.
     */
    public InvoiceServiceExtProxy(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }


    /**
     * Import pages go through the wrapped service, so an override here changes PC import for every
     * caller that gets this proxy.
     */
    @Override
    public void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        invoiceService.showImportInvoicePageInPC(viewProxy, importRequestParam);
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception {
        return invoiceService.updateInvoiceStatus(dataEntity, param);
    }

    @Override
    public ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) throws InvoiceCloudException {
        return invoiceService.validateInvoice(dataEntity, request);
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request) {
        return invoiceService.saveVoucherToInvoiceCloud(request);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request) {
        return invoiceService.deleteVoucherInInvoiceCloud(request);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request) throws InvoiceCloudException {
        return invoiceService.deleteRelationBetweenInvoiceAndBill(dataEntity, request);
    }

    @Override
    public void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy, ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam) {
        invoiceService.showEditInvoicePageInPC(viewProxy, showEditInvoiceReqExtParam);
    }

    @Override
    public void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        invoiceService.showImportInvoicePageInMob(viewProxy, importRequestParam);
    }

    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        return invoiceService.queryInvoicesBySerialNos(dataEntityProxy, queryInvoiceReqExtParam);
    }


    @Override
    public List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject proxyDynamicObject, QueryAttachmentReqExtParam queryAttachmentReqExtParam) {
        return invoiceService.queryAttachments(proxyDynamicObject,queryAttachmentReqExtParam);
    }

    @Override
    public void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        invoiceService.baseShowDeleteAttachmentInPc(viewProxy, showDeleteAttachmentReqExtParam);
    }

    @Override
    public void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        invoiceService.baseShowDeleteAttachmentInMob(viewProxy, showDeleteAttachmentReqExtParam);
    }

    /**
     * Reached only by callers that invoke it directly, because this proxy's baseShowInvoiceList
     * forwards as a whole to the wrapped service.
     */
    @Override
    public void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        invoiceService.baseShowInvoiceListInPc(viewProxy, showInvoiceParam);
    }

    @Override
    public void baseShowInvoiceListInMob(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        invoiceService.baseShowInvoiceListInMob(viewProxy, showInvoiceParam);
    }

    /**
     * This overrides the interface default and forwards to the wrapped service, so the PC or
     * mobile routing happens inside the wrapped service. A subclass that overrides only
     * baseShowInvoiceListInPc or baseShowInvoiceListInMob here is not reached through this method.
     */
    @Override
    public void baseShowInvoiceList(InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        invoiceService.baseShowInvoiceList(dataViewProxy, showFormViewProxy, showInvoiceParam);
    }

    @Override
    public ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy,  RecognitionCheckReqExtParam reqParam) throws Exception {
        return invoiceService.recognitionCheckInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) throws Exception {
        return invoiceService.recognitionCheckInvoiceReturnJson(dynamicObjectProxy, reqParam);
    }

    @Override
    public EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams) {
        return invoiceService.editInvoice(dynamicObjectProxy, reqParams);
    }

    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        return invoiceService.autoQueryInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        return invoiceService.queryInvoiceJsonArrayBySerialNos(dataEntityProxy, queryInvoiceReqExtParam);
    }

    @Override
    public AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam) throws Exception {
        return invoiceService.asyncAiRecognition(dynamicObjectProxy, reqParam);
    }

    @Override
    public AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy, GetAiRecognitionResultReqExtParam reqParam) throws Exception {
        return invoiceService.getAiRecognitionResult(dynamicObjectProxy, reqParam);
    }
}
