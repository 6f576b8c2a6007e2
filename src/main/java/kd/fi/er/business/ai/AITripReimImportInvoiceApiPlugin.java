/*
 * Imports invoices picked in an AI chat into an existing travel reimbursement bill and replies
 * with a card that summarizes the bill. doAICommand checks the billId and invoceId parameters and
 * picks the PC and mobile form ids from the bill's billkind. It then opens a view and model for
 * the bill, queries invoices by the comma-separated serial numbers and hands them to a form plugin
 * loaded by reflection. getResponseModel saves the model, reloads the bill and builds the card.
 * The view, model and form id fields are set by doAICommand and read by getResponseModel, so the
 * latter depends on the former having filled them.
 */
package kd.fi.er.business.ai;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class AITripReimImportInvoiceApiPlugin extends AbstractBillWebApiPlugin {

    private Log logger= LogFactory.getLog(AITripReimImportInvoiceApiPlugin.class);
    /**
     * Set anew for each command in doAICommand and read afterwards by getResponseModel.
     */
    private IFormView view;
    private IDataModel model;
    /**
     * PC and mobile form ids: the standard trip bill forms by default, the grid forms when
     * billkind is 1. They are used to open the view and to build the bill link.
     */
    private String formId ;
    private String formidmob ;

    @Override
    public void doAICommand(AICommandEvent e) {
        super.doAICommand(e);
        long startTime = System.currentTimeMillis();
        Map<String, Object> params = e.getCommand().getParameter();
        logger.info("小K"+"AITripReimImportInvoiceApiPlugin入参"+params.toString());
        Object billIdObj = params.get("billId");
        Object invoceId = params.get("invoceId");
        ApiResult result = new ApiResult();
        // Both parameters are checked before any query, so a missing one ends the command with a
        // plain text reply instead of an exception.
        if(null == invoceId){
            String msg = ResManager.loadKDString("未传入发票序列号，请联系管理员。", "AITripReimImportInvoiceApiPlugin_5", "fi-er-business");
            result.setData(ErAiResponseModel.createTextResponse(msg));
            e.setResult(result);
            return;
        }
        if(null == billIdObj){
            String msg = ResManager.loadKDString("对话平台未传入差旅报销单，请联系管理员。", "AITripReimImportInvoiceApiPlugin_6", "fi-er-business");
            result.setData(ErAiResponseModel.createTextResponse(msg));
            e.setResult(result);
            return;
        }
        Long billId = Long.parseLong(billIdObj.toString());
        // Only billkind and id are read, just to confirm the bill exists and to choose the form
        // layout that opens it.
        DynamicObject load = QueryServiceHelper.queryOne("er_tripreimbursebill", "billkind,id",
                new QFilter[]{new QFilter("id","=",billId)});
        if(load==null){
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("未查询到差旅报销单，请检查单据是否存在。", "AITripReimImportInvoiceApiPlugin_0", "fi-er-business")));
            e.setResult(result);
            return;
        }
        int billkind = load.getInt("billkind");
        formId="er_tripreimbursebill";
        formidmob="er_tripreimbursebill_mob";
        // For example, billkind 1 opens er_tripreimbill_grid on PC and er_tripreim_grid_mb on
        // mobile; any other value keeps the standard forms.
        if(billkind==1){
            formId="er_tripreimbill_grid";
            formidmob="er_tripreim_grid_mb";
        }
        try {
            view = ErAIUtils.getView(formId);
            model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
            Map<String, Object> param = new HashMap<>();
            // 初始化param参数
            String[] split = StringUtils.split(invoceId.toString(), ",");
            // An invoceId of "A,B" becomes serialNos [A, B]; StringUtils.split drops empty tokens,
            // so "A,,B" gives the same list.
            param.put("serialNos", Arrays.asList(split));
            // Invoices are looked up for the pk of the bill's cost company as read from the model.
            param.put("invoiceOrgId", ErCommonUtils.getPk(ErAIUtils.getCostCompanyDO(model)));
            // 业务单据id
            param.put("billId", String.valueOf(model.getDataEntity().getPkValue()));
            param.put("pluginName", this.getClass().getName());
            // 通过序列号等查询发票信息
            try {
                // The invoice query runs against the bill entity held by the model, the same model
                // the imported invoices are written into and later saved from.
                List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService().
                        queryInvoicesBySerialNos(model.getDataEntity(true), param);
                // 调用发票插件
                Class<?> clazz = Class.forName("kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin");
                // The plugin class is resolved by name at run time, so a missing class or method
                // shows up as an exception caught just below.
                Method method1 = clazz.getMethod("setView", IFormView.class);
                Object obj = clazz.newInstance();
                Method method = clazz.getMethod("processInvoiceVO", List.class);
                // setView must run before processInvoiceVO so the plugin works on this view, whose
                // model getResponseModel saves.
                method1.invoke(obj,view);
                method.invoke(obj, invoiceVOs);
            } catch (Exception exception) {
                // Any failure in the lookup or import goes back to the chat as text built from the
                // exception message (the plugin's own one when the reflective call wraps it), and
                // the bill is not saved.
                String message = exception instanceof InvocationTargetException
                        ? ((InvocationTargetException) exception).getTargetException().getMessage() : exception.getMessage();
                result.setData(ErAiResponseModel.createTextResponse(message));
                e.setResult(result);
                return;
            }
            // Reached only after the import succeeded.
            ErAiResponseModel responseModel = getResponseModel(Long.parseLong(billId.toString()), params);
            logger.info(String.format("小K发票明细分录size:%1$s,小K返回小K下推生成的差旅报销单数据为：%2$s"
                    , model.getEntryRowCount("invoiceitementry"),SerializationUtils.toJsonString(responseModel)));
            result.setData(responseModel);
            e.setResult(result);
        } catch (Exception ex) {
            // Other failures are logged and answered with a plain failure text.
            logger.error(ex);
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimImportInvoiceApiPlugin_2", "fi-er-business")));
            e.setResult(result);
        } finally {
                // Runs on every exit from the try block, including the early return in the inner
                // catch.
                if (this.view != null){
                    this.view.close();
                }

        }
    }
