/*
 * Fills in the specialbill value of every BizItemDTO in place and returns the same list. It first
 * collects the business item ids, then the expense item ids that the invoice context mapped from
 * invoice items. It narrows those expense items to the ones that have an audited quota for the
 * current year, either for the applier or for the cost department. It then loads the standard
 * types for the business item ids and picks, per type, a specialbill from an entry whose expense
 * item passed both checks. Every exit path writes a value, either a found string or the empty
 * string, to each DTO.
 */
package kd.fi.er.business.ai.service;

import java.time.Year;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * DefaultInvoiceMappingBizItemExtService: 默认发票映射业务类型扩展服务实现
 * <p>
 * 根据映射结果中的费用项目查询标准类型实体，获取对应的 specialbill（特殊单据）字段，
 * 并赋值给 BizItemDTO.specialbill。
 * </p>
 */
@SdkPublic
public class DefaultInvoiceMappingBizItemExtService implements InvoiceMappingBizItemExtService {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(DefaultInvoiceMappingBizItemExtService.class);

    /**
     * Calls bizItems.size() before anything else, so a null list is not accepted. An empty list is
     * returned untouched, with no queries run.
     */
    @Override
    public List<BizItemDTO> processBizItems(DynamicObject dataEntity, InvoiceContextProxy invoiceContext, List<BizItemDTO> bizItems) {
        logger.info("DefaultInvoiceMappingBizItemExtService: processBizItems start, bizItems.size={}", bizItems.size());
        if (bizItems.isEmpty()) {
            return bizItems;
        }

        // 收集所有业务类型ID（即 standard_type 表主键）
        Set<Long> bizItemIds = new HashSet<>(bizItems.size());
        // Items with a null id are skipped here. Later they receive the empty string, because
        // getOrDefault finds no entry for a null key.
        for (BizItemDTO bizItem : bizItems) {
            if (bizItem.getBizItemId() != null) {
                bizItemIds.add(bizItem.getBizItemId());
            }
        }

        // When every id is null there is nothing to look up, so all items are cleared and no
        // database call is made.
        if (bizItemIds.isEmpty()) {
            setAllSpecialbillEmpty(bizItems);
            return bizItems;
        }

        // 收集映射结果中的费用项目ID
        Set<Long> mappedExpenseItemIds = collectMappedExpenseItemIds(invoiceContext);
        // With no mapped expense item, no entry can match, so the quota and standard type queries
        // are skipped.
        if (mappedExpenseItemIds.isEmpty()) {
            logger.info("DefaultInvoiceMappingBizItemExtService: 映射结果中无费用项目，全部赋空");
            setAllSpecialbillEmpty(bizItems);
            return bizItems;
        }

        // 查询有额度配置的费用项目
        Set<Long> quotaExpenseItemIds = loadQuotaExpenseItemIds(mappedExpenseItemIds, dataEntity);
        // The quota set may be empty. The standard types are still loaded, but then no entry
        // matches and every specialbill ends up empty.
        logger.info("DefaultInvoiceMappingBizItemExtService: 映射费用项目={}, 有额度配置的费用项目={}", mappedExpenseItemIds, quotaExpenseItemIds);

        // 查询标准类型实体
        Map<Object, DynamicObject> standardTypeMap = BusinessDataServiceHelper.loadFromCache(
                "er_standard_type",
                "entryentity,entryentity.expenseitem,entryentity.expenseitem.id,entryentity.specialbill",
                new QFilter[]{new QFilter("id", "in", bizItemIds)}
        );

        // 构建 bizItemId -> specialbill 的映射
        // 规则：只取同时满足「映射费用项目」和「额度配置费用项目」的分录的 specialbill，多分录按顺序取第一个非空
        Map<Long, String> bizItemSpecialbillMap = new HashMap<>(bizItemIds.size());
        // Example: entries carry expense items A (specialbill empty), B ("X") and C ("Y"), mapped
        // is {A,B,C} and quota is {B,C}. A fails the quota check, B matches with "X" and the loop
        // stops, so the type gets "X". Types not returned by the load get no map entry and fall
        // back to empty.
        for (DynamicObject st : standardTypeMap.values()) {
            Long stId = (Long) st.getPkValue();
            String specialbill = StringUtils.EMPTY;
            for (DynamicObject entry : st.getDynamicObjectCollection("entryentity")) {
                DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                // Entries without an expense item cannot match and are ignored.
                if (expenseItem == null) {
                    continue;
                }
                Long expItemId = (Long) expenseItem.getPkValue();
                if (mappedExpenseItemIds.contains(expItemId) && quotaExpenseItemIds.contains(expItemId)) {
                    String val = entry.getString("specialbill");
                    // A matching entry with an empty specialbill does not end the search. The loop
                    // moves on to the next entry.
                    if (StringUtils.isNotEmpty(val)) {
                        specialbill = val;
                        break;
                    }
                }
            }
            // Every loaded type gets an entry, possibly the empty string.
            bizItemSpecialbillMap.put(stId, specialbill);
        }

        // 赋值给 BizItemDTO
        for (BizItemDTO bizItem : bizItems) {
            bizItem.setSpecialbill(bizItemSpecialbillMap.getOrDefault(bizItem.getBizItemId(), StringUtils.EMPTY));
        }

        logger.info("DefaultInvoiceMappingBizItemExtService: specialbill赋值完成, bizItemSpecialbillMap={}", bizItemSpecialbillMap);
        return bizItems;
    }

