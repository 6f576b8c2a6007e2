/*
 * An invoice service whose process step does nothing and whose mapping helpers return fixed
 * results: false, null or an empty string. The nested BillType enum ties each item kind to an item
 * key, an ItemEnum and the organisation column it is read from.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

@Deprecated
public class MappingItemWithOrgInvoiceServiceImp extends AbstractInvoiceService {

    /**
     * Only the context reaches the base class; the bill type and the model are not kept.
     */
    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, IDataModel model) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }

    protected boolean mapFactors(Object invoiceInfo, Object relationFactor, String mapType) {
        return false;
    }

    protected void mapGoods(String goodsName, RelationBO realtionBO) {
    }

    /**
     * Returns null, so a caller must handle a null list.
     */
    protected List<String> getFactorAndPriority() {
        return null;
    }


    protected String getSelectFields(List<String> filterProps) {
        return "";
    }

    protected RelationBO rowExchangeBO(DynamicObject entryInfo, List<String> filterProps) {
        return null;
    }

    /**
     * Returns null for any input, not an empty map.
     */
    protected Map<String, Object> billFactors(List<String> filterProps) {
        return null;
    }


    protected boolean isSetrelate(Long invoiceDetailId) {
        return false;
    }


    protected String changerEnum() {
        return "";
    }

    /**
     * Returns null for any list, filter or cache key.
     */
    protected Long mapping(List<RelationBO> list, List<String> filterProps, Long cacheKey) {
        return null;
    }


    /**
     * 单据类型 枚举
     */
    @Deprecated
    public static enum BillType {

        /**
         * Each constant holds a type code, an item key, an ItemEnum and an org column; expense
         * items use costcompany, trip items use company.
         */
        ExpenseItem("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "costcompany"),
        TripItem("2", "tripitem", ItemEnum.TRIP_ITEM, "company");

        /**
         * Set only by the constructor and read through the getters below.
         */
        private String type;
        private String item;
        private ItemEnum itemEnum;
        private String orgClumn;

        BillType(String type, String item, ItemEnum itemEnum, String orgClumn) {
            this.type = type;
            this.item = item;
            this.itemEnum = itemEnum;
            this.orgClumn = orgClumn;
        }

        public String getType() {
            return type;
        }

        public String getItem() {
            return item;
        }

        public ItemEnum getItemEnum() {
            return itemEnum;
        }

        public String getOrgClumn() {
            return orgClumn;
        }
    }
}
