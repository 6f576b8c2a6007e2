/*
 * The shared work of relating a bill's expense rows and its invoice rows by hand: the selected rows
 * (from the grids, or given), the checks (one currency, and mixing expense items only when the
 * setting "invoicecloud.relate.allowdiftype" is not "false"), rebuilding the links in the link
 * entry "invoiceandexpense" (invoiceentryid, expenseentryid, invoiceexpserialno) and writing the
 * result back to the rows whose links changed: invoice numbers, codes, type and source on the
 * expense rows, and the "ismapexpense" flag on the invoice rows.
 */
package kd.fi.er.business.invoicecloud.relate;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the expense side: the mapping type names the expense entry and grid, and
 * getRootEntry with getDynamicObject turn an index entry's row and parent positions into a row
 * object. Every step reads the two selected-id sets. What getHasChangeExpenseRowIds and
 * getHasChangeInvoiceRowIds return depends on whether they run before or after
 * delOldInvoiceRelation and buildNewInvoiceRelation change the link entry. buildNewInvoiceRelation
 * adds rows without looking at existing links, so a pair already linked and not dropped first
 * would get a second link row.
 */
public abstract class AbstractRelateBusinessService {

    /**
     * Used both as the invoice grid's control key and as the invoice entry's key.
     */
    private static final String INVOICE_ENTRY = "invoiceentry";
    /**
     * Each row of this entry ties one expense row id to one invoice row id.
     */
    private static final String RELATION_ENTRY = "invoiceandexpense";

    private final IFormView formView;
    private final InvoiceBillMappingType mappingType;
    /**
     * Ids of the selected expense rows. The first constructor keeps grid-selection order and drops
     * duplicates; the second keeps the caller's set itself, so later changes to that set are seen
     * here.
     */
    protected Set<Long> selectExpenseRowIds;
    /**
     * Same for invoice rows; when empty, buildNewInvoiceRelation adds no links and
     * checkAllowMapDifType does nothing.
     */
    protected Set<Long> selectInvoiceRowIds;

    protected AbstractRelateBusinessService(IFormView formView, InvoiceBillMappingType mappingType) {
        this.formView = formView;
        this.mappingType = mappingType;
        // Goes through setSelectExpenseRowIds so that a subclass can change where the expense
        // selection comes from.
        this.selectExpenseRowIds = setSelectExpenseRowIds();
        this.selectInvoiceRowIds = selectedIds(INVOICE_ENTRY, formView.getModel().getEntryEntity(INVOICE_ENTRY));
    }

    /**
     * Takes the selections as given and reads no grid, so rows without an id are not given one
     * here. Neither set may be null, since the later steps copy them or call contains on them.
     */
    protected AbstractRelateBusinessService(IFormView formView, InvoiceBillMappingType mappingType,
            Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        this.formView = formView;
        this.mappingType = mappingType;
        this.selectExpenseRowIds = selectExpenseRowIds;
        this.selectInvoiceRowIds = selectInvoiceRowIds;
    }

    public IFormView getFormView() {
        return formView;
    }

    public InvoiceBillMappingType getMappingType() {
        return mappingType;
    }

    /**
     * The ids of the expense rows selected in the expense grid.
     */
    public Set<Long> setSelectExpenseRowIds() {
        // The grid's row indexes are taken as positions in getRootEntry's collection, so the two
        // must list the same rows in the same order.
        return selectedIds(mappingType.expenseEntityKey, getRootEntry());
    }

    /**
     * Turns the grid's selected row indexes into row ids, in selection order with duplicates
     * dropped. Indexes outside the collection are skipped: with 3 rows, a selection of [2, 0, 7]
     * gives the ids of rows 2 and 0. A row whose id is null or 0 gets a new id written into it, so
     * a row that is not yet saved can still be named in the link entry.
     */
    private Set<Long> selectedIds(String gridKey, DynamicObjectCollection rows) {
        Set<Long> ids = new LinkedHashSet<>();
        EntryGrid grid = formView.getControl(gridKey);
        // No such control or no selection gives an empty set, never null.
        if (grid == null || grid.getSelectRows() == null) {
            return ids;
        }
        for (int index : grid.getSelectRows()) {
            if (index >= 0 && index < rows.size()) {
                DynamicObject row = rows.get(index);
                Long pk = ErCommonUtils.getPk(row);
                if (pk == null || pk == 0L) {
                    // The id is generated for the form's entity and stays on the row, so later
                    // lookups by id find it.
                    pk = ORM.create().genLongId(formView.getEntityId());
                    row.set("id", pk);
                }
                ids.add(pk);
            }
        }
        return ids;
    }

