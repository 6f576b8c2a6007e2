/*
 * Base for tax-distribution handlers on an expense form. getHandler picks the concrete class from
 * a registry keyed by the configured share type, after first merging any custom classes named in a
 * JSON config. An instance captures the form, the selected expense and invoice rows, the tax rates
 * of the selected invoices and the amount check type when it is built. beforeHandleTaxDistribution
 * compares linked expense and invoice totals and the rates, and cancels the event with a message
 * when distribution should not proceed. setTax writes a per-row tax map into the selected expense
 * rows, and afterDistribution refreshes the affected entry views.
 */
package kd.fi.er.business.tax.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tax.model.BeforeHandleEvent;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 抽象的拆分税额处理器
 *
 */
@SdkPublic()
public abstract class AbstractTaxDistributionHandler implements TaxDistributionHandler {

    private static final Log log = LogFactory.getLog(AbstractTaxDistributionHandler.class);
    /**
     * Shared static registry from share type to handler class; putHandler mutates it on every
     * getHandler call, so config entries can override the built-in keys "1", "2" and "3".
     */
    private static final Map<String, Class<? extends AbstractTaxDistributionHandler>> handlers;

    private final IFormView formView;
    /**
     * Supplies the entity keys and field names used to read and write expense rows.
     */
    private final InvoiceBillMappingType mappingType;
    // 金额校验类型，决定比较的费用金额字段和发票金额字段
    private final String amountCheckType;
    // 已勾选的费用明细行
    private final Set<Long> selectExpenseRowIds;
    // 已勾选的发票行
    private final Set<Long> selectInvoiceRowIds;
    // 已勾选发票中的税率
    private final Set<String> taxRateStrSet;

    static {
        handlers = Collections.synchronizedMap(new HashMap<>());
        handlers.put("1", EqualsTaxDistributionHandler.class);
        handlers.put("2", LessThanPartOfTaxDistributionHandler.class);
        handlers.put("3", LessThanAllTaxDistributionHandler.class);
    }

