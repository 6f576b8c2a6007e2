/*
 * Reads the links between a bill's expense rows and its invoice rows ("invoiceentry").
 */
package kd.fi.er.common.invoice.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * Reads the links between a bill's expense rows and its invoice rows ("invoiceentry"). A bill
 * that maps invoices automatically ("automapinvoice") links them through its invoice lines
 * ("invoiceitementry"), otherwise through the link entry "invoiceandexpense". The invoice-to-row
 * maps are cached for the current thread until the links change (clearCacheRelation).
 */
public class InvoiceUtils2 {

    private static final String INVOICE_ENTRY = "invoiceentry";

    /** Thread cache entry listing the keys of the cached link maps, so they can all be cleared. */
    private static final String CACHE_KEYS = "er_invoiceutils2_cachekeys";

    private InvoiceUtils2() {
    }

    /**
     * Invoice row id to the ids of the expense rows linked through the invoice lines, cached for
     * the bill under the given key.
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        DynamicObject bill = model.getDataEntity(true);
        return cached(cacheKey, bill, () -> InvoiceUtils.autoMapItemMappingInfo(bill));
    }

    /**
     * Invoice row id to the ids of the expense rows linked by hand, cached for the bill under the
     * given key.
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        DynamicObject bill = model.getDataEntity(true);
        return cached(cacheKey, bill, () -> InvoiceUtils.nonAutoMapItemMapingInfo(bill));
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Set<Long>> cached(String cacheKey, DynamicObject bill, Supplier<Map<Long, Set<Long>>> loader) {
        String key = cacheKey + "@" + System.identityHashCode(bill);
        Object value = ThreadCache.get(key);
        if (value instanceof Map) {
            return (Map<Long, Set<Long>>) value;
        }
        Map<Long, Set<Long>> links = loader.get();
        ThreadCache.put(key, links);
        Object keys = ThreadCache.get(CACHE_KEYS);
        Set<String> keySet = keys instanceof Set ? (Set<String>) keys : new HashSet<>();
        keySet.add(key);
        ThreadCache.put(CACHE_KEYS, keySet);
        return links;
    }

    /**
     * Drops every cached link map of the current thread.
     */
    @SuppressWarnings("unchecked")
    public static void clearCacheRelation() {
        Object keys = ThreadCache.get(CACHE_KEYS);
        if (keys instanceof Set) {
            for (String key : (Set<String>) keys) {
                ThreadCache.remove(key);
            }
        }
        ThreadCache.remove(CACHE_KEYS);
    }

    /**
     * Drops the cached links after the links of a bill of this mapping type changed.
     */
    public static void clearInvoiceTypeCacheRelation(InvoiceBillMappingType mappingType) {
        clearCacheRelation();
    }

    /**
     * Drops the cached links after the links of a bill of this mapping type (entity id) changed.
     */
    public static void clearInvoiceTypeCacheRelation(String mappingType) {
        clearCacheRelation();
    }

