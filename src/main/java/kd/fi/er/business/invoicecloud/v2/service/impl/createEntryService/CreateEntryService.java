/*
 * Abstract base for services that write expense-detail rows from invoice data. It takes the page
 * model from the context's ext view and reads the org-offset flag. It also registers its own
 * InvoiceProcessResult under its class name. genExpenseItemEntry is a fixed template that wraps
 * the overridable createExpenseItemEntry with optional external before and after hooks from
 * InvoiceServiceFactory; the hook is chosen by the bill type of the view or its parent page.
 * Helpers guard model reads and writes by field existence, resolve seat grades and trim city
 * names, and process does nothing at this level.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

public abstract class CreateEntryService extends AbstractInvoiceService {
    private static final Log log = LogFactory.getLog(CreateEntryService.class);
    protected IDataModel dataModel;
    protected boolean isOrgOffset;

    /**
     * Not set anywhere in this class; it holds whatever a caller last passed to
     * setCurSelectedItem.
     */
    protected DynamicObject curSelectedItem = null;//当前选择的费用项目
    protected Set<Long> expenseEntryIds = new HashSet<Long>();
    /**
     * Collects one message per logged entry step; shared with the context through the result map.
     */
    protected InvoiceProcessResult ipr;//发票处理结果


    public CreateEntryService(InvoiceContext invoiceContext){
        super(invoiceContext);
        // The hooks and the set/get helpers all act on this ext-view model, while
        // getTripEntryDynamicObject reads the plain view's model instead.
        dataModel = invoiceContext.getExtView().getModel();
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        // Keyed by the runtime class name, so each concrete subclass gets its own entry; a second
        // instance of the same class on one context replaces the first one's entry.
        invoiceContext.getInvoiceResult().put(this.getClass().getName() , ipr);
    }


    /**
     * Clears InvoiceUtils2's cached relations so a subclass starts building rows from fresh
     * relation data.
     */
    protected void initRelation(){
        InvoiceUtils2.clearCacheRelation();
    }
    @Override
    public void process() {

    }


    /**
     * Final so the order cannot change: before hook, row creation, after hook. The hooks get the
     * same rowIndex and parentIndex the row is written with; for trip bills parentIndex also
     * selects the trip row, and -1 means the current one.
     */
    protected final void genExpenseItemEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {

        //生成费用明细分录前置服务
        executeBeforeCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex,parentIndex);

        //生成费用明细分录
        createExpenseItemEntry(expenseEntryBO,rowIndex, parentIndex);

        //生成费用明细分录后置服务
        executeAfterCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex, parentIndex);
    }

    /**
     * 创建费用明细分录
     */
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO,int rowIndex, int parentIndex){
        // The base version only records the step; subclasses override it to actually write the
        // row.
        logEntry(expenseEntryBO, rowIndex, parentIndex, ResManager.loadKDString("【发票导入】创建报销明细", "EM-D-618730", "fi-er-business", new Object[0]));
    }

    public DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }
    /**
     * 根据类型调用不同的服务
     */
    private final void executeBeforeCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO,
                                                       int rowIndex, int parentIndex) {
        try{
            // With no hook service registered the method returns quietly and creation goes on
            // without it.
            IBeforeCreateExpenseItemEntryService beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(IBeforeCreateExpenseItemEntryService.class);
            if(beforeCreateExpenseService == null){
                return;
            }
            IFormView view = invoiceContext.getView();

            InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
            DataModelProxy modelProxy = new DataModelProxy(dataModel);
            log.info("【发票导入】调用费用明细生成前置服务前：" + expenseEntryBO);
            logEntry(expenseEntryBO,rowIndex,parentIndex, ResManager.loadKDString("【发票导入】创建报销明细前置服务前", "EM-D-621537", "fi-er-business", new Object[0]));

            // Checked in this order and exclusive: a trip bill never reaches the public/daily
            // branch. A bill of none of these types gets no hook call but is still logged before
            // and after.
            if(isTripBill(view)){
                // May be null when neither the view nor its ancestors have a trip entry grid; the
                // hook receives it as is.
                DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForTrip(contextProxy, modelProxy, tripEntry, expenseEntryBO,
                        rowIndex, parentIndex);
            } else if(isPublicBill(view) || isDailyBill(view)){
                beforeCreateExpenseService.beforeCreateExpenseItemEntry(contextProxy, modelProxy, expenseEntryBO,
                        rowIndex);
            } else if(isPool(view)){
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForExpensePool(contextProxy, modelProxy, expenseEntryBO);
            }
            log.info("【发票导入】调用费用明细生成前置服务后：" + expenseEntryBO);
            logEntry(expenseEntryBO, rowIndex, parentIndex, ResManager.loadKDString("【发票导入】创建报销明细前置服务后", "EM-D-225323", "fi-er-business", new Object[0]));
        }catch (Exception e){
            log.error("【发票导入】调用第三方明细生成前置服务异常:", e);
            // Any failure in the hook, including a business exception it threw itself, is
            // rewrapped with error code "0" and its message, which stops the row from being
            // created.
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }
    /**
     * 根据类型调用不同的服务
     */
    private final void executeAfterCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO,
                                                       int rowIndex, int parentIndex) {
        try{
            IAfterCreateExpenseItemEntryService afterCreateExpenseEntry = InvoiceServiceFactory.getSingletonService(IAfterCreateExpenseItemEntryService.class);
            if(afterCreateExpenseEntry == null){
                return;
            }
            IFormView view = invoiceContext.getView();
            InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
            // The after hook gets AfterDataModelProxy rather than the DataModelProxy used before
            // creation.
            AfterDataModelProxy dataModelProxy = new AfterDataModelProxy(dataModel);

            log.info("【发票导入】调用费用明细生成后置服务前ExpenseEntryBO:" + expenseEntryBO);

            // Same dispatch as the before hook; here only the plain logger records the BO, and
            // nothing goes into the process result.
            if(isTripBill(view)){
                DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForTrip(contextProxy, dataModelProxy, tripEntry, expenseEntryBO,
                        rowIndex, parentIndex);
            } else if(isPublicBill(view) || isDailyBill(view)){

                afterCreateExpenseEntry.afterCreateExpenseItemEntry(contextProxy, dataModelProxy, expenseEntryBO,
                        rowIndex);
            } else if(isPool(view)){
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForExpensePool(contextProxy, dataModelProxy, expenseEntryBO);
            }

            log.info("【发票导入】调用费用明细生成后置服务后ExpenseEntryBO:" + expenseEntryBO);

        }catch (Exception e){
            log.error("【发票导入】调用第三方明细生成后置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * True when either this form or the page that opened it is a trip reimbursement; with no
     * parent view the parent id stays "" for the check. Each of these type checks repeats the
     * parent lookup.
     */
    private boolean isTripBill(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(parentEntityId);
    }

    private boolean isPublicBill(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(parentEntityId);
    }

    private boolean isDailyBill(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(parentEntityId);
    }

    private boolean isPool(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        // The pool case covers both trip record and expense record bills, on the form or its
        // parent.
        return ErEntityTypeUtils.isTripRecordBill(entityId) || ErEntityTypeUtils.isExpenseRecordBill(entityId) || ErEntityTypeUtils.isTripRecordBill(parentEntityId) || ErEntityTypeUtils.isExpenseRecordBill(parentEntityId);
    }

    /**
     * Searches up to two levels up for a model with a trip entry grid: the view's own model, then
     * the parent page, then the grandparent.
     */
    private DynamicObject getTripEntryDynamicObject(int tripIndex) {
        IFormView view = invoiceContext.getView();
        IDataModel dataModel = view.getModel();
        if(dataModel.getProperty("tripentry") == null){
            dataModel = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel();
        }
        if(dataModel !=null && dataModel.getProperty("tripentry") == null){
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if(parentView !=null) {
                dataModel = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId()).getModel();
            }
        }

        if(dataModel !=null && dataModel.getProperty("tripentry") != null){
            // A tripIndex of -1 means no explicit row, so the grid's current row is used.
            if(tripIndex != -1){
                return dataModel.getEntryEntity("tripentry").get(tripIndex);
            }
            int currentRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
            return dataModel.getEntryEntity("tripentry").get(currentRowIndex);
        }
        return null;
    }
    /**
     * 获取座位等级
     */
    Set getSeatGradle(ExpenseEntryBO expenseEntryBO, DynamicObject expenseItemDO, RefObject<String> attrRef) {
        String attribute = "";
        if(expenseItemDO!=null){
            attribute =  expenseItemDO.getString("attribute");
        }
        log.info(String.format("属性：%1$s 座位等级：%2$s", attribute, SerializationUtils.toJsonString(expenseEntryBO.getSeatGrades())));
        Set<String> seatGrade = new HashSet<>(16);
        Map<String, Set<String>> seatGradeBO = expenseEntryBO.getSeatGrades();

        // Returns an empty set before attrRef is touched, so the caller's reference keeps its
        // previous value.
        if(seatGradeBO == null){
            return seatGrade;
        }

        if (StringUtils.equals(attribute, "2")) {
            seatGrade = seatGradeBO.get("2");
        } else if (StringUtils.equals(attribute, "4")) {
            seatGrade = seatGradeBO.get("4");
        } else if (StringUtils.equals(attribute, "7")) {
            seatGrade = seatGradeBO.get("7");
        } else {
            List<Set> list = seatGradeBO.values().stream().filter(m -> m.size() > 0).collect(Collectors.toList());
            // With several non-empty sets the result stays empty and the attribute stays
            // unresolved; with none, the same happens silently.
            if(list .size() >1){//存在多种类型交通工具
                log.info("存在不同类型交通工具的座位等级，座位等级字段不赋值");
            }else if(list.size() == 1){
                seatGrade = list.get(0);
                // Uses the same non-empty filter as above, so with exactly one match this key
                // belongs to the chosen set.
                attribute = seatGradeBO.entrySet().stream().filter(m -> m.getValue().size() > 0
                ).findFirst().get().getKey();
            }
        }
        attrRef.setValue(attribute);
        return seatGrade;
    }
    /**
     * 为 model 设置值 存在判断
     */
    public void setValueIfExist(String name, Object value, int rowIndex, int parentIndex) {
        if (dataModel.getProperty(name) != null) {
            dataModel.setValue(name, value,rowIndex,parentIndex);
        }
    }
    /**
     * 为 model 设置值 存在判断
     */
    public void setValueIfExist(String name, Object value, int rowIndex) {
        if (dataModel.getProperty(name) != null) {
            dataModel.setValue(name, value,rowIndex);
        }
    }

    /**
     * 为 model 设置值 存在判断
     */
    public void setValueIfExist(String name, Object value) {
        if (dataModel.getProperty(name) != null) {
            dataModel.setValue(name, value);
        }
    }

    /**
     * Returns null both when the field is absent and when its value is null; callers can't tell
     * the two apart.
     */
    public Object getValueIfExist(String name){
        if (dataModel.getProperty(name) != null) {
            return dataModel.getValue(name);
        }
        return null;
    }

    public Object getValueIfExist(String name , int rowIndex){
        if (dataModel.getProperty(name) != null) {
            return dataModel.getValue(name,rowIndex);
        }
        return null;
    }

    public Object getValueIfExist(String name , int rowIndex , int parentIndex){
        if (dataModel.getProperty(name) != null) {
            return dataModel.getValue(name,rowIndex,parentIndex);
        }
        return null;
    }

    /**
     * 如果是带市的去掉市字，并去掉特别行政区
     */
    protected String subStringCity(String cityName) {
        if (StringUtils.isEmpty(cityName)) {
            return "";
        }
        String result = cityName;
        String cityRes = ResManager.loadKDString("市",
                "CreateNewTripItemEntryServiceImpl_0", "fi-er-business", new Object[0]);
        String specCityRes = ResManager.loadKDString("特别行政区",
                "CreateNewTripItemEntryServiceImpl_1", "fi-er-business", new Object[0]);
        if (result.endsWith(cityRes)) {
            // Drops the whole city suffix resource, whatever its length.
            result = result.substring(0, result.length() - cityRes.length());
        }
        // Removed wherever it occurs, not just at the end.
        result = result.replace(specCityRes, "");
        return result;
    }

    /**
     * 记录操作日志
     */
    private void logEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex, String desc){

        //费用明细摘要日志
        JSONObject jsonObj = (JSONObject) JSON.toJSON(expenseEntryBO);
        // The indices are added to the JSON copy only; the BO itself is not changed.
        jsonObj.put("rowIndex",rowIndex);
        jsonObj.put("parentIndex" ,parentIndex);
        ipr.getProcessResult().add(new InvoiceProcessMessage(desc + ": " + jsonObj.toJSONString() , "result"));


        if (!invoiceContext.getInvoiceConfig().isOutLog())
            return;
        InvoiceLogUtils.insertLog(
                InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,
                "",
                desc,
                jsonObj.toJSONString());
        log.info(desc + "："+jsonObj.toJSONString());
    }

}
