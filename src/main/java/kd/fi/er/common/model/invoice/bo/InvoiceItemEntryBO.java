/*
 * One line of an imported invoice.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * One line of an imported invoice: the goods and amounts, the invoice head it belongs to, and what the
 * import decides for it (mapped item, offset, the expense row it goes to).
 */
public class InvoiceItemEntryBO {

    /**
     * Key of this invoice line itself, distinct from getExpenseEntryId, which reads the key off
     * the linked expense row instead.
     */
    private Long entryId;
    /**
     * Held apart from invoiceEntryBO: setting either one leaves the other as it was, so nothing
     * here makes sure both name the same head.
     */
    private Long invoiceEntryId;
    private InvoiceEntryBO invoiceEntryBO;
    private String invoiceItemSerialNo;
    private String invoiceNo_item;
    /**
     * Kept as a Long id on each line, separately from any currency the head may hold; nothing here
     * copies one into the other.
     */
    private Long invoiceCurrency_item;
    private Date reimDate;
    /**
     * The code text and goodsCodeId are set on their own, so a changed code does not update the
     * id, and the id does not update the code.
     */
    private String goodsCode;
    private Long goodsCodeId;
    private String goodsName;
    private String specModel;
    private String unit;
    /**
     * All amounts start null and are stored as given; the class does no arithmetic or rounding, so
     * num 2 and unitPrice 5 do not make totalAmount 10 here.
     */
    private BigDecimal num;
    private BigDecimal unitPrice;
    private BigDecimal totalAmount;
    private BigDecimal excludeAmount;
    /**
     * Kept beside excludeAmount as a separate value; neither is computed from the other or from
     * totalAmount and the tax amount.
     */
    private BigDecimal excludedTaxAmount;
    private BigDecimal invoiceItemTaxRate;
    private BigDecimal invoiceItemTaxAmout;
    /**
     * Stored as given and not derived from the two offset flags below; a line flagged as not
     * offset can still carry an amount here.
     */
    private BigDecimal offsetAmount;
    private String taxType;
    /**
     * Both Boolean flags start as FALSE, so their getters return FALSE rather than null until a
     * setter runs; the setters still accept null.
     */
    private Boolean invoiceCloudOffset = Boolean.FALSE;
    private Boolean invoiceItemOffset = Boolean.FALSE;
    /**
     * Primitive, so it defaults to false and can never be null, unlike the two Boolean flags
     * above.
     */
    private boolean isOffset;
    private Long expenseItemId;
    /**
     * A second item id kept next to expenseItemId; each is set on its own and neither falls back
     * to the other.
     */
    private Long expenseItemIdExt;
    /**
     * Names which of the two item kinds the ids refer to; each kind carries its own base data
     * entity and the key of its offset field, EXPENSE_ITEM using "offset" and TRIP_ITEM
     * "isoffset".
     */
    private ItemEnum itemEnum;
    /**
     * The only source of getExpenseEntryId, so replacing or clearing it changes that key as well.
     */
    private ExpenseEntryBO expenseEntryBO;
    /**
     * Starts as an empty map, so a fresh line never returns null here until setCustomFields(null)
     * is called.
     */
    private Map<String, Object> customFields = new HashMap<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    /** Back to the head; left out of JSON, which would otherwise loop head -> lines -> head. */
    @JSONField(serialize = false)
    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    /**
     * Sets only this side of the link; nothing here changes the head that is passed in.
     */
    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public String getInvoiceItemSerialNo() {
        return invoiceItemSerialNo;
    }

    public void setInvoiceItemSerialNo(String invoiceItemSerialNo) {
        this.invoiceItemSerialNo = invoiceItemSerialNo;
    }

    public String getInvoiceNo_item() {
        return invoiceNo_item;
    }

    public void setInvoiceNo_item(String invoiceNo_item) {
        this.invoiceNo_item = invoiceNo_item;
    }

    public Long getInvoiceCurrency_item() {
        return invoiceCurrency_item;
    }

    public void setInvoiceCurrency_item(Long invoiceCurrency_item) {
        this.invoiceCurrency_item = invoiceCurrency_item;
    }

    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(Long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public BigDecimal getExcludedTaxAmount() {
        return excludedTaxAmount;
    }

    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    public BigDecimal getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public BigDecimal getInvoiceItemTaxAmout() {
        return invoiceItemTaxAmout;
    }

    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    /**
     * Passing null replaces the FALSE default, after which the getter returns null and unboxing it
     * would throw.
     */
    public void setInvoiceCloudOffset(Boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public Boolean getInvoiceItemOffset() {
        return invoiceItemOffset;
    }

    public void setInvoiceItemOffset(Boolean invoiceItemOffset) {
        this.invoiceItemOffset = invoiceItemOffset;
    }

    /**
     * Returns the primitive field, so callers get false and not null when nothing was set.
     */
    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getExpenseItemIdExt() {
        return expenseItemIdExt;
    }

    public void setExpenseItemIdExt(Long expenseItemIdExt) {
        this.expenseItemIdExt = expenseItemIdExt;
    }

    public ItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(ItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    /** Back to the expense row; left out of JSON like the head. */
    @JSONField(serialize = false)
    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    /**
     * Passing null makes getExpenseEntryId return null from then on, and a new row makes it return
     * that row's key.
     */
    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    /**
     * Returns the live map rather than a copy, so a caller's put or remove changes this line
     * directly.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Stores the reference as given, without copying, so later changes the caller makes to that
     * map show up here; null is accepted and is then returned by the getter.
     */
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * Key of the expense row this line goes to, or null while it has none.
     */
    public Long getExpenseEntryId() {
        // Reads the key through the link on every call instead of keeping a copy, so it always
        // follows the row currently set. Because this getter has no serialize=false mark, fastjson
        // still writes the key as expenseEntryId even though the row object itself is left out of
        // the JSON.
        return expenseEntryBO == null ? null : expenseEntryBO.getEntryId();
    }
}
