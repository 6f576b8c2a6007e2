/*
 * Defines the invoice-cloud service contract for expense bills: opening import, list, edit and
 * attachment pages on PC and mobile, and calling the invoice cloud to validate, delete, save,
 * query and update invoices. The static getInstanceService picks the base implementation from
 * KingdeeInvoiceCloudConfig, which is XhInvoiceService when the Xh invoice cloud is enabled and
 * OutsideInvoiceService otherwise. When ErStdConfig names an extension class, that class wraps the
 * base implementation. Two default methods open simulator pages only in a development environment
 * with the matching simulator flag on, and report whether they did. The default
 * queryInvoicesBySerialNos that takes a form plugin returns null unless an implementation
 * overrides it.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.service.InvoiceServiceExtProxy;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>发票管理云接口服务类</p>
 * desc <p>用于发票管理云系统与差旅系统的交互</p>
 *
 */
@Deprecated
public interface InvoiceService {

    /**
     * Interface fields are implicitly public static final, so this one logger is shared by
     * getInstanceService and by any code that reads InvoiceService.logger.
     */
    public final static Log logger = LogFactory.getLog(InvoiceService.class);

    /**
     * <p>获取发票云接口服务实例</p>
     * 根据是否启用星瀚发票云选择实现类，配置了二开实现类时再进行包装
     *
     * @return kd.fi.er.business.invoicecloud.InvoiceService
     */
    @SdkDeprecated
    public static InvoiceService getInstanceService() {

        // Read before the try so both catch branches can put the configured class name into their
        // error message. An empty or null value means no extension, and the base service is
        // returned unchanged.
        final String extInvoiceServiceClass = ErStdConfig.getExtInvoiceServiceClass();
        // 如果配了扩展实现类，在加载完系统实现后，要加载并进行一次包装
        try {
            // 启用星瀚发票云与否使用不同的实现类
            InvoiceService invoiceService = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? XhInvoiceService.getInvoiceService() : OutsideInvoiceService.getInvoiceService();
            // 如果存在扩展二开类，则尝试加载
            if (StringUtils.isNotEmpty(extInvoiceServiceClass)) {
                // Loads the configured class by name. A missing class raises
                // ClassNotFoundException, which the first catch below handles.
                final Class extClass = Class.forName(extInvoiceServiceClass);
                // A class that loads but is not a subtype of InvoiceServiceExtProxy is ignored
                // without error, and the base service is returned as is.
                if (InvoiceServiceExtProxy.class.isAssignableFrom(extClass)) {
                    // 获取构造方法
                    final Constructor constructor = extClass.getConstructor(InvoiceService.class);
                    // getConstructor requires a public constructor taking exactly one
                    // InvoiceService. Without one it throws NoSuchMethodException, which ends in
                    // the generic catch rather than reaching this check.
                    if (constructor != null) {
                        //将默认实现类包装起来
                        final InvoiceService extInvoiceService = (InvoiceService) constructor.newInstance(invoiceService);
                        // The new instance gets the base service as its constructor argument, so
                        // the extension wraps it and can delegate to it. The cast needs the class
                        // to implement InvoiceService; otherwise the ClassCastException also goes
                        // to the generic catch.
                        if (extInvoiceService != null) {
                            // From here the caller receives the wrapper, not the base service.
                            invoiceService = extInvoiceService;
                        }
                    }
                }
            }
            // Reached both with and without an extension. Each call repeats the base selection
            // and, when an extension is configured, builds a new wrapper instance.
            return invoiceService;
        } catch (final ClassNotFoundException e) {
            // The message text is loaded through ResManager under key InvoiceService_5 of
            // fi-er-business, and the class name fills its %s placeholder.
            final String errorMsg = String.format(ResManager.loadKDString("未加载到发票云接口服务二开实现类%s，请检查。", "InvoiceService_5",
                    "fi-er-business", new Object[0]), extInvoiceServiceClass);
            // The cause is only logged. The thrown KDBizException carries the readable message but
            // not the original exception.
            logger.error(e);
            throw new KDBizException(errorMsg);
        } catch (final Exception e) {
            // Any other failure inside the try lands here with the InvoiceService_6 message. This
            // covers a missing one-argument constructor, a constructor that throws, a failed cast,
            // and an error while choosing the base service.
            final String errorMsg = String.format(ResManager.loadKDString("加载发票云接口服务二开实现类异常%s，请检查。", "InvoiceService_6",
                    "fi-er-business", new Object[0]), extInvoiceServiceClass);
            logger.error(e);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * <p>导入发票接口-PC端入口</p>
     * 一般用在单据上传附件的时候进行发票导入
     *
     * @param callBack
     */
    @Deprecated
    public void showImportInvoicePageInPC(final AbstractFormPlugin formPlugin, final IDataModel model,
            final CloseCallBack callBack, final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * <p>开发环境且开启了模拟器配置时，显示PC端模拟测试页面</p>
     *
     * @param callBack
     * @return 是否显示了模拟测试页面
     */
    @Deprecated
    default boolean showImportInvoicePageInPCTest(final AbstractFormPlugin formPlugin, final IDataModel model, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Both conditions are needed. Outside development, or with the PC simulator flag off,
        // nothing is shown, and false tells the caller that no page was opened.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            // PC端显示模拟测试页面。
            final Map<String, Object> customParam = new HashMap<>();
            // Opens form er_invoicecloudtest_pc with an empty custom parameter map; the other
            // FormModel arguments are fixed literals.
            final FormModel formModel = new FormModel("er_invoicecloudtest_pc", "", "14", true, customParam);
            // The title bar is hidden for the simulator page.
            formModel.setShowTitle(false);
            // The caller's callBack is used when given. For null, a new CloseCallBack is bound to
            // formPlugin with the form id er_invoicecloudtest_pc as its action id, so the close
            // event can still be recognised by that id.
            final CloseCallBack closeCallBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
            // ShowPageUtils opens the page from formPlugin with the chosen callback.
            ShowPageUtils.showPage(formModel, formPlugin, closeCallBack);
            // true signals that the simulator page was opened.
            return true;
        }
        return false;
    }

    /**
     * <p>查看发票列表接口-PC端</p>
     * 一般用在查看单据上传附件界面的发票列表查看
     *
     * @param formPlugin
     * @param model
     * @param serialNos
     * @param cfgBO
     * @param customParam
     */
    @Deprecated
    public void showInvoiceListInPC(final AbstractFormPlugin formPlugin, final IDataModel model, final Collection<String> serialNos,
            final InvoiceCloudCfgBO cfgBO, final Map<String, Object> customParam);

    /**
     * <p>查看发票列表接口-PC端</p>
     * 一般用在查看单据上传附件界面的发票列表查看
     *
     * @param fomView
     * @param serialNos
     * @param cfgBO
     * @param customParam
     */
    @Deprecated
    public void showInvoiceListInPC(final IFormView fomView, final Collection<String> serialNos,
            final InvoiceCloudCfgBO cfgBO, final Map<String, Object> customParam);

    /**
     * <p>更新发票状态接口</p>
     * 一般用在将发票状态更新为已报销
     *
     * @param bill
     * @param param
     * @throws Exception
     */
    @Deprecated
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(final DynamicObject bill, final UpdateInvoiceStatusParam param) throws Exception;

    /**
     * <p>发票校验接口</p>
     *
     * @param reqParam
     * @param customParam
     * @return kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam
     * @throws InvoiceCloudException
     */
    @Deprecated
    public ValidateInvocieRespParam validateInvoice(final ValidateInvocieReqParam reqParam, final Map<String, Object> customParam)
            throws InvoiceCloudException;

    /**
     * 费控影像调用影像云保存方法
     * @param reqParam
     * @param customParam
     * @return
     */
    @Deprecated
    public SaveVoucherResp saveVoucherToInvoiceCloud(final SaveVoucherRequestParam reqParam, final Map<String, Object> customParam);

    /**
     * 费控影像调用影像云删除方法
     * @param reqParam
     * @param customParam
     * @return
     */
    @Deprecated
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(final DeleteVoucherRequestParam reqParam, final Map<String, Object> customParam);

    /**
     * <p>费控影像删除接口</p>
     * 一般用于单据删除影像凭证
     *
     * @param bill
     * @param customParam
     * @return kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam
     * @throws InvoiceCloudException
     */
    @Deprecated
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(final DynamicObject bill, final Long picId, final Map<String, Object> customParam)
            throws InvoiceCloudException;

    /**
     * <p>通过单据和影像id删除发票和单据之间的关联（发票关联解除删除发票）</p>
     *
     * @param reqParam
     * @param bill
     * @param picId
     * @param customParam
     * @return kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam
     * @throws InvoiceCloudException
     */
    @Deprecated
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(final DeleteInvoiceReqParam reqParam, final DynamicObject bill, final Long picId, final Map<String,
            Object> customParam) throws InvoiceCloudException;

    /**
     * <p>发票云编辑发票接口</p>
     * 一般调用在各种PC端界面上弹出发票列表，点击某一条记录可以显示具体某张发票的编辑界面
     *
     * @param formPlugin
     * @param model
     * @param invoiceId
     * @param callBack
     * @param customParam
     */
    @Deprecated
    public void showEditInvoicePageInPC(final AbstractFormPlugin formPlugin, final IDataModel model, final String invoiceId,
            final CloseCallBack callBack, final Map<String, Object> customParam);

    /**
     * <p>导入发票接口-移动端入口</p>
     * 一般用在单据上传附件的时候进行发票导入
     *
     * @param callBack
     * @param importRequestParam
     */
    @SdkDeprecated
    public void showImportInvoicePageInMob(final AbstractFormPlugin formPlugin, final IDataModel model, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * <p>开发环境且开启了模拟器配置时，显示移动端模拟测试页面</p>
     *
     * @param callBack
     * @return 是否显示了模拟测试页面
     */
    @Deprecated
    default boolean showImportInvoicePageInMobTest(final AbstractFormPlugin formPlugin, final IDataModel model, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam) {
        // The mobile simulator has its own flag, separate from the PC one, and also applies only
        // in a development environment.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            // A mobile list parameter is used here instead of a FormModel. It lists
            // er_invoicedata_pre records inside the bos_moblisttabf7 form.
            final MobileListShowParameter parameter = new MobileListShowParameter();
            parameter.setBillFormId("er_invoicedata_pre");
            parameter.setFormId("bos_moblisttabf7");

            final Map<String, Object> paramMap = new HashMap<>();
            // The custom params carry formType "6", a needCallBack flag set to true, and a
            // localized form name loaded under key InvoiceService_2.
            paramMap.put("formType", "6");
            paramMap.put("needCallBack", Boolean.TRUE);
            paramMap.put("formName", ResManager.loadKDString("费用明细", "InvoiceService_2", "fi-er-business", new Object[0]));
            parameter.setCustomParams(paramMap);

            // Floating display with lookup enabled opens the list as a lookup list over the
            // current view.
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setLookUp(true);
            // Unlike the PC variant, this ignores the callBack argument. The close event always
            // returns to formPlugin under the fixed action id IMPORT_INVOICE_IN_MOB, so the plugin
            // must handle that id.
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
            parameter.setAppId("18XD+/5EDN8X");

            // The parameter is marked as already permitted before showForm opens it on
            // formPlugin's view.
            parameter.setHasRight(true);
            formPlugin.getView().showForm(parameter);

            return true;
        }
        return false;
    }

    /**
     * <p>查看发票列表接口-移动端</p>
     * 一般用在查看单据上传附件界面的发票列表查看
     *
     * @param formPlugin
     * @param model
     * @param serialNos
     * @param cfgBO
     * @param customParam
     */
    @Deprecated
    public void showInvoiceListInMob(final AbstractFormPlugin formPlugin, final IDataModel model, final Collection<String> serialNos,
            final InvoiceCloudCfgBO cfgBO, final Map<String, Object> customParam);

    /**
     * <p>根据发票ID列表查询发票接口</p>
     * <p>默认实现返回null</p>
     *
     * @param formPlugin
     * @param serialNos
     * @param costCompany 费用承担公司
     */
    @Deprecated
    default List<InvoiceVO> queryInvoicesBySerialNos(final AbstractFormPlugin formPlugin, final Collection<String> serialNos, DynamicObject costCompany) {
        // The default returns null rather than an empty list. Callers of implementations that do
        // not override it must check for null before iterating.
        return null;
    }

    /**
     * <p>根据发票ID列表查询发票代理dy接口</p>
     * <p>可以用在发票云单据和各个单据进行关联的时候调用</p>
     *
     * @param param
     * @param customParam
     */
    @Deprecated
    public List<InvoiceVO> queryInvoicesBySerialNos(final InvoiceServiceProxyDynamicObject param,
            final Map<String, Object> customParam);

    /**
     * This overload reads attachments through a form plugin; the next overload needs only the bill
     * object.
     */
    @Deprecated
    List<AttachVo> queryAttachments(final AbstractFormPlugin formPlugin);

    /**
     * Overload that needs only the bill DynamicObject, not a form plugin or view.
     */
    @Deprecated
    List<AttachVo> queryAttachments(final DynamicObject bill);

    /**
     * desc 删除影像-PC端入口
     *
     * @param callBack
     * @param importRequestParam
     */
    @Deprecated
    public void showDeleteAttachPageInPC(final AbstractFormPlugin formPlugin, final IDataModel model, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * desc 查看影像-PC端入口
     *
     * @param callBack
     * @param importRequestParam
     */
    @Deprecated
    public void showDeleteAttachPageInPC(final IFormView formPlugin, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * desc 删除影像-移动端入口
     *
     * @param callBack
     * @param importRequestParam
     */
    @Deprecated
    public void showDeleteAttachPageInMob(final AbstractFormPlugin formPlugin, final IDataModel model, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * desc 查看影像-移动端入口
     *
     * @param callBack
     * @param importRequestParam
     */
    @Deprecated
    public void showDeleteAttachPageInMob(final IFormView formPlugin, final CloseCallBack callBack,
            final ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * 查看影像PC端调用
     *
     * @param callBack
     * @param importRequestParam
     * @param view
     */
    @Deprecated
    void baseShowDeleteAttachmentInPc(final CloseCallBack callBack, final ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view);

    /**
     * 查看影像移动端调用
     *
     * @param callBack
     * @param importRequestParam
     * @param view
     */
    @Deprecated
    void baseShowDeleteAttachmentInMob(final CloseCallBack callBack, final ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view);


    /**
     * <p> 构建影像云关联列表PC端</p>
     */
    @Deprecated
    void baseShowInvoiceListInPc(final IFormView fomView, final IDataModel model, final Collection<String> serialNos,
            final InvoiceCloudCfgBO cfgBO, final Map<String, Object> customParam);

    /**
     * <p> 构建影像云关联列表移动端</p>
     */
    @Deprecated
    void baseShowInvoiceListInMob(final IFormView fomView, final IDataModel model, final Collection<String> serialNos,
            final InvoiceCloudCfgBO cfgBO, final Map<String, Object> customParam);

    /**
     * <p>发票辨真标准接口</p>
     */
    @Deprecated
    ValidateInvocieRespParam recognitionCheckInvoice(final RecognitionCheckReqParam reqParam) throws Exception;

    /**
     * Takes a list, so several edit requests go in one call and come back as a single
     * EditInvoiceResp.
     */
    @Deprecated
    EditInvoiceResp editInvoice(final List<EditInvoiceReqParam> reqParams);

    /**
     * 费控自动拉取影像接口
     *
     * @param serviceObject
     * @param reqParam
     * @return
     */
    List<InvoiceVO> autoQueryInvoice(final InvoiceServiceProxyDynamicObject serviceObject, final AutoQueryInvoiceReqParam reqParam);

    /**
     * Takes the same parameter types as queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject,
     * Map), but returns a fastjson JSONArray rather than a list of InvoiceVO.
     */
    JSONArray queryInvoiceJsonArrayBySerialNos(final InvoiceServiceProxyDynamicObject invoiceServiceProxyDynamicObject, final Map<String, Object> customParam);
}
