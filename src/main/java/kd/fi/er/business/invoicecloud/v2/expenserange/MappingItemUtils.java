/*
 * Loads the enabled mapping rows from er_rel_expense_ratetype for one mapping item type as seen by
 * a given organization. The public overloads accept either the deprecated BillType or
 * InvoiceMappingItemType, reduce it to its type code, and all funnel into the private method. That
 * method builds the filter, loads the rows ordered by control strategy, and logs the query and its
 * result.
 */
package kd.fi.er.business.invoicecloud.v2.expenserange;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;

/**
 * 获取映射信息的工具类
 */
public class MappingItemUtils {

    private static final Log log = LogFactory.getLog(MappingItemUtils.class);

    /**
     * Kept for callers still using BillType; behaves exactly like the InvoiceMappingItemType
     * overloads.
     */
    @Deprecated
    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType, Long orgId,
                                                          String selectFields) {
        return getAvailableMapping(itemType.getType(), orgId, selectFields, null);
    }

    @Deprecated
    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType, Long orgId,
                                                          String selectFields, QFilter filter) {
        return getAvailableMapping(itemType.getType(), orgId, selectFields, filter);
    }

    public static List<DynamicObject> getAvailableMapping(InvoiceMappingItemType itemType, Long orgId,
                                                          String selectFields) {
        return getAvailableMapping(itemType.getType(), orgId, selectFields, null);
    }

    public static List<DynamicObject> getAvailableMapping(InvoiceMappingItemType itemType, Long orgId,
                                                          String selectFields, QFilter filter) {
        return getAvailableMapping(itemType.getType(), orgId, selectFields, filter);
    }

    private static List<DynamicObject> getAvailableMapping(String type, Long orgId,
                                                          String selectFields, QFilter filter) {


        // Rows must match the item type code and carry the fixed status and enable values;
        // anything else is excluded before the organization filter applies.
        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", type, "C", "1");
        // Restricts the rows to those the base data control rules make available to orgId.
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_rel_expense_ratetype", orgId));

        // The caller's filter is ANDed in, so it can only narrow the result, never widen it.
        if (filter != null) {
            queryFilter.and(filter);
        }

        // Rows with a higher ctrlstrategy value come first in the returned list.
        String order = "ctrlstrategy desc";

        DynamicObject[] entryArray = BusinessDataServiceHelper.load("er_rel_expense_ratetype", selectFields,
                new QFilter[]{queryFilter}, order);

        String format = ResManager.loadKDString("当前获取映射信息的公司id : %1$s， 当前查询语句条件：%2$s ， 查询结果： %3$s", "MappingItemUtils_1", "fi-er-business");
        // Arrays.asList wraps the loaded array in a fixed-size list, so callers that call add or
        // remove get UnsupportedOperationException.
        List<DynamicObject> result = Arrays.asList(entryArray);
        // Every call logs the full result set at info level.
        log.info(String.format(format, orgId, queryFilter, result));
        return result;
    }

}
