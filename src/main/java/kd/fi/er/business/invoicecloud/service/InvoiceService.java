/*
 * Defines the invoice cloud operations used by expense documents, such as import pages,
 * validation, vouchers, attachments, queries and AI recognition, plus the factory that chooses the
 * implementation. getInstanceService takes XhInvoiceService or OutsideInvoiceService depending on
 * KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud(). If ErStdConfig names an extension class
 * derived from InvoiceServiceExtProxy, the factory wraps that default in a new instance of it.
 * Most operations take a view proxy or a dynamic-object proxy plus one request parameter object.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Constructor;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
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
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public interface InvoiceService extends InvoiceTestFunctionService {

    /**
     * Fields in an interface are implicitly public static final, so this one logger is shared by
     * every implementation and by the static factory.
     */
    Log logger = LogFactory.getLog(InvoiceService.class);


    /**
     * @return 发票云调用接口服务：启用发票云对接时使用XhInvoiceService，否则使用OutsideInvoiceService；
     * 若配置了继承InvoiceServiceExtProxy的二开实现类，则由该实现类代理默认服务
     */
     static InvoiceService getInstanceService(){
         //查询二开实现发票云接口服务
         String extInvoiceServiceClass = ErStdConfig.getExtInvoiceServiceClass();
         // The default lookup and the reflective steps share this try, so any failure in either
         // one ends as a KDBizException whose message carries the configured class name.
         try {
             //默认获取发票云接口对接服务
             InvoiceService invoiceService = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ?
                     XhInvoiceService.getInvoiceService() : OutsideInvoiceService.getInvoiceService();
             //代理模式 扩展二开逻辑部分具体功能实现
             if (StringUtils.isNotEmpty(extInvoiceServiceClass)) {
                 // The configured value must be a fully qualified class name visible to this class
                 // loader; otherwise ClassNotFoundException goes to the first catch.
                 Class extClass = Class.forName(extInvoiceServiceClass);
                 // A class that loads but is not InvoiceServiceExtProxy or a subclass of it is
                 // skipped without error and the default service is returned. For example, a class
                 // that implements InvoiceService directly is never used.
                 if (InvoiceServiceExtProxy.class.isAssignableFrom(extClass)) {
                     //获取以原有接口实现类为参数的构造方法
                     Constructor constructor = extClass.getConstructor(InvoiceService.class);
                     if (constructor != null) {
                         // The default service is handed to the extension so that calls it does
                         // not override still reach the default; an exception thrown by its
                         // constructor arrives wrapped and is handled by the generic catch.
                         InvoiceService extInvoiceService = (InvoiceService) constructor.newInstance(invoiceService);
                         if (extInvoiceService != null){
                             invoiceService = extInvoiceService;
                         }
                     }
                 }
             }
             // When no extension class is configured, this is the default service unchanged; when
             // one is, a new extension instance is built on every call.
             return invoiceService;
         } catch (ClassNotFoundException e) {
             // ClassNotFoundException is caught before Exception because it is more specific,
             // which gives a distinct message for a class name that does not resolve.
             String errorMsg = String.format(ResManager.loadKDString("未加载到发票云接口服务二开实现类%s，请检查。", "InvoiceService_5", "fi-er-business", new Object[0]), extInvoiceServiceClass);
             logger.error(e);
             throw new KDBizException(errorMsg);
         } catch (Exception e) {
             // This catch covers a missing constructor, an abstract or inaccessible class, a
             // throwing constructor and failures from the default lookup; the cause is only logged
             // and is not attached to the thrown KDBizException.
             String errorMsg = String.format(ResManager.loadKDString("加载发票云接口服务二开实现类异常%s，请检查。", "InvoiceService_6", "fi-er-business", new Object[0]), extInvoiceServiceClass);
             logger.error(e);
             throw new KDBizException(errorMsg);
         }
     }


    void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam);


    /**
     * Declared with throws Exception, so every caller must handle or rethrow a checked exception.
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception;

    /**
     * 验真
     */
    ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) throws InvoiceCloudException;

    SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam requestExtParam);

    DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam deleteVoucherRequestParam);

    /**
     * Failures surface as the checked InvoiceCloudException rather than a generic Exception.
     */
    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam requestParam) throws InvoiceCloudException;

    void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy, ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam);

    void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam);

    List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam);

    List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject proxyDynamicObject, QueryAttachmentReqExtParam queryAttachmentReqExtParam);

    void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam);

    void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam);


    @Deprecated
    void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam);

    /**
     * Also abstract; baseShowInvoiceList routes every request that is not PC here.
     */
    @Deprecated
    void baseShowInvoiceListInMob(InvoiceServiceProxyView dataViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam);

    /**
     * 按PC端或移动端显示发票列表
     */
    default void baseShowInvoiceList(InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // isPc() alone decides the route; showFormViewProxy is not used by this default, and only
        // dataViewProxy reaches either method.
        if (showInvoiceParam.isPc()) {
            baseShowInvoiceListInPc(dataViewProxy,showInvoiceParam);
        } else {
            baseShowInvoiceListInMob(dataViewProxy,showInvoiceParam);
        }
    }

    /**
     * Ai识别增加发票验真结果
     */
    ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy,  RecognitionCheckReqExtParam reqParam) throws Exception;

    /**
     * Takes the same request type as recognitionCheckInvoice but returns a
     * RecognitionCheckInvoiceJsonRespParam.
     */
    RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) throws Exception;

    EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams);

    /**
     * Unlike the serial-number queries, this takes a request from the provider.param package and
     * declares no checked exception.
     */
    List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) ;


    /**
     * Takes the same arguments as queryInvoicesBySerialNos but returns a fastjson JSONArray
     * instead of InvoiceVO objects.
     */
    JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam);

    //---------异步Ai识别---------------

    /**
     * 发票异步识别
     */
    AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam) throws Exception;

    /**
     * 获取异步ai识别结果
     */
    AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy, GetAiRecognitionResultReqExtParam reqParam) throws Exception;

}