    /**
     * Every row of the entry by its id, with its position. The entry may sit on the bill head or in
     * the rows of another entry; nested rows carry their parent row index, top-level rows -1.
     */
    public static Map<Long, DetailExpenseModel> getIndexesMap(IDataModel model, String entryKey) {
        Map<Long, DetailExpenseModel> indexes = new LinkedHashMap<>();
        DynamicObject bill = model.getDataEntity(true);
        if (bill.containsProperty(entryKey)) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                indexes.put(ErCommonUtils.getPk(rows.get(i)), new DetailExpenseModel(rows.get(i), i, -1));
            }
            return indexes;
        }
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            Object value = bill.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection parents = (DynamicObjectCollection) value;
            for (int p = 0; p < parents.size(); p++) {
                DynamicObject parent = parents.get(p);
                if (!parent.containsProperty(entryKey)) {
                    continue;
                }
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
                for (int i = 0; i < rows.size(); i++) {
                    indexes.put(ErCommonUtils.getPk(rows.get(i)), new DetailExpenseModel(rows.get(i), i, p));
                }
            }
        }
        return indexes;
    }

    /**
     * The links grouped by the rows of the main side, in row order; rows without links are left
     * out.
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView,
                                                                        InvoiceBillMappingType mappingType) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        boolean autoMap = bill.containsProperty("automapinvoice") && bill.getBoolean("automapinvoice");
        Map<Long, Set<Long>> invoiceToItems = autoMap ? InvoiceUtils.autoMapItemMappingInfo(bill)
                : InvoiceUtils.nonAutoMapItemMapingInfo(bill);

        Map<Long, DetailExpenseModel> invoices = getIndexesMap(model, INVOICE_ENTRY);
        Map<Long, DetailExpenseModel> expenses = mappingType == null ? new HashMap<>(0)
                : getIndexesMap(model, mappingType.expenseEntityKey);
        boolean byExpense = mainView == RelationMainView.VIEW_EXPENSE;
        Map<Long, DetailExpenseModel> mains = byExpense ? expenses : invoices;
        Map<Long, DetailExpenseModel> others = byExpense ? invoices : expenses;

        Map<Long, Set<Long>> links = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> link : invoiceToItems.entrySet()) {
            for (Long itemId : link.getValue()) {
                Long mainId = byExpense ? itemId : link.getKey();
                Long otherId = byExpense ? link.getKey() : itemId;
                links.computeIfAbsent(mainId, k -> new LinkedHashSet<>()).add(otherId);
            }
        }

        Map<Long, InvoiceRelation> group = new LinkedHashMap<>();
        for (Map.Entry<Long, DetailExpenseModel> main : mains.entrySet()) {
            Set<Long> otherIds = links.get(main.getKey());
            if (otherIds == null || otherIds.isEmpty()) {
                continue;
            }
            DetailExpenseModel mainModel = main.getValue();
            InvoiceRelation relation = new InvoiceRelation(main.getKey(), mainModel.getRowIndex(), mainModel.getParentIndex());
            for (Long otherId : otherIds) {
                relation.getOtherViewIds().add(otherId);
                DetailExpenseModel other = others.get(otherId);
                if (other != null) {
                    relation.getOtherViewModels().add(other);
                }
            }
            group.put(main.getKey(), relation);
        }
        return group;
    }

    /**
     * The links of the given rows of the main side, for those that have any, in row order.
     */
    public static List<InvoiceRelation> getInvoiceRelation(IFormView view, RelationMainView mainView, Set<Long> mainIds) {
        List<InvoiceRelation> relations = new ArrayList<>();
        if (mainIds == null || mainIds.isEmpty()) {
            return relations;
        }
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        for (InvoiceRelation relation : getAllInvoiceRelationGroup(view, mainView, mappingType).values()) {
            if (mainIds.contains(relation.getMainViewId())) {
                relations.add(relation);
            }
        }
        return relations;
    }

    /**
     * Totals of several fields over the rows whose id is in the set: Boolean fields are or-ed
     * (false when no row counts), BigDecimal fields added (zero when no row counts).
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Object> getFieldValueSum(List<DynamicObject> rows, Set<Long> ids, Map<String, Class> fieldTypes) {
        Map<String, Object> sums = new HashMap<>(fieldTypes.size());
        for (Map.Entry<String, Class> field : fieldTypes.entrySet()) {
            sums.put(field.getKey(), getFieldValueSum(rows, field.getKey(), field.getValue(), ids));
        }
        return sums;
    }

    /**
     * Total of one field over the rows whose id is in the set: or-ed for Boolean, added for
     * BigDecimal (a missing value counts as zero); null for any other type.
     */
    @SuppressWarnings("rawtypes")
    public static Object getFieldValueSum(List<DynamicObject> rows, String field, Class type, Set<Long> ids) {
        boolean anyTrue = false;
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (ids == null || !ids.contains(ErCommonUtils.getPk(row)) || !row.containsProperty(field)) {
                continue;
            }
            Object value = row.get(field);
            if (value instanceof Boolean) {
                anyTrue |= (Boolean) value;
            } else if (value instanceof BigDecimal) {
                total = total.add((BigDecimal) value);
            } else if (value instanceof Number) {
                total = total.add(new BigDecimal(value.toString()));
            }
        }
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return anyTrue;
        }
        if (BigDecimal.class.equals(type)) {
            return total;
        }
        return null;
    }
}