    /**
     * The display name of an entry (its key when the form does not know it).
     */
    protected String getEntryLocalName(String entryKey) {
        // The property is looked up on the bill's entity type; its display name is given in the
        // current locale.
        DynamicProperty property = formView.getModel().getDataEntityType().findProperty(entryKey);
        return property == null ? entryKey : property.getDisplayName().getLocaleValue();
    }

    /**
     * Gives null for a missing object, a missing property and an empty value alike, so callers
     * cannot tell these apart.
     */
    protected Object getObjValue(DynamicObject obj, String key) {
        return obj != null && ErCommonUtils.hasProperties(obj, key) ? obj.get(key) : null;
    }

    /**
     * Writes nothing when the object is null or lacks the property, so entries without a field are
     * passed over without error.
     */
    protected void setObjValue(DynamicObject obj, String key, Object value) {
        if (obj != null && ErCommonUtils.hasProperties(obj, key)) {
            obj.set(key, value);
        }
    }

    /**
     * Cancels when the selected expense rows and invoices are in more than one currency.
     */
    protected void checkCurrency(BeforeRelateEvent event, Set<Long> expCurrencySet, Set<Long> invCurrencySet) {
        // An event already cancelled by an earlier check keeps that check's message.
        if (event.isCancel()) {
            return;
        }
        // Both sides are merged and null is dropped, so values without a currency do not count.
        // Expense {1} with invoices {1, null} passes; expense {1} with invoices {2} gives {1, 2}
        // and cancels. Working on a copy leaves the callers' sets as they were.
        Set<Long> currencies = new HashSet<>(expCurrencySet);
        currencies.addAll(invCurrencySet);
        currencies.remove(null);
        if (currencies.size() > 1) {
            event.setMsg(ResManager.loadKDString("所选费用行与发票的币别不一致，不能关联。", "AbstractRelateBusinessService_0",
                    "fi-er-business"));
            event.setErrLevel("error");
            event.setCancel(true);
        }
    }

    /**
     * Cancels when invoices are to be related to expense rows of different expense items and the
     * setting forbids it.
     */
    protected void checkAllowMapDifType(BeforeRelateEvent event) {
        // Runs only when the setting reads "false" in any letter case; an unset or other value
        // allows mixing. With no invoice selected nothing is related, so the check is skipped.
        if (event.isCancel() || !"false".equalsIgnoreCase(ErStdConfig.get("invoicecloud.relate.allowdiftype"))
                || selectInvoiceRowIds == null || selectInvoiceRowIds.isEmpty()) {
            return;
        }
        Set<Long> items = new HashSet<>();
        // Walks every expense row the mapping type yields and keeps the selected ones, comparing
        // their expense items by id. Selected rows with items 5, 5 and 8 give {5, 8} and cancel.
        for (DynamicObject row : mappingType.getAllExpenseEntityEntities(formView.getModel())) {
            if (selectExpenseRowIds.contains(row.getPkValue())) {
                items.add(ErCommonUtils.getPk(getObjValue(row, "expenseitem")));
            }
        }
        if (items.size() > 1) {
            event.setMsg(ResManager.loadKDString("所选费用行的费用项目不同，不允许关联同一批发票。", "AbstractRelateBusinessService_1",
                    "fi-er-business"));
            event.setErrLevel("error");
            event.setCancel(true);
        }
    }

    /**
     * The selected expense rows and the expense rows now linked to the selected invoices.
     */
    protected Set<Long> getHasChangeExpenseRowIds() {
        // Starts from the selected rows and adds every expense row the link entry ties to a
        // selected invoice at the time of the call. Example: expense row E1 and invoice I1 are
        // selected and I1 is linked to E2, so the result is {E1, E2}.
        Set<Long> ids = new HashSet<>(selectExpenseRowIds);
        Map<Long, InvoiceRelation> byInvoice = InvoiceUtils2.getAllInvoiceRelationGroup(formView,
                RelationMainView.VIEW_INVOICE, mappingType);
        for (Long invoiceId : selectInvoiceRowIds) {
            InvoiceRelation relation = byInvoice.get(invoiceId);
            if (relation != null) {
                ids.addAll(relation.getOtherViewIds());
            }
        }
        return ids;
    }