    /**
     * 从映射结果容器中收集费用项目ID
     *
     * @param invoiceContext 发票上下文代理
     * @return 映射结果中的费用项目ID集合
     */
    private Set<Long> collectMappedExpenseItemIds(InvoiceContextProxy invoiceContext) {
        // Only results whose source is INVOICE_ITEM and whose primary kind is EXPENSE_ITEM are
        // read. Duplicate ids across results collapse in the set.
        Set<Long> mappedExpenseItemIds = new HashSet<>(8);
        MappingResultContainer container = invoiceContext.getMappingResultContainer();
        for (MappingResultItem item : container.getResults(MappingSourceType.INVOICE_ITEM)) {
            if (item.getPrimaryItemEnum() == ItemEnum.EXPENSE_ITEM) {
                for (Long itemId : item.getPrimaryItemIds()) {
                    // Null and zero ids are treated as "no expense item" and dropped.
                    if (itemId != null && itemId != 0L) {
                        mappedExpenseItemIds.add(itemId);
                    }
                }
            }
        }
        return mappedExpenseItemIds;
    }

    /**
     * 查询在给定费用项目ID集合中，哪些费用项目有额度配置
     * <p>
     * 分别从 er_reimburseamount（人员报销额度）和 er_dept_reimctl（部门额度）查询费用项目ID，并取并集。
     * </p>
     *
     * @param expenseItemIds 费用项目ID集合
     * @param dataEntity     单据数据实体
     * @return 有额度配置的费用项目ID集合
     */
    private Set<Long> loadQuotaExpenseItemIds(Set<Long> expenseItemIds, DynamicObject dataEntity) {
        // Guard so that an "in" filter is never built from an empty set.
        if (expenseItemIds.isEmpty()) {
            return new HashSet<>(0);
        }

        // Company, department and applier come from the bill fields costcompany, costdept and
        // applier.
        Long companyId = ErCommonUtils.getPk(dataEntity.get("costcompany"));
        Long deptId = ErCommonUtils.getPk(dataEntity.get("costdept"));
        Long userId = ErCommonUtils.getPk(dataEntity.get("applier"));
        // The year comes from the system clock at call time, not from any date on the bill.
        String dateyear = String.valueOf(Year.now().getValue());
        // Only quotas kept in the cost company's base currency count. A quota in another currency
        // is not found.
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);

        Set<Long> result = new HashSet<>(expenseItemIds.size());

        // 从 er_reimburseamount 查询人员报销额度（仅审核通过）
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        // Person quotas must match company, applier, expense item, base currency and current year,
        // and must be audited (auditstatus "1"). The company column name is supplied by
        // ReimburseControlUtils.
        QFilter empFilter = new QFilter(companyField, "=", companyId)
                .and("employee", "=", userId)
                .and("expenseitem", "in", expenseItemIds)
                .and("currency", "=", baseCurrencyId)
                .and("dateyear", "=", dateyear)
                .and("auditstatus", "=", "1");
        DynamicObjectCollection empResults = QueryServiceHelper.query(
                "er_reimburseamount", "expenseitem", new QFilter[]{empFilter});
        for (DynamicObject obj : empResults) {
            result.add(obj.getLong("expenseitem"));
        }

        // 从 er_dept_reimctl 查询部门额度（仅审核通过）
        if (deptId != null && deptId != 0L) {
            QFilter deptFilter = new QFilter("dept", "=", deptId)
                    .and("expenseitem", "in", expenseItemIds)
                    .and("currency", "=", baseCurrencyId)
                    .and("dateyear", "=", dateyear)
                    .and("auditstatus", "=", "1");
            DynamicObjectCollection deptResults = QueryServiceHelper.query(
                    "er_dept_reimctl", "expenseitem", new QFilter[]{deptFilter});
            for (DynamicObject obj : deptResults) {
                result.add(obj.getLong("expenseitem"));
            }
        }

        // The union of both queries. Because both filter on expenseItemIds, the result is always a
        // subset of the input.
        return result;
    }

    /**
     * 将全部业务类型的 specialbill 赋空
     *
     * @param bizItems 业务类型列表
     */
    private void setAllSpecialbillEmpty(List<BizItemDTO> bizItems) {
        // Overwrites any specialbill the caller had already set.
        for (BizItemDTO bizItem : bizItems) {
            bizItem.setSpecialbill(StringUtils.EMPTY);
        }
    }
}
