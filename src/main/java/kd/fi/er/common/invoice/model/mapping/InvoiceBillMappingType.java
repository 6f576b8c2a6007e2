/*
 * Where a kind of reimbursement bill keeps the expense rows that invoices are linked to.
 */
package kd.fi.er.common.invoice.model.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Where a kind of reimbursement bill keeps the expense rows that invoices are linked to, and the
 * keys of the fields that invoice linking, tax sharing and offset read and write. Each bill kind
 * has one instance, returned by its mapping class's getInvoiceBillMappingType(). When
 * expenseParentEntityKey is set, the expense rows are nested in the rows of that entry.
 */
public abstract class InvoiceBillMappingType {

    public final String expenseEntityKey;
    public final String expenseParentEntityKey;
    public final String amountKey;
    public final String curAmountKey;
    public final String approveAmountKey;
    public final String specialKey;
    public final String taxAmountKey = "taxamount";
    public final String approveTaxKey = "approvetax";
    public final String noTaxAmountKey = "notaxamount";
    public final String deductibleTaxKey = "deductibletax";
    public final String offsetKey = "offset";
    public final String inOutAmountKey = "iteminoutamount";
    public final String airportConsFeeKey = "airportconstructionfee";
    public final String entryCurrencyKey = "entrycurrency";
    public final String companyKey = "company";
    public final String costCompanyKey = "costcompany";

    protected InvoiceBillMappingType(String expenseEntityKey, String expenseParentEntityKey, String amountKey,
                                     String curAmountKey, String approveAmountKey, String specialKey) {
        this.expenseEntityKey = expenseEntityKey;
        this.expenseParentEntityKey = expenseParentEntityKey;
        this.amountKey = amountKey;
        this.curAmountKey = curAmountKey;
        this.approveAmountKey = approveAmountKey;
        this.specialKey = specialKey;
    }

    /**
     * All expense rows of the bill in the model, in entry order (for nested rows: parent row by
     * parent row).
     */
    public List<DynamicObject> getAllExpenseEntityEntities(IDataModel model) {
        List<DynamicObject> rows = new ArrayList<>();
        if (StringUtils.isEmpty(expenseParentEntityKey)) {
            rows.addAll(model.getEntryEntity(expenseEntityKey));
        } else {
            for (DynamicObject parent : model.getEntryEntity(expenseParentEntityKey)) {
                rows.addAll(parent.getDynamicObjectCollection(expenseEntityKey));
            }
        }
        return rows;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
