/*
 * Fills expense-detail rows on the mobile form from the expense entries held in the invoice
 * context. process drops entries whose total is within 0.000001 of zero and passes each remaining
 * one to the inherited genExpenseItemEntry. The overridden createExpenseItemEntry runs the
 * inherited setup and then branches on the entry's item source. Trip-business entries only get
 * their source and shortened invoice code and number. All other entries get invoice type, currency
 * and rate, expense item, amounts, tax, links and seat grades, written through the shared
 * dataModel. The isOrgOffset flag, fixed at construction, decides whether tax fields are copied or
 * zeroed.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 移动端添加费用明细分录
 */
public class CreateTripItemEntryServiceImplForMob extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImplForMob.class);

    /**
     * Takes the tax-offset choice from the invoice configuration and stores the model on the
     * inherited field that every later setValue in this class writes to.
     */
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    @Deprecated
    /**
     * 兼容不走配置的方法，由调用方指定是否抵扣税额
     */
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        // The main constructor runs first, so the explicit flag passed here replaces the
        // configured value.
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // An empty list ends processing before any row is made or the import log is written.
        if(expenseEntryBOs.size() <= 0){
            log.info("未导入任何有效发票");
            return;
        }
        // 过滤金额绝对值不大于0.000001的费用明细
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream()
                .filter(entry -> (entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0))
                .collect(Collectors.toList());

        // Entries are handled in list order, and -1 for row and parent index is passed on
        // unchanged to createExpenseItemEntry and setValueIfExist. For example, totals of
        // 0.0000005 and -0.0000005 were filtered out above, while 0.01 is kept.
        for(int i = 0; i < expenseEntryExcludeZeroBOs.size(); i++){
            genExpenseItemEntry(invoiceContext, expenseEntryExcludeZeroBOs.get(i), -1, -1);
        }
        //输出导入后数据 log记录
        if(invoiceContext.getInvoiceConfig().isOutLog()){
            // The whole data entity is serialized after all rows are built, so the log holds the
            // final imported state; this only happens when output logging is enabled in the
            // configuration.
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", "create", SerializationUtils.toJsonString(dataModel.getDataEntity(true)));
        }
    }

    /**
     * 生成费用明细分录：按费用来源区分差旅业务生成与发票云生成
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // The inherited setup runs before any field below is written; most setValue calls in the
        // branches pass no row index.
        super.createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);
        String itemFrom = expenseEntryBO.getItemFrom();
        // Only a source matching TripBusiness takes the short path; any other value, including an
        // unknown one, is treated as an invoice-cloud entry.
        if(ItemFrom.TripBusiness.equalsFrom(itemFrom)){
            //差旅业务生成
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        }else{
            //其他生成，默认发票云生成
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    /**
     * Trip-business rows get no amount, tax or currency writes here, only their source and the
     * joined invoice codes and numbers.
     */
    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        //单据来源
        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue());
        //特殊处理 防止字段长度不够
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129));
        // abbreviate caps each joined value at 129 characters and ends a longer one with an
        // ellipsis. For example, a 200-character code list becomes 126 characters plus "...".
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129));
    }

    /**
     * Order matters in this method. Currency, quote type and rate must be on the row before
     * refreshCurrAmount converts the total, and the expense item must be settled before its icon
     * and seat grades are looked up.
     */
    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue());
        //发票类型 兼容显示
        IDataEntityProperty invoiceTypeProp = dataModel.getProperty("invoicetypeitem");
        // A combo-typed invoice type field holds the type code, with the id kept in a separate
        // field; any other field type takes the id directly.
        if(invoiceTypeProp instanceof ComboProp){
            setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex, parentIndex);
            setValueIfExist("invoicetypeiditem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        }else{
            setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        }

        //币别
        dataModel.setValue("entrycurrency",expenseEntryBO.getEntryCurrencyId());
        //根据汇率表获取币种对应的报价类型和汇率
        Map<String,Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(),
                dataModel, dataModel.getDataEntity(), 2);
        // A missing quote type or rate falls back to "0" and a rate of 1, so later conversion
        // never sees nulls.
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"),"0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"),BigDecimal.ONE);
        // The quote-type field is optional on the form and is only written when present.
        if(this.dataModel.getProperty("detailquotetype") != null){
            this.dataModel.setValue("detailquotetype",quoteType);
        }
        this.dataModel.setValue("exchangerate",exchangeRate);


        //费用项目
        DynamicObject oldExpenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        // An expense item already chosen on the row wins, and its id is copied back into the entry
        // object. The icon lookup and seat-grade step then use the row's item, not the imported
        // one.
        if (oldExpenseItemDO == null) {
            dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId());
        } else {
            expenseEntryBO.setExpenseItemId((Long)oldExpenseItemDO.getPkValue());
        }

        //费用项目类型图标
        if(expenseEntryBO.getExpenseItemId() != null && !expenseEntryBO.getExpenseItemId().equals(0L)){
            // Null and 0 ids skip the lookup; if no record is found, the icon keeps its current
            // value.
            DynamicObject selectExpenseitem  = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if(selectExpenseitem != null) {
                dataModel.setValue("pic", selectExpenseitem.getString("expenseitemicon"));
            }
        }
        //金额相关
        dataModel.setValue("orientryamount",expenseEntryBO.getTotalAmount());
        // The original total is stored as is, and entryamount is derived from it with the rate,
        // currency and quote-type fields set above.
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryamount", "exchangerate", "entrycurrency", "detailquotetype");
        //机建
        dataModel.setValue("airportconstructionfee",expenseEntryBO.getAirportConstructionFee());

        //根据是否抵扣税额赋值税额相关字段
        if(!isOrgOffset){
            // Without tax offset, the whole total counts as tax-exclusive and every tax field is
            // zero. For example, a 106.00 total gives notaxamount 106.00 and taxamount 0.
            dataModel.setValue("taxrate", BigDecimal.ZERO);
            dataModel.setValue("taxamount", BigDecimal.ZERO);
            dataModel.setValue("notaxamount", expenseEntryBO.getTotalAmount());
            dataModel.setValue("deductibletax", BigDecimal.ZERO);
            dataModel.setValue("iteminoutamount", BigDecimal.ZERO);
        }else{
            // The tax rate arrives as a fraction and is stored as a percentage, so 0.06 becomes
            // 6.00; getTaxRate must be non-null on this path.
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount());
            dataModel.setValue("notaxamount", expenseEntryBO.getNotIncludeTaxAmount());
            dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount());
            dataModel.setValue("iteminoutamount", expenseEntryBO.getItemInOutAmount());
        }
        //增值税专用发票 与 税收分类编码
        dataModel.setValue("isvactax",expenseEntryBO.getIsSpecialInvoice());
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId());

        //发票链接 发票号 费用摘要
        //特殊处理 防止字段长度不够
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129));
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129));
        dataModel.setValue("comment", expenseEntryBO.getRemark());

        //座位等级
        if(dataModel.getProperty("mulseatgrade") != null){
            // Seat grades are only derived when the form has the multi-select seat grade field.
            genSeatGrade(expenseEntryBO);
        }
    }

    /**
     * Reads the row's expense item and lets getSeatGradle collect grade values and fill attrRef.
     * Those values are then mapped to seat records with PlaneSeatUtil.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO) {
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        RefObject<String> attrRef = new RefObject<>();
        Set seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        //设置座位等级字段
        if(!seatGrade.isEmpty() && StringUtils.isNotEmpty(attrRef.getValue())){
            // Runs only when grades were found and attrRef holds a non-empty value; otherwise the
            // field keeps its current value.
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
            if(seatGradeArr != null && seatGradeArr.length > 0){
                // The field stores the ids of the matched seat records, and no match clears it to
                // null.
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                dataModel.setValue("mulseatgrade",seats);
            }else{
                dataModel.setValue("mulseatgrade",null);
            }
        }
    }
}