/**
 * @description 保存单据并构造返回给小K的卡片数据
 * @param billId 单据id
 * @param params 指令参数
 * @return 卡片响应
 */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params) {

        // Saves the entity the imported invoices were written into, then reloads the bill by id so
        // the card shows stored values.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "er_tripreimbursebill",
                new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
        if (saveResult == null || !saveResult.isSuccess()) {
            logger.info("小K保存差旅报销单失败,单据id为:" + billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimImportInvoiceApiPlugin_2", "fi-er-business"));
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,model.getDataEntityType());
        final String msg="生成差旅报销单失败，请联系管理员。";

        // If the reload finds nothing, a generic failure text replaces the card.
        if(bill==null){
            logger.info("小K单据不存在，可能已被删除,单据id为:"+billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString(msg, "AITripReimImportInvoiceApiPlugin_2", "fi-er-business"));
        }
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id",billId);
        responseMap.put("description",bill.getString("description"));
        responseMap.put("from",bill.getString("rfrom")); // 启程城市编号
        responseMap.put("to",bill.getString("rto")); // 到达城市编号
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates default to empty strings so the card keys exist even when no row carries a date.
        responseMap.put("startdate","");
        responseMap.put("enddate","");
        // Each trip row overwrites the dates, so the last row with a date wins. When a row's own
        // value is null, the first sub-entry row that has trip2startdate or trip2enddate fills it
        // in.
        for(DynamicObject tripentry:tripentrys){
            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");
            if(null!=startdate){
                responseMap.put("startdate",sdf.format(startdate));
            }
            if(null!=enddate){
                responseMap.put("enddate",sdf.format(enddate));
            }
            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryentity:entryentitys){
                if(null==startdate){
                    startdate = entryentity.getDate("trip2startdate");
                    if(null!=startdate){
                        responseMap.put("startdate",sdf.format(startdate));
                    }
                }
                if(null==enddate){
                    enddate = entryentity.getDate("trip2enddate");
                    if(null!=enddate){
                        responseMap.put("enddate",sdf.format(enddate));
                    }
                }
            }
        }
        // 解析费用明细
        DynamicObjectCollection entryEntity = tripentrys.isEmpty() ? null : bill.getDynamicObjectCollection("tripentry")
                .get(0).getDynamicObjectCollection("entryentity");
        // Expense names and amounts come only from the first trip row's sub-entries, in row order,
        // so both arrays line up index by index.
        if(null!=entryEntity){
            // A row without an expense item gets a placeholder label in place of a name.
            String[] expenseitems = entryEntity.stream().map(v -> (null==v.getDynamicObject("expenseitem")?
                            ResManager.loadKDString("差旅项目：无", "AITripReimImportInvoiceApiPlugin_9", "fi-er-business"):
                    v.getDynamicObject("expenseitem").getLocaleString("name").getLocaleValue()))
                    .collect(Collectors.toList()).toArray(new String[0]);
            responseMap.put("expenseitems",expenseitems);
            // Missing amounts become zero and others are rounded half up to two places, e.g.
            // 12.345 becomes 12.35 and 12.344 becomes 12.34.
            BigDecimal[] reimamount = entryEntity.stream().map(v -> (null==v.getBigDecimal("entryamount")?
                            BigDecimal.ZERO:v.getBigDecimal("entryamount").setScale(2,BigDecimal.ROUND_HALF_UP)))
                    .collect(Collectors.toList()).toArray(new BigDecimal[0]);
            List<String> amounts = new ArrayList<>();
            DynamicObject currency = bill.getDynamicObject("currency");
            // With a currency, each amount is formatted as a string for the current user; without
            // one, the raw rounded BigDecimal array is sent, so the value type of reimamount
            // depends on the currency.
            if(currency!=null){
                for (BigDecimal bigDecimal : reimamount) {
                    amounts.add(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, bigDecimal));
                }
                responseMap.put("reimamount",amounts);
            }else{
                responseMap.put("reimamount",reimamount);
            }
        }
        // The device decides the bill link. Mobile gets a mobile.html form address, PC gets a
        // ShowBillForm action carrying serialized form data, and any other device gets no billUrl
        // key.
        String device = params.get("AI_DEVICE").toString(); // 终端
        switch (device) {
            case "APP_CHATBOT":// 移动端地址 // 苍穹-APP-APP_CHATBOT
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath());
                url.append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
                // The result reads like <context
                // path>mobile.html#/form/<formidmob>?billStatusValue=1&pkId=<bill
                // id>&returnDefaultHome=true&isAI=true&app=tra.
                url.append("billStatusValue=1&").append("pkId=").append(bill.getPkValue());
                url.append("&returnDefaultHome=true&isAI=true&app=tra");
                responseMap.put("billUrl", url);
                logger.info("小K生成的url为:"+url);
                break;
            case "CQ_CHATBOT":// PC端地址 // 苍穹-PC-CQ_CHATBOT
                String data = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", "ShowBillForm", data));
                break;
            default:
                break;
        }

        // The card body holds a single map, the one for this bill.
        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);

        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(ResManager.loadKDString("本次差旅您可以报销的费用详情如下，确认后即可提交。", "AITripReimImportInvoiceApiPlugin_10", "fi-er-business"));
        numCardModel.setCardBody(cardBody);

        // The card is tied to the cardId passed in the command parameters.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }
}
