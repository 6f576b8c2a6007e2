/*
 * Picks trip or expense item ids for a bill by scoring configured purpose mapping rows against
 * invoice factors and against people-related fields of the bill. For each mapping item type,
 * initFactor first collects the extra u_ fields of the userentry child rows. loadMappingItemConfig
 * then fetches the enabled rows visible to the org together with those child fields, and
 * rowExchangeBO turns each row into a RelationBO and caches its user rows by number.
 * matchAllFactors scores each row in priority order, and mapping keeps the item ids of the
 * best-scoring rows; expense results can be narrowed further by filterOrgUse. Because
 * extUserFactors and userEntryCache are shared state, initFactor must run before loading and
 * ranking, rowExchangeBO before matching, and resetState clears the cache between rounds.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;
import kd.fi.er.common.model.invoice.bo.RelationBO;

import org.apache.commons.lang3.StringUtils;

public class OpenApiMappingItemService extends MappingItemWithOrgInvoiceService {

    private static final Log logger = LogFactory.getLog(OpenApiMappingItemService.class);
    /**
     * These two fields always come first among the user factors in the priority list and are
     * excluded when extension fields are collected from metadata.
     */
    private static final List<String> standardUserFactors = Lists.newArrayList("u_creator", "u_org");
    /**
     * Filled by initFactor and read by loadMappingItemConfig and getFactorAndPriority, so it stays
     * null until initFactor has run.
     */
    private List<String> extUserFactors;
    /** 当前匹配中purpose entry的缓存： number -> userentry rows */
    private Map<String, List<DynamicObject>> userEntryCache;

    public OpenApiMappingItemService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext, dataEntity);
    }

    /**
     * Trip comes before expense in this list; the nested ExpenseItemMappingService overrides this
     * to keep only the expense type.
     */
    @Override
    protected List<InvoiceMappingItemType> resolveMappingItemTypes(DynamicObject dataEntity) {
        // OpenAPI 模式：差旅/费用都走自己的purpose entity，按规则匹配费用项目或差旅项目
        return Lists.newArrayList(InvoiceMappingItemType.TRIP_ITEM, InvoiceMappingItemType.EXPENSE_ITEM);
    }

    @Override
    protected List<DynamicObject> loadMappingItemConfig(DynamicObject org) {
        // The cast assumes the org primary key is a Long.
        Long orgId = (Long) org.getPkValue();
        String entityName;
        String billType;
        // Trip rows are read from the trip purpose entity with billtype 4; every other type uses
        // the expense purpose entity with billtype 3, the same choice getPurposeEntityName makes.
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            entityName = "er_rel_tripitem_purpose";
            billType = "4";
        } else {
            entityName = "er_rel_expitem_purpose";
            billType = "3";
        }

        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", billType, "C", "1");
        // Adds the base data visibility filter, so only rows that this org may use are loaded.
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter(entityName, orgId));

        StringBuilder selectFieldsSb = new StringBuilder(getSelectFields());
        // The userentry fields are loaded in the same call so that rowExchangeBO can cache user
        // rows without a second query; each extension field found by initFactor is appended as
        // userentry.<name>.
        selectFieldsSb.append(",userentry,userentry.u_creator,userentry.u_creator.id,userentry.u_org,userentry.u_org.id");
        for (String extField : extUserFactors) {
            selectFieldsSb.append(",userentry.").append(extField);
        }

        String order = "ctrlstrategy desc";
        DynamicObject[] entryArray = BusinessDataServiceHelper.load(entityName, selectFieldsSb.toString(), new QFilter[]{queryFilter}, order);
        logger.info("OpenAPI映射>>>>>> 加载意图识别映射配置，entity=" + entityName + "，orgId=" + orgId + "，结果条数=" + entryArray.length);
        // Arrays.asList returns a fixed-size list, and its order follows the ctrlstrategy
        // descending sort of the load.
        return Arrays.asList(entryArray);
    }

    @Override
    protected void initFactor() {
        super.initFactor();

        String entityName = getPurposeEntityName();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // If the purpose entity has no metadata, an empty list keeps the later loops over
        // extUserFactors working.
        if (type == null) {
            extUserFactors = new ArrayList<>(0);
            return;
        }

        extUserFactors = loadExtUserFactors(type);
        logger.info("OpenAPI映射>>>>>> 加载人员因素，标准=" + standardUserFactors + "，扩展=" + extUserFactors);
    }

    /**
     * 从 userentry 分录元数据加载扩展人员因素字段名
     * 规则：名称以 "u_" 开头 且 不在标准字段列表中
     */
    private List<String> loadExtUserFactors(DynamicObjectType type) {
        // Returns an empty list when userentry is absent or is not an entry property, so no
        // extension factors are added.
        DynamicProperty userEntryProp = type.getProperty("userentry");
        if (!(userEntryProp instanceof EntryProp)) {
            return new ArrayList<>(0);
        }
        DynamicObjectType entryType = ((EntryProp) userEntryProp).getDynamicCollectionItemPropertyType();
        if (entryType == null) {
            return new ArrayList<>(0);
        }

        DataEntityPropertyCollection properties = entryType.getProperties();
        // For example, entry properties u_creator, u_org, u_dept and remark give [u_dept].
        return properties.stream()
                .map(IMetadata::getName)
                .filter(name -> name.startsWith("u_") && !standardUserFactors.contains(name))
                .collect(Collectors.toList());
    }

    private String getPurposeEntityName() {
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            return "er_rel_tripitem_purpose";
        }
        return "er_rel_expitem_purpose";
    }

    @Override
    protected List<String> getFactorAndPriority() {
        // For example, a parent list [inv_a, bill_x, inv_b] with extension u_dept becomes [inv_a,
        // inv_b, u_creator, u_org, u_dept]; this order matters because matchAllFactors walks it
        // and can stop early in precise mode.
        List<String> fullList = super.getFactorAndPriority();

        // 1. 发票因素：保留父类因素，去掉单据因素（bill_*）
        // 2. 人员因素：标准(u_creator, u_org) + 扩展
        List<String> invoiceOnly = fullList.stream()
                .filter(key -> !key.startsWith("bill_"))
                .collect(Collectors.toList());

        List<String> result = new ArrayList<>(invoiceOnly.size() + standardUserFactors.size() + extUserFactors.size());
        result.addAll(invoiceOnly);
        result.addAll(standardUserFactors);
        result.addAll(extUserFactors);

        logger.info("OpenAPI映射>>>>>> 因素优先级：" + result);
        return result;
    }

    @Override
    protected String getRelType() {
        // 关联单据类型：差旅为 4，其余为 1
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            // matchAllFactors compares this value with the row's relbilltype when the map formula
            // is 2.
            return "4";
        }
        return "1";
    }

    @Override
    protected String getRelTypeName() {
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            // 差旅报销单单据体
            return "er_tripreimburse_cardgrid";
        }
        // 日常报销单
        return "er_dailyreimbursebill";
    }

    @Override
    protected Long getDefaultItem(Long orgId) {
        // 0 is also the item id that mapping discards, so this default never appears in mapping's
        // result.
        return 0L;
    }

    // ==================== 重写比对逻辑 ====================

    @Override
    protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
        // The cache key is the BO number, so a later row with the same number replaces the earlier
        // one's user rows.
        RelationBO bo = super.rowExchangeBO(mappingConfigDynObj, priorityList);
        // 缓存该配置行的 userentry 数据，供后续 matchAllFactors 使用
        if (userEntryCache == null) {
            // Created lazily because resetState sets it back to null.
            userEntryCache = new HashMap<>(16);
        }
        DynamicObjectCollection userEntries = mappingConfigDynObj.getDynamicObjectCollection("userentry");
        if (userEntries != null && !userEntries.isEmpty()) {
            // Rows with no user entries get no cache key, which makes every user factor for them
            // return null, meaning skipped.
            userEntryCache.put(bo.getNumber(), new ArrayList<>(userEntries));
        }
        return bo;
    }

    @Override
    protected void resetState() {
        super.resetState();
        // Dropping the cache keeps user rows from one round from being matched in the next.
        userEntryCache = null;
    }

    /**
     * 重写因素比对：在发票因素之外，按 userentry 分录做多选人员因素匹配
     */
    @Override
    protected void matchAllFactors(RelationBO relationBO, Map<String, Object> invoiceFactor,
                                   Map<String, Object> billFactor, List<String> priorityList,
                                   StringBuilder logBuilder) {
        relationBO.init();

        // 映射公式为 2 且关联单据类型一致时，初始命中数记为 1
        String autoMapFormula = relationBO.getAutoMapFormula();
        // With formula 2 and the same rel type, the row starts with one hit before any factor is
        // compared.
        if ("2".equals(autoMapFormula)) {
            String reBillType = getRelType();
            if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                relationBO.setRightCount(1);
            }
        }

        for (String key : priorityList) {
            if (key.startsWith("u_")) {
                // 人员因素：从 userentry 匹配
                Boolean isHit = matchUserFactorForKey(relationBO, key);
                // A null result means the row does not configure this factor, so neither a hit nor
                // a miss is recorded.
                if (isHit != null) {
                    relationBO.setMapResult(isHit, key);
                }
            } else if (StringUtils.contains(key, "inv_ext_")) {
                // 扩展发票因素
                mapOtherInvoiceFactor(key, String.valueOf(invoiceFactor.get(key)), relationBO, logBuilder);
            } else if (StringUtils.contains(key, "inv_")) {
                // 发票标准因素
                Object relationFactor = relationBO.getFactorInfo(key);
                // In precise mode a factor the row leaves unset is skipped instead of being
                // counted as a miss.
                if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                    continue;
                }
                boolean isHit = mapFactors(invoiceFactor.get(key), relationFactor, key);
                relationBO.setMapResult(isHit, key);
            }

            // In precise mode, once rightCount falls below zero the remaining lower-priority
            // factors are not evaluated for this row.
            if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
                logger.info("OpenAPI映射>>>>>> 精准匹配中断，key=" + key + "，number=" + relationBO.getNumber());
                break;
            }
        }
    }

    /**
     * 按 userentry 分录匹配人员因素：
     * 遍历 entry 中该因素的非空值，若有一个匹配单据就算命中；
     * 若 entry 该因素全为空，跳过此因素（返回 null 不影响计数）。
     *
     * @return true=命中，false=未命中，null=entry 未配置此因素（跳过）
     */
    private Boolean matchUserFactorForKey(RelationBO bo, String userField) {
        // If no user rows are cached for this number, the factor is skipped.
        List<DynamicObject> userEntries = userEntryCache != null ? userEntryCache.get(bo.getNumber()) : null;
        if (userEntries == null || userEntries.isEmpty()) {
            return null;
        }

        DynamicObject dataEntity = getDataEntity();
        DataEntityPropertyCollection billProperties = dataEntity.getDynamicObjectType().getProperties();
        String billFieldName = mapUserFieldToBillField(userField);
        // The factor is skipped when it has no bill field name, as with _id suffixes, or when the
        // bill type lacks that field.
        if (billFieldName == null || billProperties.get(billFieldName) == null) {
            return null;
        }
        Object billValue = dataEntity.get(billFieldName);

        // 遍历 entry，检查是否有非空值
        boolean hasConfigured = false;
        // Example: entries with u_org set to A, empty and B, and a bill whose org is B, return
        // true at the third entry. If all entries are empty the result is null, and if only A is
        // set the result is false.
        for (DynamicObject entry : userEntries) {
            Object entryValue = entry.get(userField);
            if (entryValue == null) {
                continue;
            }
            // A reference whose primary key is null counts as not configured, the same as a null
            // value.
            if (entryValue instanceof DynamicObject && ((DynamicObject) entryValue).getPkValue() == null) {
                continue;
            }
            hasConfigured = true;

            // entry 值与单据值比对
            if (matchFieldValue(entryValue, billValue)) {
                return true;
            }
        }

        // 所有 entry 该因素均为空 → 跳过此因素
        if (!hasConfigured) {
            return null;
        }
        // 有配置值但都没命中
        return false;
    }

    @Override
    protected List<Long> mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId) {
        // An empty candidate list yields an empty result before any ranking.
        if (maxList.isEmpty()) {
            logger.info("OpenAPI映射>>>>>> 未匹配到费用/差旅项目");
            return new ArrayList<>(0);
        }

        // 非精准匹配模式下过滤未命中项
        List<RelationBO> allList = maxList;
        if (!invoiceContext.getInvoiceConfig().isPreciseMatch()) {
            // Outside precise mode, rows whose realMapResult is false are removed before ranking.
            allList = maxList.stream().filter(RelationBO::realMapResult).collect(Collectors.toList());
            if (allList.isEmpty()) {
                logger.info("OpenAPI映射>>>>>> 精准匹配未匹配到费用/差旅项目");
                return new ArrayList<>(0);
            }
        }

        // 找最大 rightCount
        int maxRightCount = allList.stream().max(Comparator.comparingInt(RelationBO::getRightCount)).get().getRightCount();
        List<RelationBO> finalList = allList.stream()
                .filter(bo -> bo.getRightCount() == maxRightCount)
                .collect(Collectors.toList());

        // LinkedHashSet keeps the first-seen order and drops duplicate item ids; null and 0 ids
        // are left out.
        Set<Long> itemIdSet = new LinkedHashSet<>(finalList.size());
        for (RelationBO bo : finalList) {
            Long itemId = bo.getItemId();
            if (itemId != null && itemId != 0L) {
                itemIdSet.add(itemId);
            }
        }

        logger.info("OpenAPI映射>>>>>> 所有匹配项目ID：" + itemIdSet + "，mappingItemType=" + getCurrentMappingItemType().getType());
        return new ArrayList<>(itemIdSet);
    }

    /**
     * 将用户侧因素名称映射到单据字段名
     * u_creator -> applier, u_org -> org
     */
    private String mapUserFieldToBillField(String userField) {
        // Example: u_dept maps to dept, while u_dept_id maps to null and is not matched.
        switch (userField) {
            case "u_creator": return "applier";
            case "u_org": return "org";
            default:
                // 扩展字段：去掉 u_ 前缀取单据字段名
                // u_dept -> dept, u_title -> title
                if (userField.endsWith("_id")) {
                    return null; // 以 _id 结尾的字段不参与匹配
                }
                if (userField.startsWith("u_")) {
                    return userField.substring(2);
                }
                return null;
        }
    }

    /**
     * 比对 entry 值与单据值是否匹配
     */
    private boolean matchFieldValue(Object entryValue, Object billValue) {
        // A null bill value never matches, even when the entry value is set.
        if (billValue == null) {
            return false;
        }
        // Two references are equal when their primary keys are equal; other values use
        // Objects.equals, so for example a Long and an Integer with the same number do not match.
        if (entryValue instanceof DynamicObject && billValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) entryValue).getPkValue(), ((DynamicObject) billValue).getPkValue());
        }
        return Objects.equals(entryValue, billValue);
    }

    // ==================== 组织过滤 ====================

    /**
     * 过滤不包含在使用组织中的项目
     */
    @Override
    protected void filterOrgUse(Set<Object> itemIds) {
        // 差旅不过滤
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            // Trip results are returned unfiltered.
            return;
        }
        // 获取这个事项的使用组织
        DynamicObject org = getDataEntity().getDynamicObject(getCurrentMappingItemType().getOrgColumn());
        if (org == null) {
            return;
        }
        Long orgId = (Long)org.getPkValue();

        // 当前组织可使用的费用项目
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_expenseitemedit", orgId);
        // idSet: [itemId]
        Set<Object> orgItemIds = new HashSet<>((Collection)baseDataIdInFilter.getValue());

        // id->masterid映射
        Set<Object> allItemIds = new HashSet<>(orgItemIds.size() + itemIds.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(orgItemIds);
        Map<Object, Object> idMasteridMap = new HashMap<>(allItemIds.size());
        // One query fetches the masterid of both the hit ids and the org's usable ids, so both
        // sides can be compared by masterid.
        try (DataSet ds = QueryServiceHelper.queryDataSet(OpenApiMappingItemService.class.getName(), "er_expenseitemedit", "id,masterid", new QFilter("id", "in", allItemIds).toArray(), null)) {
            for (Row row : ds) {
                idMasteridMap.put(row.get("id"), row.get("masterid"));
            }
        }

        // 根据使用组织过滤命中项目
        Set<Object> orgItemMasterIds = new HashSet<>(orgItemIds.size());
        for (Object id : orgItemIds) {
            Object mid = idMasteridMap.get(id);
            if (mid != null) {
                orgItemMasterIds.add(mid);
            }
        }
        // Example: hit item 10 with masterid 7 is kept when usable item 12 also has masterid 7. A
        // hit id missing from the map looks up null, which orgItemMasterIds never holds, so it is
        // removed.
        itemIds.removeIf(v -> !orgItemMasterIds.contains(idMasteridMap.get(v)));
    }

    /**
     * It reuses all of the matching and filtering logic above but limits the types to the expense
     * item.
     */
    static class ExpenseItemMappingService extends OpenApiMappingItemService{

        public ExpenseItemMappingService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
            super(invoiceContext, dataEntity);
        }

        @Override
        protected List<InvoiceMappingItemType> resolveMappingItemTypes(DynamicObject dataEntity) {
            // 仅匹配费用项目
            return Lists.newArrayList(InvoiceMappingItemType.EXPENSE_ITEM);
        }

    }

}
