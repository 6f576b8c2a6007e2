/*
 * Chooses, builds and runs the invoice-relate handler for a reimbursement form, covering
 * validation, rebuilding the relations and refreshing the view. A static map links each bill
 * mapping type class to a handler class. Three built-in pairs are loaded once, and entries from
 * the relate extension config are merged in on every getHandler call, replacing a built-in for the
 * same type. getHandler creates the chosen class through reflection, so every handler needs public
 * constructors with the exact parameter lists used here. The three interface phases all work on
 * the selected expense and invoice row ids held by the base service.
 */
package kd.fi.er.business.invoicecloud.relate.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.relate.AbstractRelateBusinessService;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.tax.handler.AbstractTaxDistributionHandler;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.PublicReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SdkPublic
public abstract class AbstractInvoiceRelateHandler extends AbstractRelateBusinessService implements InvoiceRelateHandler {

    private static final Log             log       = LogFactory.getLog(AbstractTaxDistributionHandler.class);

    /**
     * Keyed by the runtime class of the mapping type rather than the instance, so every mapping
     * object of the same class gets the same handler; a later put for a key replaces the earlier
     * handler class.
     */
    private static final Map<Class<? extends InvoiceBillMappingType> , Class<? extends AbstractInvoiceRelateHandler>> handlers = new ConcurrentHashMap<>();

    static {
        handlers.put(TripReimburseInvoiceMappingType.class, TripReimburseInvoiceRelateHandler.class);
        handlers.put(DailyReimburseInvoiceMappingType.class, DailyReimburseInvoiceRelateHandler.class);
        handlers.put(PublicReimburseInvoiceMappingType.class, PublicReimburseInvoiceRelateHandler.class);
    }

