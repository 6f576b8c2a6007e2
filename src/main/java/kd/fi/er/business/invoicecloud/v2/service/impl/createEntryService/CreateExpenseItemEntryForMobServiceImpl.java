/*
 * Fills the "expenseentryentity" rows of dataModel from the ExpenseEntryBO list held by the
 * InvoiceContext. process drops near-zero amounts and sorts the rest by happen date. For each
 * entry it reuses the existing row whose id equals the entry id, or appends a new row, then passes
 * the row to the inherited genExpenseItemEntry. The createExpenseItemEntry override sends trip
 * business entries down a short path that only stamps id, source and invoice numbers, and all
 * others down the normal path. The normal path writes type, date, currency and rate, amounts, tax
 * and cost bearer, with cost bearer taken from curSelectedItem first and from pDataModel second.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

public class CreateExpenseItemEntryForMobServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);
    public static final String EXPENSE_ITEM_ENTRY = "expenseentryentity";
    /**
     * Second model, read only for costdept and costcompany; those fill the row's cost bearer when
     * it is still empty after any copy from curSelectedItem.
     */
    private IDataModel pDataModel;

    /**
     * Sets neither curSelectedItem nor isOrgOffset; callers that need copying or a deduction
     * setting use the longer constructors.
     */
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.pDataModel = pDataModel;
    }

    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        // The deduction switch comes from the invoice config here, while the deprecated overload
        // below takes it from the caller.
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    @Deprecated
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem, boolean isOrgOffset) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();

        // 如没有任何有效发票,则不进行任何操作
        if (expenseEntryBOs.size() <= 0) {
            // An empty list ends here, but a list holding only zero amounts goes on and simply
            // creates no rows after the filter. The filter keeps amounts whose absolute value
            // exceeds 0.000001, so -5 is kept and 0.0000005 is dropped.
            log.info("未导入任何有效发票");
            return;
        }
        // 过滤金额为0的费用明细
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0)
                .collect(Collectors.toList());
        // 获取明细已存在的发票分录
        DynamicObjectCollection expenseEntry = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);
        // Maps each existing row's id to its position. The map is built once and not updated, so
        // only rows that existed before the loop can be reused.
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntry.size());
        for (int i = 0; i < expenseEntry.size(); i++) {
            rowIndexByEntryId.put(expenseEntry.get(i).getLong("id"), i);
        }

        // 按发票日期进行排序
        expenseEntryExcludeZeroBOs.sort((entry1, entry2) -> ObjectUtils
                .defaultIfNull(entry1.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))
                .compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))));

        // Rows are handled in ascending happen date, with a null date counted as today, so an
        // undated invoice lands after past dates and before future ones. A known entry id reuses
        // that row index, any other id appends a new row, and -1 is passed as the parent index.
        for (ExpenseEntryBO expenseEntryBO : expenseEntryExcludeZeroBOs) {
            // 生成发票分录
            int rowIndex;
            if (rowIndexByEntryId.containsKey(expenseEntryBO.getEntryId())) {
                rowIndex = rowIndexByEntryId.get(expenseEntryBO.getEntryId());
            } else {
                rowIndex = dataModel.createNewEntryRow(EXPENSE_ITEM_ENTRY);
            }

            // 创建分录(费用承担部门、费用承担公司、项目)默认使用第一页签公司、部门和项目
            genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, -1);
        }

        // 给分录加日志
        if (invoiceContext.getInvoiceConfig().isOutLog()) {
            // Only rows whose primary key was gathered into expenseEntryIds during this run are
            // serialized into the import log.
            List<DynamicObject> collect = expenseEntry.stream().filter((entry) -> expenseEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", "create", SerializationUtils.toJsonString(collect));
        }
    }

    /**
     * Runs the base logic first, then chooses the path by itemFrom: TripBusiness gets only
     * identity and invoice numbers, every other value gets the full normal fill.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        super.createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);

        String itemFrom = expenseEntryBO.getItemFrom();
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        } else {
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        // Setting the row id to the entry id is what lets a later process call find this row
        // through rowIndexByEntryId instead of appending a second one. The id also goes into
        // expenseEntryIds for the log filter.
        expenseEntryIds.add(expenseEntryBO.getEntryId());
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());

        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), rowIndex);

        // 设置发票代码、发票号码
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);
    }

    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        // Same id stamping as the trip path, for the same reason.
        expenseEntryIds.add(expenseEntryBO.getEntryId());
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());

        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);

        // 发票类型、发票日期、费用明细
        setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        setValueIfExist("invoicetypeiditem",expenseEntryBO.getInvoiceTypeId(), rowIndex);
        dataModel.setValue("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);

        // 将第一页签的数据复制下来
        if (Objects.nonNull(curSelectedItem)) {
            // Copying runs before the fallback further down, so the cost department and company
            // from pDataModel only fill values the selected row left empty.
            copyItem(rowIndex, expenseEntryBO);
        }

        // 币别、汇率
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);

        // 获取汇率
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(
                expenseEntryBO.getEntryCurrencyId(), dataModel, expenseEntryDO, 0);
        // Missing map entries default to quote type "0" and rate 1, so the row never receives a
        // null rate from this step.
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);

        // expquotetype is written only when the form defines that property.
        if (Objects.nonNull(dataModel.getProperty("expquotetype"))) {
            dataModel.setValue("expquotetype", quoteType, rowIndex);
        }
        dataModel.setValue("exchangerate", exchangeRate, rowIndex);

        BigDecimal expenseAmount = expenseEntryBO.getTotalAmount();
        dataModel.setValue("expenseamount", expenseAmount, rowIndex);
        // 核定金额默认取申请金额
        dataModel.setValue("expeapproveamount", expenseAmount, rowIndex);

        // 机建燃油费
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);

        // 费用承担部门、费用承担公司为空时取表头的值
        Object entrycostdept = dataModel.getValue("entrycostdept", rowIndex);
        // Fallback for an empty cost department: the primary key of pDataModel's costdept. The
        // company below follows the same rule.
        if (null == entrycostdept) {
            dataModel.setValue("entrycostdept", ErCommonUtils.getPk(pDataModel.getValue("costdept")), rowIndex);
        }
        Object entrycostcompany = dataModel.getValue("entrycostcompany", rowIndex);
        if (null == entrycostcompany) {
            dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(pDataModel.getValue("costcompany")), rowIndex);
        }

        // 税率、发票税额、不含税金额
        if (!isOrgOffset) {
            // Without org offset the row carries no tax, and the pre-tax amount is the full total.
            dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
        } else {
            // The stored rate is scaled to percent, so 0.13 becomes 13; the pre-tax amount is the
            // entry's not-including-tax amount.
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex);
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
        }

        // 是否专票
        dataModel.setValue("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex);
        // 税额分类码
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);
        // 发票号码联、发票代码联
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);

        // 费用品名
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null) {
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }

        // A row counts as deductible only when both the invoice and the org setting allow it;
        // getIsOffset true with isOrgOffset false gives false.
        boolean isOffset = expenseEntryBO.getIsOffset() && isOrgOffset;

        // 是否抵扣：先在初始化状态下赋相反值，再赋实际值，确保触发值更新
        dataModel.beginInit();
        // For isOffset false, the init write sets true and the later write sets false. The second
        // write is therefore always a real change, even if the row already held the final value.
        dataModel.setValue("offset", !isOffset, rowIndex);
        dataModel.endInit();
        dataModel.setValue("offset", isOffset, rowIndex);
        // deductibletax takes the offset amount even when isOffset is false.
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
        // 备注
        dataModel.setValue("remark", expenseEntryBO.getRemark(), rowIndex);
    }

    /**
     * Overwrites cost company, cost department and project with the primary keys taken from
     * curSelectedItem, without looking at what the row already holds. Callers must check that
     * curSelectedItem is non-null first, as createNormalExpense does.
     */
    private void copyItem(int rowIndex, ExpenseEntryBO expenseEntryBO) {
        // 费用承担部门、费用承担公司、项目
        dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
        dataModel.setValue("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
        dataModel.setValue("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
    }
}