    public static AbstractTaxDistributionHandler getHandler(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        // Custom handlers are merged on each call, so a config change takes effect without a
        // restart.
        putHandler();
        String type = ErStdConfig.taxShareType();
        Class<? extends AbstractTaxDistributionHandler> aClass = handlers.get(type);
        if(aClass == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未定义的税分配类型：%1$s",
                    "ER-D-566346", "fi-er-business"), type));
        }
        try {
            // A registered class must expose a public constructor taking (IFormView, Set, Set);
            // otherwise creation fails and surfaces as a KDBizException.
            Constructor<? extends AbstractTaxDistributionHandler> constructor = aClass
                    .getConstructor(IFormView.class, Set.class, Set.class);
            return constructor.newInstance(formView, selectExpenseRowIds, selectInvoiceRowIds);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "创建税分配处理器失败：%1$s", "ER-D-124282", "fi-er-business"), e.getMessage()));
        }
    }

    /**
     * 加载配置中自定义的税分配处理类
     */
    public static void putHandler() {
        // Expected as a JSON object whose keys are share types and whose values are fully
        // qualified class names.
        String relateExtService = ErStdConfig.getDistributeExtService();
        if (StringUtils.isNotEmpty(relateExtService)) {
            try {
                JSONObject jsonObject = JSON.parseObject(relateExtService);
                Set<Map.Entry<String, Object>> entrySet = jsonObject.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    String value = entry.getValue().toString();
                    Class<?> aClass = Class.forName(value);
                    // Classes that are not subclasses of this handler are ignored rather than
                    // registered.
                    if (AbstractTaxDistributionHandler.class.isAssignableFrom(aClass)) {
                        handlers.put(key, (Class<? extends AbstractTaxDistributionHandler>) aClass);
                    }
                }
            } catch (Exception e) {
                // Any parse or class-loading failure stops the loop, keeping entries already
                // registered and skipping the rest.
                log.error(e);
            }

        }
    }

    public AbstractTaxDistributionHandler(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        this.formView = formView;
        this.selectExpenseRowIds = selectExpenseRowIds;
        this.selectInvoiceRowIds = selectInvoiceRowIds;

        // Must follow the assignment of selectInvoiceRowIds, because getInvoiceTaxRate filters
        // invoice rows by that set; the rates are a snapshot of the invoice entry at construction.
        this.taxRateStrSet = getInvoiceTaxRate();
        this.amountCheckType = ErStdConfig.getInvoiceAmountCheck();
        this.mappingType = ErEntityTypeUtils.getInvoiceMappingType(formView);
    }

    public IFormView getFormView() {
        return formView;
    }

    public InvoiceBillMappingType getMappingType() {
        return mappingType;
    }

    public Set<Long> getSelectExpenseRowIds() {
        return selectExpenseRowIds;
    }

    public Set<Long>  getSelectInvoiceRowIds() {
        return selectInvoiceRowIds;
    }

    public String getAmountCheckType() {
        return amountCheckType;
    }

    public Set<String> getTaxRateStrSet() {
        return taxRateStrSet;
    }

    @Override
    public void beforeHandleTaxDistribution( BeforeHandleEvent event) {
        IDataModel model = formView.getModel();
        // 费用明细视图和发票视图下的全部关联关系
        Map<Long, InvoiceRelation> expAllRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_EXPENSE, mappingType);
        Map<Long, InvoiceRelation> invAllRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_INVOICE, mappingType);

        BigDecimal totalExpenseAmount = BigDecimal.ZERO;
        BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
        String[] compareFields = getCompareFields();
        // The two keys depend on amountCheckType, as chosen by getCompareFields.
        String EXP_AMOUNT_KEY = compareFields[0];
        String INV_AMOUNT_KEY = compareFields[1];
        for (Map.Entry<Long, InvoiceRelation> relationEntry : expAllRelationGroup.entrySet()) {
            InvoiceRelation relation = relationEntry.getValue();
            if (relation == null) {
                continue;
            }
            int rowIndex = relation.getMainViewRowIndex();
            int parentIndex = relation.getMainViewParentIndex();
            // Nested expense entries need both the row index and its parent index to locate the
            // row.
            DynamicObject expEntity = model.getEntryRowEntity(mappingType.expenseEntityKey, rowIndex, parentIndex);
            BigDecimal expenseAmount = getObjValue(expEntity, EXP_AMOUNT_KEY);
            if (expenseAmount != null) {
                totalExpenseAmount = totalExpenseAmount.add(expenseAmount);
            }
        }
        for (Map.Entry<Long, InvoiceRelation> relationEntry : invAllRelationGroup.entrySet()) {
            InvoiceRelation relation = relationEntry.getValue();
            if (relation == null) {
                continue;
            }
            int rowIndex = relation.getMainViewRowIndex();
            DynamicObject invEntity = model.getEntryRowEntity("invoiceentry", rowIndex);
            BigDecimal invoiceAmount = getObjValue(invEntity, INV_AMOUNT_KEY);
            if (invoiceAmount != null) {
                totalInvoiceAmount = totalInvoiceAmount.add(invoiceAmount);
            }
        }
        // Positive when linked expenses exceed linked invoices; an excess of invoices never blocks
        // distribution.
        BigDecimal differAmount = totalExpenseAmount.subtract(totalInvoiceAmount);

        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectProperties = "id,number,sign,amtprecision";
        // This currency record is used only to format the difference in the message.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectProperties, new QFilter[] { queryFilter });
        BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
        // Example: expense 1000, invoice 980 and tolerance 10 give a difference of 20 > 10, so the
        // event is cancelled.
        if (differAmount.compareTo(diff) > 0) {
            String formatStr = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()), currency, differAmount);
            event.setMsg(String.format(ResManager.loadKDString("已关联发票的报销明细总额超出已关联的发票总额%s，"
                    + "不进行税额分摊。", "ER-D-504837", "fi-er-business"), formatStr));
            event.setCancel(true);
            return;
        }

        boolean supportDifTaxDistribute = ErStdConfig.isSupportMultiTaxDistribution();
        // 发票明细行的所关联的费用明细Id集合。
        List<InvoiceRelation> invRelations = InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_INVOICE, selectInvoiceRowIds);
        // Expense row ids linked to the selected invoice rows; exactly one id makes isOneForX
        // true.
        Set<Long> expRelIds = invRelations.stream().flatMap(rel -> rel.getOtherViewIds().stream()).collect(Collectors.toSet());

        boolean isOneForX = CollectionUtils.isNotEmpty(expRelIds) && expRelIds.size() == 1;
        log.info("税率：" + taxRateStrSet);
        // A single rate must be all digits: "13" passes, while "13.5" or "abc" cancels with a tip.
        if (taxRateStrSet.size() == 1) {
            String next = taxRateStrSet.iterator().next();
            if (!isInteger(next)) {
                log.info("异常税率。");
                event.setMsg(ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。",
                        "ER-D-264743", "fi-er-business"));
                event.setErrLevel("tip");
                event.setCancel(true);
                return;
            }
        }

        // 发票只关联一条费用明细且支持多税率分摊，或只有一种税率时，按规则执行分摊。
        if ((
                (isOneForX && supportDifTaxDistribute) || taxRateStrSet.size() <= 1)) {

        } else {
            // Reached when several rates exist and the single-expense multi-rate case does not
            // apply; the event is cancelled at tip level.
            log.info("发票信息存在多税率，不计算税额税额。");
            event.setMsg(ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。",
                    "ER-D-264743", "fi-er-business"));
            event.setErrLevel("tip");
            event.setCancel(true);
        }
    }

    @Override
    public void setTax(Map<Long, BigDecimal> taxDistribution) {
        IDataModel model = formView.getModel();
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, mappingType.expenseEntityKey);
        BigDecimal taxRate = BigDecimal.ZERO;
        // With several rates no single value applies, so the written tax rate stays zero; with
        // {"13"} it becomes 13.
        if (taxRateStrSet.size() == 1) {
            taxRate = new BigDecimal(taxRateStrSet.iterator().next());
        }

        DynamicObjectCollection expEntry = getRootEntry();
        // Selected rows missing from the index map are skipped and keep their values.
        for (Long selectExpenseRowId : selectExpenseRowIds) {
            DetailExpenseModel expenseModel = indexesMap.get(selectExpenseRowId);
            if (expenseModel != null) {
                int rowIndex = expenseModel.getRowIndex();
                int parentIndex = expenseModel.getParentIndex();
                DynamicObject expObj = this.getEntity(expEntry, rowIndex, parentIndex);
                // 设置税率
                setObjValue(expObj, "taxrate", taxRate);
                BigDecimal amount = getObjValue(expObj, mappingType.amountKey);
                BigDecimal taxAmount = taxDistribution.get(selectExpenseRowId);
                // 设置税额
                setObjValue(expObj, mappingType.taxAmountKey, taxAmount);
                // 设置审批税额
                setObjValue(expObj, mappingType.approveTaxKey, taxAmount);
                // 设置不含税金额
                setObjValue(expObj, mappingType.noTaxAmountKey, amount.subtract(taxAmount));
            }
        }
        // The rows were changed directly on the entry collection, so the model cache is updated to
        // pick up the new values.
        model.updateEntryCache(expEntry);
    }

    @Override
    public void afterDistribution() {
        // Only refreshes the display; the values were already written by setTax.
        formView.updateView(mappingType.expenseEntityKey);
        if(StringUtils.isNotEmpty(mappingType.expenseParentEntityKey)) {
            formView.updateView(mappingType.expenseParentEntityKey);
        }
    }

    /**
     * Must agree with getRootEntry: with a parent key the collection holds parent rows, so
     * parentIndex selects the parent and rowIndex the nested row.
     */
    protected DynamicObject getEntity(DynamicObjectCollection entry, int rowIndex, int parentIndex){
        if (StringUtils.isNotEmpty(mappingType.expenseParentEntityKey)) {
            return entry.get(parentIndex)
                    .getDynamicObjectCollection(mappingType.expenseEntityKey).get(rowIndex);
        } else {
            return entry.get(rowIndex);
        }
    }

    protected DynamicObjectCollection getRootEntry() {
        if (StringUtils.isNotEmpty(mappingType.expenseParentEntityKey)) {
            return formView.getModel().getEntryEntity(mappingType.expenseParentEntityKey);
        } else {
            return formView.getModel().getEntryEntity(mappingType.expenseEntityKey);
        }
    }

    private Set<String> getInvoiceTaxRate(){
        IDataModel model = formView.getModel();
        DynamicObjectCollection invEntry = model.getEntryEntity("invoiceentry");
        // Only invoice rows whose primary key is in the selected set contribute rates.
        Set<String> rateSet = (Set)invEntry.stream()
                .filter(inv -> this.selectInvoiceRowIds.contains(inv.getPkValue()))
                .map(inv -> inv.getString("alltaxrate")).collect(Collectors.toSet());
        // A row may hold several comma-separated rates: "6,13" and "13" together give {"6", "13"}.
        Set<String> collect = rateSet.stream()
                .flatMap(r -> Arrays.stream(r.split(",")))
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(collect)) {
            // No rates yields {"0"}, so callers see a single rate and treat it as zero.
            return Sets.newHashSet("0");
        }
        return collect;
    }

    protected String[] getCompareFields() {
        String[] compareFields = new String[2];
        // Type "1" compares the amount field with totalamount; any other value compares
        // curAmountKey with currtotalamount.
        if ("1".equals(amountCheckType)) {
            compareFields[0] = mappingType.amountKey;
            compareFields[1] = "totalamount";
        } else {
            compareFields[0] = mappingType.curAmountKey;
            compareFields[1] = "currtotalamount";
        }
        return compareFields;
    }

    protected void setObjValue(DynamicObject obj, String fieldName, Object value){
        // Fields absent from the row's type are skipped silently, so one handler can serve entries
        // with differing fields.
        if(obj.containsProperty(fieldName)){
            obj.set(fieldName, value);
        }
    }

    /**
     * Returns null for a missing field; the cast to T is unchecked, so callers must ask for the
     * stored type.
     */
    protected <T> T getObjValue(DynamicObject obj, String fieldName){
        if(obj.containsProperty(fieldName)){
            return (T)obj.get(fieldName);
        }
        return null;
    }

    public static boolean isInteger(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // Digits only: "13" is true, while "-1", "6.5" and " 13" are false.
        return str.matches("\\d+");
    }

    protected static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

}