    public AbstractInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType) {
        super(formView, mappingType);
    }

    public AbstractInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, mappingType, selectExpenseRowIds, selectInvoiceRowIds);
    }

    public static AbstractInvoiceRelateHandler getHandler(IFormView formView) {
        return getHandler(formView, ErEntityTypeUtils.getInvoiceMappingType(formView));
    }

    /**
     * Reads the config as a JSON object whose keys are object identifiers, resolved to mapping
     * types, and whose values are fully qualified class names. Classes that do not extend this
     * class are skipped without notice. The try wraps the whole loop, so the first entry that
     * throws (bad JSON, unknown class) is logged and no later entries are registered.
     */
    public static void putHandler() {
        String relateExtService = ErStdConfig.getRelateExtService();
        if (StringUtils.isNotEmpty(relateExtService)) {
            try {
                JSONObject jsonObject = JSON.parseObject(relateExtService);
                Set<Map.Entry<String, Object>> entrySet = jsonObject.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // 对象标识
                    String key = entry.getKey();
                    // 自定义实现类名称
                    String value = entry.getValue().toString();
                    InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(key);
                    // 获取自定义实现类
                    Class<?> aClass = Class.forName(value);
                    if(AbstractInvoiceRelateHandler.class.isAssignableFrom(aClass)){
                        handlers.put(invoiceMappingType.getClass(),(Class<? extends AbstractInvoiceRelateHandler>) aClass);
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * The two-argument constructor is used when either id set is null, even if the other is given;
     * otherwise the four-argument one is used. getConstructor only finds public constructors with
     * these exact parameter types, so a custom handler without one fails here, and the reflective
     * error message is carried into the business exception.
     */
    public static AbstractInvoiceRelateHandler getHandler(IFormView formView, InvoiceBillMappingType mappingType, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        // 加载配置的自定义发票关联实现类
        putHandler();
        // The lookup uses mappingType.getClass(), so a subclass of a registered mapping type finds
        // no entry and raises the undefined-type error.
        Class<? extends AbstractInvoiceRelateHandler> aClass = handlers.get(mappingType.getClass());
        if (aClass == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未定义的发票关联类型：%1$s","ER-D-882773",
                    "fi-er-business", new Object[0]), mappingType));
        }
        try {
            if (selectExpenseRowIds == null || selectInvoiceRowIds == null) {
                Constructor<? extends AbstractInvoiceRelateHandler> constructor = aClass.getConstructor(new Class[]{IFormView.class, InvoiceBillMappingType.class});
                return constructor.newInstance(formView, mappingType);
            }
            Constructor<? extends AbstractInvoiceRelateHandler> constructor = aClass.getConstructor(new Class[]{IFormView.class, InvoiceBillMappingType.class, Set.class, Set.class});
            return constructor.newInstance(formView, mappingType, selectExpenseRowIds, selectInvoiceRowIds);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("创建发票关联处理器失败：%1$s", "ER-D-725066", "fi-er-business", new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * Same as passing null id sets, so the handler is built through its two-argument constructor.
     */
    public static AbstractInvoiceRelateHandler getHandler(IFormView formView, InvoiceBillMappingType mappingType) {
        return getHandler(formView, mappingType, null, null);
    }

    /**
     * Checks run in a fixed order. The first failure sets the message, the error level and cancel
     * on the event, then returns, so later checks never run. To pass the second check, either some
     * invoice rows must be selected or the selected expense rows must already have relations;
     * existing relations alone are enough to continue.
     */
    @Override
    public void beforeInvoiceRelate(BeforeRelateEvent event) {
        IDataModel model = getFormView().getModel();
        if (CollectionUtils.isEmpty(this.selectExpenseRowIds)) {
            String entityDisplayName = getEntryLocalName(getMappingType().expenseEntityKey);
            String msg = String.format(ResManager.loadKDString("请先选中“%1$s”后再关联。", "ER-D-168623", "fi-er-formplugin", new Object[0]), entityDisplayName);
            event.setMsg(msg);
            event.setErrLevel("error");
            event.setCancel(true);
            return;
        }
        List<InvoiceRelation> invoiceRelation = InvoiceUtils2.getInvoiceRelation(getFormView(), RelationMainView.VIEW_EXPENSE, this.selectExpenseRowIds);
        if (CollectionUtils.isEmpty(invoiceRelation) && CollectionUtils.isEmpty(this.selectInvoiceRowIds)) {
            String entityDisplayName = getEntryLocalName("invoiceentry");
            String msg = String.format(ResManager.loadKDString("请先至少选中一行“%1$s”，再进行关联。", "ER-D-583774",
                    "fi-er-formplugin", new Object[0]), entityDisplayName);
            event.setMsg(msg);
            event.setErrLevel("error");
            event.setCancel(true);
            return;
        }
        // 校验币别
        Set<Long> expCurrencySet = new HashSet<>();
        DynamicObjectCollection expenseEntry = model.getEntryEntity(getMappingType().expenseEntityKey);
        for (DynamicObject expenseObj : expenseEntry) {
            if (this.selectExpenseRowIds.contains(expenseObj.getPkValue())) {
                DynamicObject currency = (DynamicObject) getObjValue(expenseObj, getMappingType().entryCurrencyKey);
                expCurrencySet.add(ErCommonUtils.getPk(currency));
            }
        }
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        // Only invoice rows whose pk is in selectInvoiceRowIds contribute. Invoice currency is
        // read from invoicecurrency, while expense currency comes from the mapping's entry
        // currency key.
        Set<Long> invCurrencySet = invoiceEntry.stream().filter(invoice -> this.selectInvoiceRowIds.contains(invoice.getPkValue())).map(invoice -> {
            DynamicObject invoiceCurrencyObj = (DynamicObject) getObjValue(invoice, "invoicecurrency");
            return ErCommonUtils.getPk(invoiceCurrencyObj);
        }).collect(Collectors.toSet());
        checkCurrency(event, expCurrencySet, invCurrencySet);
        // 是否允许关联不同类型的费用单
        checkAllowMapDifType(event);
    }

    /**
     * The changed row ids are captured before the old relations are deleted and new ones built,
     * and those captured sets drive the entry updates at the end. The invoice type cache for this
     * mapping type is cleared after the rebuild and before the entries are updated.
     */
    @Override
    public void handleInvoiceRelate() {
        Set<Long> hasChangeExpenseRowIds = getHasChangeExpenseRowIds();
        Set<Long> hasChangeInvoiceRowIds = getHasChangeInvoiceRowIds();
        delOldInvoiceRelation();
        buildNewInvoiceRelation();
        // 清除发票类型缓存关系
        InvoiceUtils2.clearInvoiceTypeCacheRelation(getMappingType());
        updateExpenseEntry(hasChangeExpenseRowIds);
        updateInvoiceEntry(hasChangeInvoiceRowIds);
    }

    @Override
    public void afterInvoiceRelate() {
        // Refreshes the relation entry, this mapping type's expense entry and the invoice entry so
        // the form shows the rebuilt relations.
        getFormView().updateView("invoiceandexpense");
        getFormView().updateView(getMappingType().expenseEntityKey);
        getFormView().updateView("invoiceentry");
        // Both selections being non-empty counts as a relate. If either is empty the message
        // reports an unrelate instead; for example, expense rows selected with no invoice rows
        // reports a successful cancel.
        if (!CollectionUtils.isEmpty(this.selectExpenseRowIds) && !CollectionUtils.isEmpty(this.selectInvoiceRowIds)) {
            getFormView().showSuccessNotification(ResManager.loadKDString("关联成功。", "ER-D-677222",
                    "fi-er-business", new Object[0]));
        } else {
            getFormView().showSuccessNotification(ResManager.loadKDString("取消关联成功。", "ER-D-636015",
                    "fi-er-business", new Object[0]));
        }
    }

}
