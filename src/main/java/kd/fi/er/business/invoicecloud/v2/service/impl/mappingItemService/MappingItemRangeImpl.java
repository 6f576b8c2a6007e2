/*
 * Computes the set of expense or trip item ids allowed for one bill entry row, given the invoice
 * type and goods name carried by an ExpRangeFactor. getItemIds loads the mapping configs available
 * to the row's organisation and keeps those whose invoice type and goods-name factors match. It
 * merges their item ranges, narrows them by the row's business item when that restricts items, and
 * keeps only enabled items of the item entity. The effective InvoiceMappingItemType drives the org
 * column, the item entity and the selected field names.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MappingItemRangeImpl implements IInvoiceService {

    private final static String ALGO_KEY = MappingItemRangeImpl.class.getName();
    private final static Log log = LogFactory.getLog(MappingItemRangeImpl.class);
    /**
     * Set only by the deprecated constructor; read only when mappingItemType is null.
     */
    private MappingItemWithOrgInvoiceServiceImp.BillType billType;
    private InvoiceMappingItemType mappingItemType; //单据类型
    private ExpRangeFactor rangeFactor; //因子
    private DynamicObject dataEntity; //单据分录行信息

    /**
     * @deprecated 使用{@link InvoiceMappingItemType}
     */
    @Deprecated
    public MappingItemRangeImpl(MappingItemWithOrgInvoiceServiceImp.BillType billType, ExpRangeFactor rangeFactor,
                                DynamicObject dataEntity) {
        this.billType = billType;
        this.rangeFactor = rangeFactor;
        this.dataEntity = dataEntity;
    }

    public MappingItemRangeImpl(InvoiceMappingItemType mappingItemType, ExpRangeFactor rangeFactor,
                                DynamicObject dataEntity) {
        this.mappingItemType = mappingItemType;
        this.rangeFactor = rangeFactor;
        this.dataEntity = dataEntity;
    }

    @Override
    public void process() {
        // Calling this always throws; the class is used through getItemIds.
        throw new UnsupportedOperationException();
    }

    /**
     * The explicit item type wins; otherwise a BillType whose type is "2" yields TRIP_ITEM and any
     * other yields EXPENSE_ITEM.
     */
    private InvoiceMappingItemType getEffectiveMappingItemType() {
        if (mappingItemType != null)
            return mappingItemType;
        return "2".equals(billType.getType()) ? InvoiceMappingItemType.TRIP_ITEM : InvoiceMappingItemType.EXPENSE_ITEM;
    }

    /**
     * 费用项目范围过滤
     *
     * @return 结果
     */
    public Set<Long> getItemIds() {
        // 先根据费用类型和费用承担部门获取范围设置
        log.info(String.format("费用项目范围过滤，单据分录行数据 rangeFactor: %s", this.rangeFactor));
        InvoiceMappingItemType effectiveType = getEffectiveMappingItemType();
        Object orgId = dataEntity.get(effectiveType.getOrgColumn());
        // Without an organisation on the row no mapping can be looked up, so an empty set is
        // returned. This differs from the null returned further down when configs exist but none
        // match.
        if (orgId == null) {
            return Collections.emptySet();
        }
        List<DynamicObject> mappings = MappingItemUtils.getAvailableMapping(effectiveType, ErCommonUtils.getPk(orgId), getSelectFields());
        String goodName = this.rangeFactor.getGoodName();
        String invoiceType = this.rangeFactor.getInvoiceType();
        // An invoice type of "0" is compared as an empty string, so it matches configs whose
        // invoice type is empty.
        invoiceType = "0".equalsIgnoreCase(invoiceType) ? "" : invoiceType;
        boolean goodNameBlank = StringUtils.isBlank(goodName);

        List<DynamicObject> collection = new ArrayList<>(0);
        for (DynamicObject mapping : mappings) {
            String configType = mapping.getString("inv_invoicetype");
            // Configs for any other invoice type are skipped entirely; the comparison is exact and
            // case sensitive.
            if (!configType.equals(invoiceType)) {
                continue;
            }
            // 判断引入因子 发票类型+发票商品名称
            boolean matched = false;
            boolean hasConfig = false;
            DynamicObjectCollection configOtherFactors = mapping.getDynamicObjectCollection("entryentity");
            // Only factors keyed inv_ext_goodnames count. Mapping type "0" needs the exact goods
            // name, "1" needs the goods name to contain the configured value, and any other type
            // leaves matched false. The first matching factor ends the scan, so one hit among
            // several goods-name rows is enough.
            for (int i = 0; i < configOtherFactors.size(); i++) {
                DynamicObject factor = configOtherFactors.get(i);
                String factorKey = factor.getString("invoicefactor");
                if ("inv_ext_goodnames".equals(factorKey)) {
                    hasConfig = true;
                    // 有配置
                    String mappingType = factor.getString("inv_mappingtype");
                    String mappingValue = factor.getString("mapfactor");

                    log.info(String.format("费用项目范围过滤，映射因素 index: %d, mappingType: %s, mappingValue: %s",
                            i, mappingType, mappingValue));

                    if (StringUtils.equals(mappingType, "0")) { // 等于
                        matched = StringUtils.equals(goodName, mappingValue);
                    } else if (StringUtils.equals(mappingType, "1")) { // 包含
                        matched = StringUtils.contains(goodName, mappingValue);
                    }

                    if (matched) {
                        break;
                    }
                }
            }

            if (!hasConfig) { // 没有发票商品名称相关引入因子
                // A config with no goods-name factor matches only when the invoice type is
                // non-blank and the invoice has no goods name. For example, type "X" with goods
                // name "pen" is not matched here.
                matched = StringUtils.isNotBlank(invoiceType) && goodNameBlank;
            }

            if (matched) {
                // 匹配的映射都要收集，不中断循环
                collection.addAll(mapping.getDynamicObjectCollection("expitemrange"));
            }
        }
        // null tells callers that no config matched, as opposed to an empty set.
        if (collection.size() == 0) {
            // 没有匹配
            return null;
        }

        // 对查出来分录进行过滤
        String entityName = getEffectiveMappingItemType().getItemEnum().getEntityName();
        String entryItemId = getEntryItemId();
        // Ids are read through the same field path that getSelectFields requested, and the set
        // drops duplicates across configs.
        Collection itemIds = collection.stream().map(entry -> {
            return entry.get(entryItemId);
        }).collect(Collectors.toSet());

        Collection bizItems = getBizItemExpenseItems();
        // An empty business-item list means no restriction. Otherwise only ids in both sets
        // survive; for example {1,2,3} with business items {2,4} leaves {2}.
        if (!bizItems.isEmpty()) {
            itemIds = CollectionUtils.intersection(itemIds, bizItems);
        }
        QFilter filter = new QFilter("id", "in", itemIds);
        // Disabled items are dropped here, so the result can be empty even when configs matched.
        filter.and(new QFilter("enable", "=", "1"));
        // try-with-resources closes the DataSet once its rows are copied into a plain collection.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, entityName, "id", filter.toArray(), null)) {
            DynamicObjectCollection ids = ORM.create().toPlainDynamicObjectCollection(ds);
            return ids.stream().map(entry -> entry.getLong("id")).collect(Collectors.toSet());
        }
    }

    /**
     * Returns the expense item ids listed on the setting of the row's business item, looked up by
     * its number. The property check lets rows whose type has no bizitem field through. A missing
     * field, value or setting, or an empty list, all give an empty set, which getItemIds treats as
     * no restriction.
     */
    private Collection getBizItemExpenseItems() {
        boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
        if (hasProperty && dataEntity.getDynamicObject("bizitem") != null) {
            DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
            DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
            if (setting != null) {
                DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
                if (!expenseItemRange.isEmpty()) {
                    final Set<Long> set = expenseItemRange.stream().map(entry -> {
                        return entry.getLong("expenseitem.id");
                    }).collect(Collectors.toSet());
                    return set;
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * The item id column comes from getEntryItemId, the same path getItemIds reads from the loaded
     * range entries, so the two must stay in step.
     */
    protected String getSelectFields() {
        String entryItemField = getEntryItemId();
        String selectFields = "ctrlstrategy, id, modifytime, createorg, relbilltype, inv_invoicetype,entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor," +
                entryItemField +
                ",expitemrange.isdefault";
        return selectFields;
    }

    private String getEntryItemId() {
        return "entry" + getEffectiveMappingItemType().getItem() + ".id";
    }

    /**
     * Filter input holding the invoice type code and goods name of one invoice; both can be
     * changed after construction.
     */
    public static class ExpRangeFactor {

        private String invoiceType; //发票类型[发票类型编码]
        private String goodName; //发票商品名称

        public ExpRangeFactor(String invoiceType, String goodName) {
            this.invoiceType = invoiceType;
            this.goodName = goodName;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public void setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
        }

        public String getGoodName() {
            return goodName;
        }

        public void setGoodName(String goodName) {
            this.goodName = goodName;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this).
                    append("invoiceType", invoiceType).
                    append("goodName", goodName).
                    toString();
        }
    }
}
