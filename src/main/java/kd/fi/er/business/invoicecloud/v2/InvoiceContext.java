/*
 * The state one invoice import run shares between its steps (pre-handling, VO-to-BO copying,
 * offset, merging, item mapping, entry creation): the page view and the view whose model receives
 * the rows, the invoices picked, the invoice/item/expense BOs the steps build, each step's process
 * result by service name, the item mapping results, the invoice type cache, the AI travel record,
 * and the switches of the run (InvoiceConfig), read once from the settings for the bill.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceContextHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;

public class InvoiceContext {

    private final IFormView view;
    private final IFormView extView;
    private final List<InvoiceVO> invoiceVOs;
    private final List<DynamicObject> selectItem;
    private final InvoiceConfig invoiceConfig;
    private final List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();
    private final List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    private final List<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();
    private final Map<String, Object> invoiceResult = new LinkedHashMap<>();
    private final MappingResultContainer mappingResultContainer = new MappingResultContainer();
    private final DBCache dbCache = new DBCache();
    private List<InvoiceEntryBO> salesListInvoiceEntryBos = Collections.emptyList();
    private Map<String, Map<String, String>> existingInvoiceEntrySnapshot;
    private Object aiTravelRecord;
    private boolean mapExpenseItem = true;

    /**
     * @param view       the bill page
     * @param extView    the view whose model receives the rows; the page when null
     * @param invoiceVOs the invoices to import
     * @param selectItem the expense rows selected on the page (may be empty)
     */
    public InvoiceContext(IFormView view, IFormView extView, List<InvoiceVO> invoiceVOs, List<DynamicObject> selectItem) {
        this.view = view;
        this.extView = extView == null ? view : extView;
        this.invoiceVOs = invoiceVOs == null ? new ArrayList<>() : invoiceVOs;
        this.selectItem = selectItem == null ? new ArrayList<>() : selectItem;
        this.invoiceConfig = new InvoiceConfig(this.extView.getModel().getDataEntity());
    }

    public IFormView getView() {
        return view;
    }

    public IFormView getExtView() {
        return extView;
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public List<DynamicObject> getSelectItem() {
        return selectItem;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    /**
     * Each step's process result, by the step's class name.
     */
    public Map<String, Object> getInvoiceResult() {
        return invoiceResult;
    }

    public MappingResultContainer getMappingResultContainer() {
        return mappingResultContainer;
    }

    public DBCache getDbCache() {
        return dbCache;
    }

    /**
     * Invoices whose sales list is too long to merge item by item.
     */
    public List<InvoiceEntryBO> getSalesListInvoiceEntryBos() {
        return salesListInvoiceEntryBos;
    }

    public void setSalesListInvoiceEntryBos(List<InvoiceEntryBO> salesListInvoiceEntryBos) {
        this.salesListInvoiceEntryBos = salesListInvoiceEntryBos;
    }

    /**
     * Values kept on the invoice rows already on the bill, by serial number (read on first use), so
     * that re-importing an invoice keeps what was set on its row.
     */
    public Map<String, Map<String, String>> getExistingInvoiceEntrySnapshot() {
        if (existingInvoiceEntrySnapshot == null) {
            existingInvoiceEntrySnapshot = InvoiceContextHelper.buildInvoiceEntrySnapshot(extView.getModel(), "invoicetripstation");
        }
        return existingInvoiceEntrySnapshot;
    }

    public Object getAiTravelRecord() {
        return aiTravelRecord;
    }

    public void setAiTravelRecord(Object aiTravelRecord) {
        this.aiTravelRecord = aiTravelRecord;
    }

    /**
     * Whether the run maps the invoices to expense items; false leaves the rows without items.
     */
    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    /**
     * The switches of one run, read from the settings when the context is made: the company ones
     * from the invoice-cloud settings of the bill's cost company, the others from er_stdconfig.
     */
    public static class InvoiceConfig {

        private final Long invoiceCurrencyId;
        private final boolean orgOffset;
        private final boolean importNonDeductionTaxAmount;
        private final boolean invoicesCredits;
        private final boolean outLog;
        private final boolean preciseMatch;
        private final boolean invoiceFactorOnly;
        private final boolean useExpenseDate;
        private final String expenseDateValue;

        InvoiceConfig(DynamicObject bill) {
            Long costCompanyId = KingdeeInvoiceCloudConfig.getCostCompanyId(bill);
            this.invoiceCurrencyId = KingdeeInvoiceCloudConfig.getInvoiceCurrency(bill);
            this.orgOffset = KingdeeInvoiceCloudConfig.getDeductibleOfTaxPayer(costCompanyId);
            this.importNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
            this.invoicesCredits = ErStdConfig.getInvoicesCredits();
            this.outLog = ErStdConfig.isExportLog();
            this.preciseMatch = ErStdConfig.getBoolean("invoicecloud.mapitem.precise");
            this.invoiceFactorOnly = ErStdConfig.getBoolean("invoicecloud.mapitem.invoicefactoronly");
            this.useExpenseDate = ErStdConfig.getBoolean("invoicecloud.expensedate.use");
            this.expenseDateValue = ErStdConfig.get("invoicecloud.expensedate.value");
        }

        /**
         * The currency invoices are imported in (1 when none is set).
         */
        public Long getInvoiceCurrencyId() {
            return invoiceCurrencyId;
        }

        /**
         * Whether the cost company deducts input tax at all; when not, no invoice is offset.
         */
        public boolean isOrgOffset() {
            return orgOffset;
        }

        /**
         * Whether non-deductible tax is imported as tax amount too.
         */
        public boolean isImportNonDeductionTaxAmount() {
            return importNonDeductionTaxAmount;
        }

        /**
         * True: the deduction rules decide each line's offset; false: the invoice cloud's flag.
         */
        public boolean isInvoicesCredits() {
            return invoicesCredits;
        }

        /**
         * Whether the item mapping writes its detailed log.
         */
        public boolean isOutLog() {
            return outLog;
        }

        /**
         * Whether item mapping needs every configured factor to match.
         */
        public boolean isPreciseMatch() {
            return preciseMatch;
        }

        /**
         * Whether item mapping looks at invoice factors only (no bill fields).
         */
        public boolean isInvoiceFactorOnly() {
            return invoiceFactorOnly;
        }

        public boolean isUseExpenseDate() {
            return useExpenseDate;
        }

        /**
         * Where the expense date comes from (StdConfigConstant: the bill head or the invoice).
         */
        public String getExpenseDateValue() {
            return expenseDateValue;
        }
    }
}
