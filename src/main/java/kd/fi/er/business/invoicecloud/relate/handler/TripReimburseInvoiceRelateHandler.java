/*
 * Links invoice rows to expense rows nested under a parent trip entry, then rewrites each linked
 * expense row's invoice fields. Every overridden hook branches on one test: when billkind equals
 * "1" or the view is mobile, expense rows come from the grid selection and most steps fall back to
 * AbstractInvoiceRelateHandler. Otherwise the selected invoice rows decide which relations are
 * dropped and which expense rows are refreshed. beforeInvoiceRelate validates the selection,
 * currencies and mapping type. The delete, change-set, update and refresh hooks then share the
 * selectExpenseRowIds and selectInvoiceRowIds sets.
 */
package kd.fi.er.business.invoicecloud.relate.handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 行程报销类关联发票处理
 */
public class TripReimburseInvoiceRelateHandler extends AbstractInvoiceRelateHandler {


    private static final Log log = LogFactory.getLog(TripReimburseInvoiceRelateHandler.class);

    public TripReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType) {
        super(formView, mappingType);
    }

    /**
     * Passes already chosen expense and invoice entry ids through to the base handler.
     */
    public TripReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType, Set<Long> selectExpenseEntryIds, Set<Long> selectInvoiceEntryIds) {
        super(formView, mappingType, selectExpenseEntryIds, selectInvoiceEntryIds);
    }

    /**
     * Turns the grid's selected indexes into expense primary keys. In the other mode it returns an
     * empty mutable set.
     */
    @Override
    public Set<Long> setSelectExpenseRowIds() {
        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        // This billkind/mobile test recurs in every hook and picks between grid-selection mode and
        // invoice-driven mode.
        if ("1".equals(billKind) || formView instanceof IMobileView) {
            EntryGrid control = (EntryGrid)formView.getControl(this.getMappingType().expenseEntityKey);
            int[] selectRows = control.getSelectRows();
            // Indexes are resolved against the expense collection of the current parent row. A
            // selection of [0, 2] yields the ids of rows 0 and 2 under that parent row.
            int parentRowIndex = model.getEntryCurrentRowIndex(this.getMappingType().expenseParentEntityKey);
            DynamicObjectCollection netExpenseEntry = model.getEntryEntity(this.getMappingType().expenseParentEntityKey).get(parentRowIndex).getDynamicObjectCollection(this.getMappingType().expenseEntityKey);
            return (Set)Arrays.stream(selectRows).mapToObj((index) -> {
                DynamicObject dynamicObject = netExpenseEntry.get(index);
                Long pkValue = (Long)dynamicObject.getPkValue();
                // A new, unsaved row has a null or 0 key. A generated id is written back so that
                // relations can refer to the row before it is saved.
                if (pkValue == null || Objects.equals(pkValue, 0L)) {
                    pkValue = ORM.create().genLongId(formView.getEntityId());
                    dynamicObject.set("id", pkValue);
                }

                return pkValue;
            }).collect(Collectors.toSet());
        } else {
            return new HashSet();
        }
    }


    @Override
    public void beforeInvoiceRelate(BeforeRelateEvent event) {
        log.info("selectExpenseRowIds：" + this.selectExpenseRowIds + ", selectInvoiceRowIds：" + this.selectInvoiceRowIds);

        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        // Invoice-driven mode skips both emptiness checks, so the expense currency set may be
        // empty here.
        if (!"1".equals(billKind) && !(formView instanceof IMobileView)) {
            //无需校验选中行
        } else {
            if (CollectionUtils.isEmpty(this.selectExpenseRowIds)) {
                String entityDisplayName = this.getEntryLocalName(this.getMappingType().expenseEntityKey);
                String msg = String.format(ResManager.loadKDString("请先选中“%1$s”后再关联。", "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin", new Object[0]), new Object[]{entityDisplayName});
                event.setMsg(msg);
                event.setErrLevel("error");
                event.setCancel(true);
                return;
            }

            //未勾选发票，但是原先存在关联关系的也可以取消关联
            List<InvoiceRelation> invoiceRelation = InvoiceUtils2.getInvoiceRelation(getFormView(), RelationMainView.VIEW_EXPENSE, this.selectExpenseRowIds);

            if (CollectionUtils.isEmpty(invoiceRelation) && CollectionUtils.isEmpty(this.selectInvoiceRowIds)) {
                String entityDisplayName = this.getEntryLocalName("invoiceentry");
                String msg = String.format(ResManager.loadKDString("请先至少选中一行“%1$s”，再进行关联。", "ER-D-583774", "fi-er-formplugin", new Object[0]), new Object[]{entityDisplayName});
                event.setMsg(msg);
                event.setErrLevel("error");
                event.setCancel(true);
                return;
            }

        }

        Set<Long> expCurrencySet = new HashSet<>();

        // Walks every parent row, not only the first, so selected expense rows under any trip row
        // contribute their currency.
        DynamicObjectCollection tripEntry = model.getEntryEntity(this.getMappingType().expenseParentEntityKey);
        for (DynamicObject tripObj : tripEntry) {
            DynamicObjectCollection expenseEntry = tripObj.getDynamicObjectCollection(this.getMappingType().expenseEntityKey);
            for (DynamicObject expenseObj : expenseEntry) {
                if(this.selectExpenseRowIds.contains(expenseObj.getPkValue())){
                    DynamicObject currency = (DynamicObject) this.getObjValue(expenseObj, this.getMappingType().entryCurrencyKey);
                    expCurrencySet.add(ErCommonUtils.getPk(currency));
                }
            }
        }

        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Set<Long> invCurrencySet = invoiceEntry.stream()
                .filter(invoice -> this.selectInvoiceRowIds.contains(invoice.getPkValue()))
                .map(invoice -> {
                    DynamicObject invoiceCurrencyObj = (DynamicObject)this.getObjValue(invoice, "invoicecurrency");
                    return ErCommonUtils.getPk(invoiceCurrencyObj);
                }).collect(Collectors.toSet());

        // Only the distinct currency keys reach checkCurrency. Two expense rows in the same
        // currency count once.
        this.checkCurrency(event, expCurrencySet, invCurrencySet);

        //校验是否允许不同类型映射
        checkAllowMapDifType(event);
    }



    /**
     * 删除旧的发票关联关系
     */
    @Override
    protected void delOldInvoiceRelation() {
        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        if (!"1".equals(billKind) && !(formView instanceof IMobileView)) {
            //只删除所选发票的关联关系
            DynamicObjectCollection relEntry = model.getEntryEntity("invoiceandexpense");
            relEntry.removeIf(rel -> this.selectInvoiceRowIds.contains(rel.getLong("invoiceentryid")));
            // Writes the pruned collection back into the model's entry cache.
            model.updateEntryCache(relEntry);
        } else {
            super.delOldInvoiceRelation();
        }

    }


    /**
     * 获取变化的发票分录行id
     */
    @Override
    protected Set<Long> getHasChangeInvoiceRowIds() {
        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        if ("1".equals(billKind) || formView instanceof IMobileView) {
           return super.getHasChangeInvoiceRowIds();
        }


        return selectInvoiceRowIds;

    }

    /**
     * 获取发生变化的差旅费用项分录行id
     */
    @Override
    protected Set<Long> getHasChangeExpenseRowIds() {

        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        if (!"1".equals(billKind) && !(formView instanceof IMobileView)) {

            // The relations are grouped by invoice row id, so each selected invoice is found by a
            // single map lookup.
            Map<Long, InvoiceRelation> allInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_INVOICE, this.getMappingType());

            Set<Long> hasChangeExpenseRowIds = new HashSet<>();

            for (Long selectInvoiceRowId : selectInvoiceRowIds) {
                InvoiceRelation invoiceRelation = allInvoiceRelationGroup.get(selectInvoiceRowId);
                // A selected invoice with no relation adds nothing here. Its row is still covered
                // by the selected expense rows added below.
                if(invoiceRelation != null){
                    Set<Long> otherViewIds = invoiceRelation.getOtherViewIds();
                    if(CollectionUtils.isNotEmpty(otherViewIds)){

                        SetUtils.SetView<Long> difference = SetUtils.difference(otherViewIds, selectExpenseRowIds);
                        Set<Long> difSet = difference.toSet();
                        hasChangeExpenseRowIds.addAll(difSet);
                    }

                }
            }

            hasChangeExpenseRowIds.addAll(selectExpenseRowIds);

            return hasChangeExpenseRowIds;
        }

        return super.getHasChangeExpenseRowIds();
    }

    @Override
    protected void updateExpenseInvoiceInfo(Set<Long> hasChangeExpenseRowIds) {

        updateTripExpenseInvoiceInfo(hasChangeExpenseRowIds);
    }

    @Override
    public void afterInvoiceRelate() {
        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();
        Object billKind = model.getValue("billkind");
        if (!"1".equals(billKind) && !(formView instanceof IMobileView)) {
            this.getFormView().updateView("invoiceandexpense");

            this.getFormView().updateView(this.getMappingType().expenseParentEntityKey);
            this.getFormView().updateView("invoiceentry");
            if (!CollectionUtils.isEmpty(this.selectExpenseRowIds) && !CollectionUtils.isEmpty(this.selectInvoiceRowIds)) {
                this.getFormView().showSuccessNotification(ResManager.loadKDString("关联成功。", "ER-D-677222", "fi-er-business", new Object[0]));
            } else {
                this.getFormView().showSuccessNotification(ResManager.loadKDString("取消关联成功。", "ER-D-636015", "fi-er-business", new Object[0]));
            }
        } else {
            super.afterInvoiceRelate();
        }

    }

    /**
     * 更新差旅报销单费用项分录的票据号码和票据关联关系
     */
    private void updateTripExpenseInvoiceInfo(Set<Long> expIdSet) {
        IFormView formView = this.getFormView();
        IDataModel model = formView.getModel();

        Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();
        Map<Long, InvoiceRelation> expRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_EXPENSE, this.getMappingType());
        DynamicObjectCollection tripEntry = this.getRootEntry();

        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, this.getMappingType().expenseEntityKey);

        for (Long expId : expIdSet) {
            Set<String> invoiceNos = new HashSet<>();
            Set<String> invoiceCodes = new HashSet<>();
            // Stays Manual unless the expense row has at least one related invoice model.
            String itemFrom = ItemFrom.Manual.getValue();
            Set<Object> invoiceTypeIds = new HashSet<>();
            Set<String> invoiceTypeNos = new HashSet<>();
            InvoiceRelation expRelation = expRelationGroup.get(expId);
            DetailExpenseModel expenseModel = indexesMap.get(expId);
            int parentIndex = expenseModel.getParentIndex();
            int rowIndex = expenseModel.getRowIndex();

            DynamicObject expObj = this.getDynamicObject(tripEntry, rowIndex, parentIndex);

            if (expRelation != null) {
                Set<DetailExpenseModel> relInvoiceModels = expRelation.getOtherViewModels();
                if (CollectionUtils.isNotEmpty(relInvoiceModels)) {
                    itemFrom = ItemFrom.InvoiceCloud.getValue();
                    for (DetailExpenseModel relInvoiceModel : relInvoiceModels) {
                        DynamicObject invObj = relInvoiceModel.getDynamicObject();
                        if (invObj != null) {
                            invoiceNos.add((String)this.getObjValue(invObj, "invoiceno"));
                            invoiceCodes.add((String)this.getObjValue(invObj, "invoicecode"));
                            Object invoiceTypeId = this.getObjValue(invObj, "invoicetypeid");
                            invoiceTypeIds.add(invoiceTypeId);
                            invoiceTypeNos.add((String)this.getObjValue(invObj, "invoicetype"));
                        }
                    }
                }
            }

            // Numbers and codes are comma-joined from sets, so duplicates collapse. They then pass
            // through the InvoiceUtils length-limiting helpers.
            this.setObjValue(expObj, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(StringUtils.join(invoiceNos, ",")));
            this.setObjValue(expObj, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(StringUtils.join(invoiceCodes, ",")));
            // A type id is written only when every related invoice shares one type. Types X and Y
            // give size 2 and clear the field, while X and X give X. With no invoices the field is
            // also cleared.
            if (invoiceTypeIds.size() == 1) {
                this.setObjValue(expObj, "invoicetypeiditem", invoiceTypeIds.iterator().next());
            } else {
                this.setObjValue(expObj, "invoicetypeiditem", null);
            }

            if (invoiceTypeNos.size() == 1) {
                this.setObjValue(expObj, "invoicetypeitem", invoiceTypeNos.iterator().next());
            } else {
                this.setObjValue(expObj, "invoicetypeitem", "");
            }

            // False with no invoices. Otherwise true only when every collected type id is in the
            // special invoice type set, so one ordinary invoice makes the row non-special.
            boolean isSpecialInvoice = false;
            if (CollectionUtils.isNotEmpty(invoiceTypeIds)) {
                isSpecialInvoice = specialInvoiceTypes.containsAll(invoiceTypeIds);
            }

            this.setObjValue(expObj, this.getMappingType().specialKey, isSpecialInvoice);
            this.setObjValue(expObj, "itemfrom", itemFrom);
        }

        // One cache update after the loop pushes every row edited in this pass back to the model.
        model.updateEntryCache(tripEntry);
    }

    @Override
    protected DynamicObjectCollection getRootEntry() {
        // The root entry is the parent trip collection, not the expense collection itself.
        return this.getFormView().getModel().getEntryEntity(this.getMappingType().expenseParentEntityKey);
    }

    @Override
    protected DynamicObject getDynamicObject(DynamicObjectCollection entry, int rowIndex, int parentIndex) {
        // parentIndex picks the trip row, and rowIndex picks the expense row inside that trip's
        // expense collection.
        return entry.get(parentIndex).getDynamicObjectCollection(this.getMappingType().expenseEntityKey).get(rowIndex);
    }


}