    /**
     * The selected invoices and the invoices now linked to the selected expense rows.
     */
    protected Set<Long> getHasChangeInvoiceRowIds() {
        // The mirror image: the selected invoices plus every invoice the link entry ties to a
        // selected expense row.
        Set<Long> ids = new HashSet<>(selectInvoiceRowIds);
        Map<Long, InvoiceRelation> byExpense = InvoiceUtils2.getAllInvoiceRelationGroup(formView,
                RelationMainView.VIEW_EXPENSE, mappingType);
        for (Long expenseId : selectExpenseRowIds) {
            InvoiceRelation relation = byExpense.get(expenseId);
            if (relation != null) {
                ids.addAll(relation.getOtherViewIds());
            }
        }
        return ids;
    }

    /**
     * Drops the links of the selected expense rows.
     */
    protected void delOldInvoiceRelation() {
        IDataModel model = formView.getModel();
        DynamicObjectCollection relEntry = model.getEntryEntity(RELATION_ENTRY);
        // Only links whose expense row is selected go; a selected invoice's links to unselected
        // expense rows stay. updateEntryCache hands the shortened collection back to the model.
        // The InvoiceUtils2 relation cache is then cleared, so later groupings read the new state.
        relEntry.removeIf(rel -> selectExpenseRowIds.contains(ErCommonUtils.getPk(rel.get("expenseentryid"))));
        model.updateEntryCache(relEntry);
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Links every selected expense row to every selected invoice.
     */
    protected void buildNewInvoiceRelation() {
        IDataModel model = formView.getModel();
        // Invoice rows are indexed by id so each link can carry its invoice's serial number.
        Map<Long, DetailExpenseModel> invoices = InvoiceUtils2.getIndexesMap(model, INVOICE_ENTRY);
        // Every pair gets one row: 2 expense rows and 3 invoices give 6 link rows. An invoice id
        // missing from the index still gets its link, without a serial number.
        for (Long expenseId : selectExpenseRowIds) {
            for (Long invoiceId : selectInvoiceRowIds) {
                DetailExpenseModel invoice = invoices.get(invoiceId);
                int row = model.createNewEntryRow(RELATION_ENTRY);
                model.setValue("expenseentryid", expenseId, row);
                model.setValue("invoiceentryid", invoiceId, row);
                if (invoice != null) {
                    model.setValue("invoiceexpserialno", getObjValue(invoice.getDynamicObject(), "serialno"), row);
                }
                // Each new link row gets its own generated id under the link entry's key.
                model.getEntryRowEntity(RELATION_ENTRY, row).set("id", ORM.create().genLongId(RELATION_ENTRY));
            }
        }
        // Cleared so that the groupings used by the update methods see the new links.
        InvoiceUtils2.clearCacheRelation();
    }

    protected void updateExpenseEntry(Set<Long> hasChangeExpenseRowIds) {
        // Null or empty: there is nothing to write.
        if (hasChangeExpenseRowIds != null && !hasChangeExpenseRowIds.isEmpty()) {
            updateExpenseInvoiceInfo(hasChangeExpenseRowIds);
        }
    }

    /**
     * Sets "ismapexpense" on each changed invoice row: "1" while it has links, else "0".
     */
    protected void updateInvoiceEntry(Set<Long> hasChangeInvoiceRowIds) {
        if (hasChangeInvoiceRowIds == null || hasChangeInvoiceRowIds.isEmpty()) {
            return;
        }
        IDataModel model = formView.getModel();
        // An invoice appears in this invoice-keyed grouping only while it has at least one link,
        // which decides the flag below.
        Map<Long, InvoiceRelation> byInvoice = InvoiceUtils2.getAllInvoiceRelationGroup(formView,
                RelationMainView.VIEW_INVOICE, mappingType);
        DynamicObjectCollection invoiceEntry = model.getEntryEntity(INVOICE_ENTRY);
        for (DynamicObject invoice : invoiceEntry) {
            Long id = ErCommonUtils.getPk(invoice);
            // Rows outside the changed set keep their flag.
            if (hasChangeInvoiceRowIds.contains(id)) {
                setObjValue(invoice, "ismapexpense", byInvoice.containsKey(id) ? "1" : "0");
            }
        }
        model.updateEntryCache(invoiceEntry);
    }

    /**
     * Writes the related invoices' numbers, codes, common type, the special-invoice flag and the
     * source onto each changed expense row.
     */
    protected void updateExpenseInvoiceInfo(Set<Long> hasChangeExpenseRowIds) {
        IDataModel model = formView.getModel();
        // Invoice type ids that count as special, used for the special-invoice flag below.
        Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();
        Map<Long, InvoiceRelation> byExpense = InvoiceUtils2.getAllInvoiceRelationGroup(formView,
                RelationMainView.VIEW_EXPENSE, mappingType);
        // Expense rows indexed by id, each with its row and parent position, which
        // getDynamicObject turns into the row object.
        Map<Long, DetailExpenseModel> indexes = InvoiceUtils2.getIndexesMap(model, mappingType.expenseEntityKey);
        DynamicObjectCollection root = getRootEntry();
        for (Long expenseId : hasChangeExpenseRowIds) {
            DetailExpenseModel expense = indexes.get(expenseId);
            // Ids with no expense row in the index are skipped.
            if (expense == null) {
                continue;
            }
            DynamicObject expObj = getDynamicObject(root, expense.getRowIndex(), expense.getParentIndex());
            // Numbers and codes keep the invoices' order and drop repeats; the two type sets only
            // serve to count distinct values.
            Set<String> invoiceNos = new LinkedHashSet<>();
            Set<String> invoiceCodes = new LinkedHashSet<>();
            Set<Object> typeIds = new HashSet<>();
            Set<String> typeNos = new HashSet<>();
            InvoiceRelation relation = byExpense.get(expenseId);
            // A relation with no invoice models counts as unrelated.
            boolean related = relation != null && !relation.getOtherViewModels().isEmpty();
            if (related) {
                for (DetailExpenseModel invoice : relation.getOtherViewModels()) {
                    DynamicObject invObj = invoice.getDynamicObject();
                    invoiceNos.add((String) getObjValue(invObj, "invoiceno"));
                    invoiceCodes.add((String) getObjValue(invObj, "invoicecode"));
                    Object typeId = getObjValue(invObj, "invoicetypeid");
                    typeIds.add(typeId);
                    typeNos.add((String) getObjValue(invObj, "invoicetype"));
                }
            }
            // Joined with commas and passed through the InvoiceUtils limit functions; an unrelated
            // row has empty sets, so it gets the results for an empty join.
            setObjValue(expObj, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(StringUtils.join(invoiceNos, ",")));
            setObjValue(expObj, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(StringUtils.join(invoiceCodes, ",")));
            // A type is written only when all related invoices share it. Types {A, A} give A; {A,
            // B} give null for the id and "" for the name, and so does a row with no invoices.
            setObjValue(expObj, "invoicetypeiditem", typeIds.size() == 1 ? typeIds.iterator().next() : null);
            setObjValue(expObj, "invoicetypeitem", typeNos.size() == 1 ? typeNos.iterator().next() : "");
            // True only when there is at least one type id and each one is special. {A} with A
            // special gives true; {A, B} with B not special gives false; no invoices give false.
            // The field key comes from the mapping type.
            setObjValue(expObj, mappingType.specialKey, !typeIds.isEmpty() && specialInvoiceTypes.containsAll(typeIds));
            // The source goes back to manual once a row loses its last invoice.
            setObjValue(expObj, "itemfrom", related ? ItemFrom.InvoiceCloud.getValue() : ItemFrom.Manual.getValue());
        }
        // Hands the edited rows back to the model in one step after the loop.
        model.updateEntryCache(root);
    }

    /**
     * The entry whose rows getDynamicObject indexes: here the expense entry itself.
     */
    protected DynamicObjectCollection getRootEntry() {
        return formView.getModel().getEntryEntity(mappingType.expenseEntityKey);
    }

    /**
     * Here parentIndex is ignored and rowIndex is a position in the root entry. An override of
     * getRootEntry that returns a parent entry needs a matching override here that uses
     * parentIndex.
     */
    protected DynamicObject getDynamicObject(DynamicObjectCollection entry, int rowIndex, int parentIndex) {
        return entry.get(rowIndex);
    }
}
