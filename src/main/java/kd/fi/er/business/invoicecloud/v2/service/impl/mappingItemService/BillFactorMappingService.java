/*
 * Maps a reimbursement bill to expense or trip items using only the bill's own fields. The
 * constructor picks which item types to map: trip then expense for trip-style bills, expense alone
 * otherwise. process() then runs one round per type, resetting the caches and reloading the factor
 * columns before each. A round loads the mapping configurations available to the bill's org and
 * narrows their item ids by org use range or trip master data. It turns the surviving rows that
 * carry no invoice factor into RelationBO candidates, scores them against the bill's fields, and
 * breaks ties by creation org, bill type and modify time. The chosen id falls back to a default,
 * is cleared when outside the business-item range, and is written per type to the shared bill-head
 * result in the InvoiceContext.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;

import org.apache.commons.lang3.StringUtils;

/**
 * Nearly every protected hook reads the mutable mappingItemType. A subclass hook therefore answers
 * for whichever item type the current round of process() has set, not for a fixed type.
 */
public class BillFactorMappingService extends MappingItemServiceI {
    private static final Log log = LogFactory.getLog(BillFactorMappingService.class);

    /**
     * Passed as the algo key to the QueryServiceHelper data-set queries in tripFilter and
     * filterOrgUse.
     */
    protected static final String ALGO_KEY = BillFactorMappingService.class.getName();

    /**
     * Fixed at construction. Entry 0 is the primary type, and the list order is the round order,
     * so on trip-style bills trip items are mapped before expense items.
     */
    private final List<InvoiceMappingItemType> mappingItemTypes;

    /**
     * The type of the round in progress. It starts as the primary type, and process() reassigns it
     * before each round.
     */
    protected InvoiceMappingItemType mappingItemType;

    protected final InvoiceMappingItemType primaryMappingType;

    private final DynamicObject dataEntity;

    /**
     * Rebuilt by filterOrgUse in expense rounds. It maps a configured item id to an allowed item
     * id that shares its master id, and rowExchangeBO uses it to swap the configured id for the
     * allowed one.
     */
    protected Map<Object, Object> expIdMap = new HashMap<>();
    /**
     * Rebuilt by tripFilter in trip rounds. It maps a configured trip item id to an in-org trip
     * item id with the same master id, and rowExchangeBO applies it.
     */
    protected Map<Object, Object> tripItemIdMap = new HashMap<>();

    /**
     * These columns are always selected and always lead the default priority order. loadBillFactor
     * leaves them out, so extension factors never repeat them.
     */
    protected static final List<String> standardBillFactors = Lists.newArrayList("bill_org", "bill_applier", "bill_description", "bill_bizitem", "bill_projecttype", "bill_reimbursetype");

    /**
     * Extra bill_ columns found on the current type's mapping entity. initFactor reloads them each
     * round, because trip and expense mapping entities can differ.
     */
    protected List<String> billFactors;

    /**
     * Cleared by resetState at the start of each round, so nothing carries over from one item type
     * to the next.
     */
    protected final Map<String, List<Long>> mapItemCache = Maps.newHashMapWithExpectedSize(1);

    /**
     * Holds one final item id per item type, written at the end of each completed round. A value
     * of 0 means no item was found, while a round skipped for a missing org leaves no entry at
     * all.
     */
    private final Map<InvoiceMappingItemType, Long> mappedResults = new HashMap<>(2);

    /**
     * Created anew by each process() call and registered under the class name. The messages of
     * every round therefore collect in one result object.
     */
    protected InvoiceProcessResult ipr;

    /**
     * Order matters here: the types must be resolved before primaryMappingType and mappingItemType
     * are set, because initFactor reads mappingItemType's entity id. resolveMappingItemTypes here
     * always returns at least one entry, so get(0) has a value.
     */
    public BillFactorMappingService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext);
        this.dataEntity = dataEntity;
        this.mappingItemTypes = resolveMappingItemTypes(dataEntity);
        this.primaryMappingType = mappingItemTypes.get(0);
        this.mappingItemType = primaryMappingType;
        initFactor();
    }

    protected DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    protected InvoiceMappingItemType getCurrentMappingItemType() {
        return this.mappingItemType;
    }

    protected List<InvoiceMappingItemType> getMappingItemTypes() {
        return this.mappingItemTypes;
    }

    @Override
    public void process() {
        long startTime = System.currentTimeMillis();
        ipr = new InvoiceProcessResult();
        ipr.setServiceName(getClass().getName());
        // The key is the runtime class name, so a subclass stores its result under its own name. A
        // second process() call on the same instance replaces the earlier entry.
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        for (InvoiceMappingItemType itemType : mappingItemTypes) {
            // The type must be assigned before resetState, because initFactor inside it loads the
            // factor columns of the new type's entity.
            this.mappingItemType = itemType;
            resetState();
            executeBillFactorMappingRound();
        }
        // Runs after all rounds, so the logged container holds both the primary and the extra item
        // ids written by writeBillHeadMappingResult.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", "mapping", invoiceContext.getMappingResultContainer().toJsonString());
        log.info("仅按单据因素映射>>>>>> 耗时" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Gives each round fresh id maps and reloaded extension factors. expIdMap and tripItemIdMap
     * are replaced, not cleared, because filter methods reassign them too.
     */
    protected void resetState() {
        this.mapItemCache.clear();
        this.expIdMap = new HashMap<>();
        this.tripItemIdMap = new HashMap<>();
        initFactor();
    }

    /**
     * One full mapping pass for the current mappingItemType. The order is: load configs for the
     * org, filter item ids, build candidates, score them against bill fields, break ties, then
     * apply the default and the business-item range before writing the result.
     */
    private void executeBillFactorMappingRound() {
        String roundPrefix = "[round: " + mappingItemType.getType() + "] ";
        // 组织字段值
        DynamicObject org = dataEntity.getDynamicObject(mappingItemType.getOrgColumn());
        // A missing org ends the round before anything is written. This type then gets neither a
        // mappedResults entry nor a bill-head item id, unlike a round that ends with 0.
        if (org == null) {
            log.info("单据因素映射>>>>>> 组织字段[" + mappingItemType.getOrgColumn() + "]为空，跳过本轮映射，mappingItemType=" + mappingItemType.getType());
            ipr.getProcessResult().add(new InvoiceProcessMessage(roundPrefix + "org field [" + mappingItemType.getOrgColumn() + "] is null, skip", "warn"));
            return;
        }
        // 获取因素映射表优先级
        List<String> priorityList = getFactorAndPriority();

        // 加载全局 映射配置表
        List<DynamicObject> mappingConfigs = loadMappingItemConfig(org);
        log.info("单据因素映射>>>>>> 加载映射配置" + mappingConfigs.size() + "条，组织ID=" + org.getPkValue() + "，mappingItemType=" + mappingItemType.getType());

        // 映射项目按组织可用范围过滤
        Set<Object> itemIds = mappingConfigs.stream().map(v -> {
            DynamicObject item = v.getDynamicObject(mappingItemType.getItem());
            return item == null ? null : item.getPkValue();
        }).collect(Collectors.toSet());
        // Only one of the two filters acts per round: filterOrgUse returns at once for trip rounds
        // and tripFilter for expense rounds. Each also rebuilds its id map, which rowExchangeBO
        // reads next.
        filterOrgUse(itemIds);
        // 行程项目按主数据ID过滤
        tripFilter(itemIds);
        log.info("单据因素映射>>>>>> 组织过滤后剩余项目ID：" + itemIds);
        ipr.getProcessResult().add(new InvoiceProcessMessage(roundPrefix + "loaded " + mappingConfigs.size() + " configs, orgId=" + org.getPkValue() + ", after filter itemIds=" + itemIds, "info"));

        // 转化为项目关联类
        List<RelationBO> mappingItemBo = Lists.newArrayListWithExpectedSize(mappingConfigs.size());
        for (DynamicObject mappingItem : mappingConfigs) {
            DynamicObject item = mappingItem.getDynamicObject(mappingItemType.getItem());
            if (item != null && itemIds.contains(item.getPkValue())) {
                RelationBO bo = rowExchangeBO(mappingItem, priorityList);
                // Configs that name any invoice factor are dropped here, because this service
                // scores bill fields only.
                if (isBillFactorOnly(bo)) {
                    mappingItemBo.add(bo);
                }
            }
        }
        log.info("单据因素映射>>>>>> 过滤纯单据因素映射配置后剩余" + mappingItemBo.size() + "条");

        Long orgId = ErCommonUtils.getPk(org);
        // Computed before matching and independent of it. An empty set means the bill places no
        // business-item restriction on the result.
        Set itemIdsByBizItem = inBizItemRange();
        // 获取默认项目
        Long defaultItem = getDefaultItem(orgId);

        // 组装单据因素
        Map<String, Object> billFactor = billFactors(priorityList);
        // 逻辑过程日志
        StringBuilder logSb = new StringBuilder(2048);
        ipr.getProcessResult().add(new InvoiceProcessMessage(roundPrefix + "billFactors=" + billFactor, "info"));
        // 各项因素匹配
        List<RelationBO> maxList = matchByBillFactors(mappingItemBo, priorityList, billFactor, logSb);
        if (logSb.length() > 0) {
            ipr.getProcessResult().add(new InvoiceProcessMessage(roundPrefix + "match detail:\n" + logSb, "detail"));
        }
        // 按照项目映射规则消歧  得到项目ID
        List<Long> itemIds_mapped = mapping(maxList, priorityList, orgId);
        // mapping yields at most one id. An empty list turns into 0, which the next step treats as
        // "no match".
        Long itemId = itemIds_mapped.isEmpty() ? Long.valueOf(0L) : itemIds_mapped.get(0);
        log.info("单据因素映射>>>>>> 消歧后映射结果itemId=" + itemId + "，mappingItemType=" + mappingItemType.getType());
        // 未匹配到因素映射，取默认值兜底
        if (Objects.equals(itemId, 0L)) {
            itemId = defaultItem;
            log.info("单据因素映射>>>>>> 使用默认项目兜底，defaultItem=" + defaultItem);
        }
        // 判断是否在业务事项范围内
        if (itemIdsByBizItem.size() > 0 && !itemIdsByBizItem.contains(itemId)) {
            log.info("单据因素映射>>>>>> 映射结果不在业务事项范围内，itemId=" + itemId + "，业务事项范围=" + itemIdsByBizItem);
            itemId = 0L;
        }
        mappedResults.put(mappingItemType, itemId);
        log.info("单据因素映射>>>>>> 最终映射结果写入，mappingItemType=" + mappingItemType.getType() + "，itemId=" + itemId);
        // isDefault is also true when the matched item happens to equal the default, or when both
        // are 0.
        ipr.getProcessResult().add(new InvoiceProcessMessage(roundPrefix + "final result: itemId=" + itemId + ", isDefault=" + Objects.equals(itemId, defaultItem), "result"));
        // 写入单据头映射结果容器
        writeBillHeadMappingResult(itemId);
        // 输出日志
        if (!invoiceContext.getInvoiceConfig().isOutLog()) {
            log.info(logSb.toString());
        }
    }

    /**
     * The BILL_HEAD entry is created the first time any round writes. Primary-type rounds add to
     * the primary ids and set the item enum, and later rounds add to the extra ids. The comparison
     * is by identity, which is sound for enum constants.
     */
    private void writeBillHeadMappingResult(Long itemId) {
        MappingResultContainer container = invoiceContext.getMappingResultContainer();
        MappingResultItem existing = container.getBillHeadResult();
        if (existing == null) {
            existing = new MappingResultItem();
            existing.setSourceKey("BILL_HEAD");
            container.addResult(MappingSourceType.BILL_HEAD, existing);
        }
        if (mappingItemType == primaryMappingType) {
            existing.addPrimaryItemId(itemId);
            existing.setPrimaryItemEnum(mappingItemType.getItemEnum());
        } else {
            existing.addExtItemId(itemId);
        }
    }

    /**
     * A config counts as bill-only when no factor key starts with "inv_" and it has no grouped
     * invoice factor entries. Example: keys {bill_org, inv_taxtype} return false.
     */
    private boolean isBillFactorOnly(RelationBO bo) {
        for (String key : bo.getFactorMap().keySet()) {
            if (key.startsWith("inv_")) {
                return false;
            }
        }
        return bo.getInvoiceOtherMapFactorList().isEmpty();
    }

    /**
     * Keeps every candidate tied at the best rank seen so far, in the order the configs were
     * loaded. Candidates whose right count is 0 or below are never considered; this includes those
     * set to -1 by a failed precise match.
     */
    private List<RelationBO> matchByBillFactors(List<RelationBO> mappingItemBo, List<String> priorityList,
                                            Map<String, Object> billFactor, StringBuilder logBuilder) {
        List<RelationBO> maxList = Lists.newArrayList();
        String mappingConfigResultStr = ResManager.loadKDString("最终映射配置结果：%s; ", "MappingItemWithOrgInvoiceServiceImp_6", "fi-er-business");
        for (RelationBO relationBO : mappingItemBo) {
            matchBillFactors(relationBO, billFactor, priorityList, logBuilder);
            if (relationBO.getRightCount() <= 0) {
                continue;
            }
            if (maxList.isEmpty()) {
                maxList.add(relationBO);
            } else {
                RelationBO oldRelationBo = maxList.get(0);
                // old.compareTo(new) == -1 makes the new candidate replace the list, and 0 adds it
                // as a tie. Any other value, including negatives other than -1, leaves the list
                // unchanged.
                switch (oldRelationBo.compareTo(relationBO)) {
                    case -1:
                        maxList.clear();
                        maxList.add(relationBO);
                        break;
                    case 0:
                        maxList.add(relationBO);
                        break;
                    default:
                        break;
                }
            }
        }
        // With output logging on, the detail is written immediately and the buffer is emptied. The
        // caller then sees it empty and adds no detail message.
        if (invoiceContext.getInvoiceConfig().isOutLog()) {
            log.info(logBuilder.toString());
            logBuilder.setLength(0);
            log.info(String.format(mappingConfigResultStr, SerializationUtils.toJsonString(maxList)));
        }
        return maxList;
    }

    /**
     * Resets the candidate with init() and then scores it key by key in priority order. The
     * formula "2" is set by rowExchangeBO only under precise matching. In that case a config whose
     * bill type equals this bill's type starts with one hit.
     */
    protected void matchBillFactors(RelationBO relationBO, Map<String, Object> billFactor, List<String> priorityList,
                                    StringBuilder logBuilder) {
        relationBO.init();
        String mappingModelStr = ResManager.loadKDString("映射配置模型：%s; ", "MappingItemWithOrgInvoiceServiceImp_5", "fi-er-business");
        String mappingPriority = ResManager.loadKDString("映射因素：%s, ", "MappingItemWithOrgInvoiceServiceImp_1", "fi-er-business");
        String mappingResultStr = ResManager.loadKDString("映射命中：%s; ", "MappingItemWithOrgInvoiceServiceImp_2", "fi-er-business");
        String mappingAccordStr = ResManager.loadKDString("映射匹配命中次数：%s; ", "MappingItemWithOrgInvoiceServiceImp_7", "fi-er-business");
        logBuilder.append(String.format(mappingModelStr, SerializationUtils.toJsonString(relationBO.getNumber()))).append("\r\n");
        String autoMapFormula = relationBO.getAutoMapFormula();
        if ("2".equals(autoMapFormula)) {
            // 精准匹配单据类型
            String reBillType = getRelType();
            if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                relationBO.setRightCount(1);
            }
        }
        for (String key : priorityList) {
            logBuilder.append(String.format(mappingPriority, key));
            Object relationFactor = relationBO.getFactorInfo(key);
            // Under precise matching, factors the config leaves unset are skipped, with neither a
            // hit nor a miss recorded. Otherwise every priority key is recorded, and unset factors
            // count as misses because mapFactors returns false for null.
            if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                continue;
            }
            boolean isHit = mapFactors(billFactor.get(key), relationFactor, key);
            logBuilder.append(String.format(mappingResultStr, isHit)).append("\r\n");
            relationBO.setMapResult(isHit, key);
            // Once a precise-match candidate's right count turns negative, the remaining keys are
            // not checked, since the candidate is already excluded from matchByBillFactors.
            if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
                break;
            }
        }
        logBuilder.append(String.format(mappingAccordStr, relationBO.getRightCount())).append("\r\n\r\n");
    }

    /**
     * Trip reimbursement, card-grid trip reimbursement and the er_tripreimexpenseitem_m entity get
     * two rounds with TRIP_ITEM first. Every other entity gets a single EXPENSE_ITEM round.
     */
    protected List<InvoiceMappingItemType> resolveMappingItemTypes(DynamicObject dataEntity) {
        String entityName = dataEntity.getDataEntityType().getName();
        if (ErEntityTypeUtils.isTripReimburseBill(entityName)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)
                || "er_tripreimexpenseitem_m".equalsIgnoreCase(entityName)) {
            return Lists.newArrayList(InvoiceMappingItemType.TRIP_ITEM, InvoiceMappingItemType.EXPENSE_ITEM);
        }
        return Lists.newArrayList(InvoiceMappingItemType.EXPENSE_ITEM);
    }

    protected boolean isTripItem() {
        return InvoiceMappingItemType.TRIP_ITEM == mappingItemType;
    }

    protected boolean isExpenseItem() {
        return InvoiceMappingItemType.EXPENSE_ITEM == mappingItemType;
    }

    /**
     * With no configured factor string, the order is the standard factors followed by the
     * extension factors, so initFactor must have run first. Otherwise the configured comma list is
     * trimmed and only bill_ keys are kept. Example: "bill_org, inv_taxtype ,bill_applier" becomes
     * [bill_org, bill_applier].
     */
    protected List<String> getFactorAndPriority() {
        String factors = ErStdConfig.getInvoiceRelationItemFactor();
        List<String> priorityList;
        if (StringUtils.isBlank(factors)) {
            List<String> factor = new ArrayList<>(16);
            factor.addAll(standardBillFactors);
            factor.addAll(billFactors);
            priorityList = factor;
        } else {
            priorityList = Arrays.stream(factors.split(",")).filter(Objects::nonNull).map(String::trim).filter(key -> key.startsWith("bill_")).collect(Collectors.toList());
        }
        log.info("映射信息，优先级顺序：" + priorityList);
        return priorityList;
    }

    /**
     * Builds the comma-separated field list for loading configs: the item id and fixed header
     * fields, the standard and extension bill factors, then the invoice-factor entry fields
     * prefixed with "entryentity.". Those entry fields come from a HashSet, so their order can
     * vary.
     */
    protected String getSelectFields() {
        String itemStr = mappingItemType.getItem();
        String mustSelectFields = itemStr + ".id, ctrlstrategy, id, number, modifytime, createorg, relbilltype";
        StringBuilder sb = new StringBuilder();
        sb.append(mustSelectFields);
        if (standardBillFactors != null && !standardBillFactors.isEmpty()) {
            sb.append(",").append(String.join(",", standardBillFactors));
        }
        if (billFactors != null && !billFactors.isEmpty()) {
            sb.append(",").append(String.join(",", billFactors));
        }
        Set<String> invoiceFactorEntry = loadOtherInvoiceFactorEntry();
        if(invoiceFactorEntry != null && !invoiceFactorEntry.isEmpty()){
            String otherFactorSqlStr = invoiceFactorEntry.stream().map(factor -> "entryentity." + factor).collect(Collectors.joining(","));
            sb.append(",").append(otherFactorSqlStr);
        }
        return sb.toString();
    }

    /**
     * Builds a scoring candidate from one config row. The item id is first swapped through the
     * current round's id map, so the candidate carries an id the bill may use. The id must be a
     * Long for the cast to hold.
     */
    protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
        Object itemId = mappingConfigDynObj.get(mappingItemType.getItem() + ".id");
        // Expense rounds use expIdMap, and any other round falls to tripItemIdMap. An id without
        // an entry keeps its configured value.
        if(isExpenseItem() && expIdMap != null){
            Object id = expIdMap.get(itemId);
            if (id != null) {
                itemId = id;
            }
        }else if(tripItemIdMap != null){
            Object id = tripItemIdMap.get(itemId);
            if (id != null) {
                itemId = id;
            }
        }

        RelationBO relationBO = new RelationBO((Long) itemId, priorityList);
        relationBO.setNumber(mappingConfigDynObj.getString("number"));
        // "2" marks precise matching and "1" the normal mode. matchBillFactors and
        // mapOtherInvoiceFactor read this value later.
        relationBO.setAutoMapFormula(invoiceContext.getInvoiceConfig().isPreciseMatch() ? "2" : "1");
        relationBO.setModifyTime(mappingConfigDynObj.getDate("modifytime"));
        relationBO.setCreateOrgId((Long) mappingConfigDynObj.getDynamicObject("createorg").getPkValue());
        relationBO.setRelbilltype(mappingConfigDynObj.getString("relbilltype"));

        DataEntityPropertyCollection typColl = mappingConfigDynObj.getDynamicObjectType().getProperties();
        // Only columns that exist on the config entity are read. Only non-blank strings,
        // DynamicObjects, Booleans and multi-basedata collections are recorded, so numbers, blanks
        // and nulls leave the factor unset.
        for (String column : priorityList) {
            Object obj = typColl.get(column);
            if (obj != null) {
                Object value = mappingConfigDynObj.get(column);
                if (value instanceof String && StringUtils.isNotBlank((String) value)
                        || value instanceof DynamicObject || value instanceof Boolean
                        || value instanceof MulBasedataDynamicObjectCollection) {
                    relationBO.putFactorInfo(column, value);
                }
            }
        }
        // 发票因素映射
        DynamicObjectCollection otherInvoiceFactorsEntry = mappingConfigDynObj.getDynamicObjectCollection("entryentity");
        if (!otherInvoiceFactorsEntry.isEmpty()) {
            // Entry rows are grouped by invoice factor and then by mapping type, with the map
            // values collected into sets. Example: rows (A,"0",x), (A,"0",y) and (A,"1",z) become
            // two items: A/"0"/{x,y} and A/"1"/{z}.
            Map<String, Map<String, Set<String>>> groupByFactorAndMappingType =
                    otherInvoiceFactorsEntry.stream()
                            .collect(Collectors.groupingBy(factor -> factor.getString("invoicefactor"), Collectors.groupingBy(factor -> factor.getString("inv_mappingtype"), Collectors.mapping(factor -> factor.getString("mapfactor"), Collectors.toSet()))));

            for (Map.Entry<String, Map<String, Set<String>>> next : groupByFactorAndMappingType.entrySet()) {
                String invoiceFactor = next.getKey();
                Map<String, Set<String>> mappingTypeMap = next.getValue();
                for (Map.Entry<String, Set<String>> mappingTypeNext : mappingTypeMap.entrySet()) {
                    String mappingType = mappingTypeNext.getKey();
                    Set<String> mapFactorSet = mappingTypeNext.getValue();
                    RelationBO.InvoiceOtherMapFactor invoiceOtherMapFactor = new RelationBO.InvoiceOtherMapFactor();
                    invoiceOtherMapFactor.setInvoiceFactor(invoiceFactor);
                    invoiceOtherMapFactor.setMappingType(mappingType);
                    invoiceOtherMapFactor.setMapFactor(mapFactorSet);
                    relationBO.getInvoiceOtherMapFactorList().add(invoiceOtherMapFactor);
                }
            }
        }
        return relationBO;
    }

    /**
     * Reads each bill_ key's value from the bill field named without the prefix; for example,
     * "bill_org" reads "org". Keys with no such field on the bill are left out, so matching later
     * sees null for them.
     */
    protected Map<String, Object> billFactors(List<String> priorityList) {
        Map<String, Object> billFactor = Maps.newHashMap();
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (String billKey : priorityList) {
            if (billKey.startsWith("bill_")) {
                String key = billKey.replaceFirst("bill_", "");
                if (properties.get(key) != null) {
                    billFactor.put(billKey, dataEntity.get(key));
                }
            }
        }
        return billFactor;
    }

    /**
     * Dispatches on the config value's type. Blank strings never match. The description key uses
     * containment or a JSON condition, and other strings use equality. Entities match by primary
     * key, except for the rate-type and tax-type keys, which compare the bill value with the
     * entity's "mergecode" or "name". Decimals compare by value, and all other values use equals.
     */
    protected boolean mapFactors(Object invoiceInfo, Object relationFactor, String key) {
        if (relationFactor instanceof String) {
            if (StringUtils.isBlank((String) relationFactor)) {
                return false;
            }
            // 描述支持enableCondition条件匹配，否则按包含匹配
            if (StringUtils.equals("bill_description", key)) {
                String relationStr = (String) relationFactor;
                // A description config prefixed with "enableCondition=" carries a JSON condition
                // after the prefix. Any other config text is matched as a plain substring.
                if (relationStr.startsWith("enableCondition=")) {
                    String conditionJson = relationStr.substring("enableCondition=".length());
                    return matchDescriptionByCondition((String) invoiceInfo, conditionJson);
                } else {
                    // Example: the config "taxi" matches the bill description "taxi fare". A null
                    // description gives false, because StringUtils.contains is null-tolerant.
                    return StringUtils.contains((String) invoiceInfo, relationStr);
                }
            } else {
                return Objects.equals(invoiceInfo, relationFactor);
            }
        } else if (relationFactor instanceof DynamicObject) {
            // 换算单位用自定义的合并字段匹配
            if (StringUtils.equals("inv_ratetype", key)) {
                String mergeCode = ((DynamicObject) relationFactor).getString("mergecode");
                return Objects.equals(invoiceInfo, mergeCode);
            }
            // 税率
            if (Objects.equals("inv_taxtype", key)) {
                String mergeCode = ((DynamicObject) relationFactor).getString("name");
                return Objects.equals(invoiceInfo, mergeCode);
            }
            if (invoiceInfo == null || relationFactor == null) {
                return false;
            }
            // Comparing primary keys lets two distinct loaded instances of the same record match.
            return Objects.equals(ErCommonUtils.getPk(invoiceInfo), ErCommonUtils.getPk(relationFactor));
        } else if (relationFactor instanceof BigDecimal && invoiceInfo instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal, which equals would not
            // allow.
            return ((BigDecimal) relationFactor).compareTo((BigDecimal) invoiceInfo) == 0;
        }
        if (relationFactor == null) {
            return false;
        }
        return Objects.equals(invoiceInfo, relationFactor);
    }

    /**
     * 根据描述条件过滤描述项目
     * @param description 费用明细项目描述
     * @param conditionJson 描述条件json
     */
    private boolean matchDescriptionByCondition(String description, String conditionJson) {
        if(StringUtils.isBlank(description) || StringUtils.isBlank(conditionJson)){
            return false;
        }
        try {
            JSONObject condition = JSONObject.parseObject(conditionJson);
            // 或者
            JSONArray containsOrArr = condition.getJSONArray("containsOr");
            if (containsOrArr != null && !containsOrArr.isEmpty()) {
                for (int i = 0; i < containsOrArr.size(); i++) {
                    String keyword = containsOrArr.getString(i);
                    if (StringUtils.isNotBlank(keyword) && StringUtils.contains(description, keyword)) {
                        return true;
                    }
                }
                return false;
            }
            // 并且
            JSONArray containsAndArr = condition.getJSONArray("containsAnd");
            if (containsAndArr != null && !containsAndArr.isEmpty()) {
                for (int i = 0; i < containsAndArr.size(); i++) {
                    String keyword = containsAndArr.getString(i);
                    if (StringUtils.isNotBlank(keyword) && !StringUtils.contains(description, keyword)) {
                        return false;
                    }
                }
                return true;
            }
            // 无法识别的条件格式，兜底返回false
            log.warn("matchDescriptionByCondition: unknown condition type, conditionJson=" + conditionJson);
            return false;
        } catch (Exception e) {
            log.error("matchDescriptionByCondition: parse condition failed, conditionJson=" + conditionJson, e);
            return false;
        }
    }

    /**
     * Scores one invoice factor against a candidate. Type "0" groups need a value equal to the
     * bill value, and type "1" groups need a value contained in it; both sides pass through
     * InvoiceUtils.repeatSign first. Both outcomes are recorded. Under formula "2", the candidate
     * is set to -1 when its right count rose by less than the number of groups for this key.
     */
    protected void mapOtherInvoiceFactor(String factorKey, String factorValue, RelationBO relationBO, StringBuilder logBuilder) {
        String partMatchStr = ResManager.loadKDString("映射命中_模糊匹配：%s, ", "MappingItemWithOrgInvoiceServiceImp_3", "fi-er-business");
        String allMatchStr = ResManager.loadKDString("映射命中_完全匹配：%s; ", "MappingItemWithOrgInvoiceServiceImp_4", "fi-er-business");
        List<RelationBO.InvoiceOtherMapFactor> factors = relationBO.getInvoiceOtherMapFactorList();
        List<RelationBO.InvoiceOtherMapFactor> factorsOfKey = factors.stream().filter(v -> StringUtils.equals(v.getInvoiceFactor(), factorKey)).collect(Collectors.toList());
        if (factorsOfKey.isEmpty()) {
            logBuilder.append(String.format(partMatchStr, "null"));
            logBuilder.append(String.format(allMatchStr, "null")).append("\r\n");
            // 未设置发票因素
            return;
        }
        boolean allMatch = false;
        boolean partMatch = false;
        for (RelationBO.InvoiceOtherMapFactor factor : factorsOfKey) {
            if (StringUtils.equals(factor.getMappingType(), "0")) {
                if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.equals(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                    allMatch = true;
                }
            } else if (StringUtils.equals(factor.getMappingType(), "1")) {
                if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.contains(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                    partMatch = true;
                }
            }
        }
        int rightCount = relationBO.getRightCount();
        relationBO.setMapResult(allMatch, factorKey, "0");
        relationBO.setMapResult(partMatch, factorKey, "1");
        logBuilder.append(String.format(partMatchStr, partMatch));
        logBuilder.append(String.format(allMatchStr, allMatch)).append("\r\n");
        if ("2".equalsIgnoreCase(relationBO.getAutoMapFormula())
                && relationBO.getRightCount() - rightCount < factorsOfKey.size()) {
            relationBO.setRightCount(-1);
        }
    }

    /**
     * Reduces the tied candidates to at most one item id. In normal mode only candidates with
     * realMapResult are kept. Then the highest right count wins, then a single candidate created
     * by the bill's org, then a single one for this bill's type, and finally the newest modify
     * time. When the org or bill-type filter leaves zero or several candidates, the next step
     * starts again from finalList.
     */
    protected List<Long> mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId) {
        if (maxList.isEmpty()) {
            log.info("映射信息，未匹配到费用/差旅项目！");
            return new ArrayList<>(0);
        }
        if (maxList.size() == 1) {
            log.info("映射信息，单项匹配成功的映射信息：" + maxList);
            List<Long> result = new ArrayList<>(1);
            result.add(maxList.get(0).getItemId());
            return result;
        }

        List<RelationBO> allList = maxList;
        if (!invoiceContext.getInvoiceConfig().isPreciseMatch()) {
            allList = maxList.stream().filter(RelationBO::realMapResult).collect(Collectors.toList());
            if (allList.isEmpty()) {
                log.info("映射信息，精准匹配未匹配到费用/差旅项目！");
                return new ArrayList<>(0);
            }
        }
        log.info("映射信息，精准匹配匹配到的映射信息：" + allList);

        // The get() call has a value, because allList was either checked non-empty above or is the
        // non-empty maxList.
        int accordWith = allList.stream().max(Comparator.comparingInt(RelationBO::getRightCount)).get().getRightCount();
        List<RelationBO> finalList = allList.stream().filter(bo -> bo.getRightCount() == accordWith).collect(Collectors.toList());
        if (finalList.isEmpty()) {
            log.info("映射信息，多维匹配未匹配到费用/差旅项目！");
            return new ArrayList<>(0);
        }
        log.info("映射信息，最终得到的映射信息：" + finalList);
        if (finalList.size() == 1) {
            List<Long> result = new ArrayList<>(1);
            result.add(finalList.get(0).getItemId());
            return result;
        }
        // Example: with orgId 7 and tied candidates created by orgs 7, 9 and 9, the candidate from
        // org 7 wins. If two candidates were created by org 7, the bill-type step runs on all
        // three.
        List<RelationBO> createOrgList = finalList.stream().filter(bo -> bo.getCreateOrgId() == orgId.longValue()).collect(Collectors.toList());
        if (createOrgList.size() == 1) {
            log.info("映射信息，过滤创建组织得到的映射信息：" + createOrgList);
            List<Long> result = new ArrayList<>(1);
            result.add(createOrgList.get(0).getItemId());
            return result;
        }

        String reBillType = getRelType();
        List<RelationBO> reBillTypeList = finalList.stream().filter(bo -> StringUtils.equals(reBillType, bo.getRelbilltype())).collect(Collectors.toList());
        if (reBillTypeList.size() == 1) {
            log.info("映射信息，过滤单据类型得到的映射信息：" + reBillTypeList);
            List<Long> result = new ArrayList<>(1);
            result.add(reBillTypeList.get(0).getItemId());
            return result;
        }

        // Sorts newest first. The stream sort is stable, so configs with equal modify times keep
        // their load order.
        List<RelationBO> modifyTimeList = finalList.stream().sorted((a, b) -> b.getModifyTime().compareTo(a.getModifyTime())).collect(Collectors.toList());
        log.info("映射信息，过滤修改时间得到的映射信息：" + modifyTimeList);
        List<Long> result = new ArrayList<>(1);
        result.add(modifyTimeList.get(0).getItemId());
        return result;
    }

    /**
     * Keeps only configured trip items that share a master id with an enabled trip item usable in
     * the bill's org. It then maps each kept id to one such in-org id. Example: config item 11
     * with master 10 and enabled in-org item 12 with master 10 keeps 11 and maps 11 to 12.
     */
    protected void tripFilter(Set<Object> itemIds){
        if(!isTripItem()){
            return;
        }
        DynamicObject org = dataEntity.getDynamicObject(mappingItemType.getOrgColumn());
        Long orgId = (Long) org.getPkValue();
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_tripexpenseitem", orgId);
        Set<Object> tripItemIds_inOrg = new HashSet<>((Collection<?>) baseDataIdInFilter.getValue());
        // 组织内未启用的行程项目手动过滤
        Set<Object> allItemIds = new HashSet<>(tripItemIds_inOrg.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(tripItemIds_inOrg);
        Map<Object, Object> id_masterid = Maps.newHashMapWithExpectedSize(allItemIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_tripexpenseitem", "id,masterid,enable",
                new QFilter("id", "in", allItemIds).toArray(), null)) {
            for (Row row : ds) {
                Object id = row.get("id");
                Object masterid = row.get("masterid");
                Object enable = row.get("enable");
                if (tripItemIds_inOrg.contains(id) && !"1".equals(enable)) {
                    continue;
                }
                id_masterid.put(id, masterid);
            }
        }
        Set<Object> tripItemIds_inOrg_mid = tripItemIds_inOrg.stream().map(id_masterid::get).collect(Collectors.toSet());
        // Membership is decided by master id, not raw id, so different records of the same master
        // item still count as usable.
        itemIds.removeIf(v -> !tripItemIds_inOrg_mid.contains(id_masterid.get(v)));

        Map<Object, Set<Object>> tripItemMasterid_ids = Maps.newHashMapWithExpectedSize(tripItemIds_inOrg.size());
        for (Object id : tripItemIds_inOrg) {
            Object mid = id_masterid.get(id);
            if (mid == null) {
                continue;
            }
            tripItemMasterid_ids.computeIfAbsent(mid, k -> new HashSet<>(1)).add(id);
        }
        // When several in-org ids share a master id, an arbitrary one is taken, since iteration
        // order of a HashSet is not fixed.
        tripItemIdMap = new HashMap<>(itemIds.size());
        for (Object id : itemIds) {
            Object mid = id_masterid.get(id);
            Set<Object> set = tripItemMasterid_ids.get(mid);
            if (set != null && !set.isEmpty()) {
                tripItemIdMap.put(id, set.iterator().next());
            }
        }
    }

    // 组织过滤
    protected void filterOrgUse(Set<Object> itemIds) {

        if (isTripItem()) {
            return;
        }

        String entryName = dataEntity.getDataEntityType().getName();
        if (StringUtils.equals(entryName, "er_expense_recordbill") || StringUtils.equals(entryName, "er_trip_recordbill")) {
            return;
        }
        DynamicObject billtype = BusinessDataServiceHelper.loadSingle("er_billtype", "id", new QFilter[]{QFilter.of("number = ?", entryName)});
        if (billtype == null) {
            itemIds.clear();
            return;
        }
        // 按单据类型、费用承担部门和组织取可用的费用项目
        DynamicObject org = dataEntity.getDynamicObject(mappingItemType.getOrgColumn());
        Long orgId = (Long) org.getPkValue();
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = 0L;
        if (costDept != null) {
            costDeptId = (Long) costDept.getPkValue();
        }
        // The result is the set of item ids allowed for this bill; configured ids are kept only if
        // their master id appears among these.
        Set<Object> itemIdOfbillType = ReimBotpUtils.getAllowUseItemsId(entryName, costDeptId, orgId);
        Set<Object> allItemIds = new HashSet<>(itemIdOfbillType.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(itemIdOfbillType);
        Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_expenseitemedit", "id,masterid", new QFilter("id", "in", allItemIds).toArray(), null)) {
            for (Row row : ds) {
                id_masterid.put(row.get("id"), row.get("masterid"));
            }
        }
        Set<Object> itemIdOfbillType_mid = itemIdOfbillType.stream().map(id_masterid::get).collect(Collectors.toSet());
        itemIds.removeIf(v -> !itemIdOfbillType_mid.contains(id_masterid.get(v)));
        log.info("映射信息，过滤后得到的费用项目：" + itemIds);

        Map<Object, Set<Object>> expMasterid_ids = Maps.newHashMapWithExpectedSize(itemIdOfbillType.size());
        for (Object id : itemIdOfbillType) {
            Object mid = id_masterid.get(id);
            expMasterid_ids.computeIfAbsent(mid, k -> new HashSet<>(1)).add(id);
        }
        // Each surviving configured id maps to one allowed id with the same master id, taken
        // arbitrarily when there are several. Ids without a match are left out, so rowExchangeBO
        // keeps them as configured.
        expIdMap = Maps.newHashMapWithExpectedSize(itemIds.size());
        for (Object id : itemIds) {
            Object mid = id_masterid.get(id);
            Set<Object> set = expMasterid_ids.get(mid);
            if (set != null && !set.isEmpty()) {
                expIdMap.put(id, set.iterator().next());
            }
        }
    }

    /**
     * When the bill has a relation type, only configs for that type or with a null or empty
     * relation type are loaded. With no filter, MappingItemUtils applies only the item type, org
     * and field list.
     */
    protected List<DynamicObject> loadMappingItemConfig(DynamicObject org) {
        Long orgId = (Long) org.getPkValue();
        QFilter filter = null;
        String relBillType = getRelType();
        if (StringUtils.isNotEmpty(relBillType)) {
            filter = new QFilter("relbilltype", "=", relBillType)
                    .or(new QFilter("relbilltype", "is null", null))
                    .or(QFilter.of("relbilltype = ?", ""));
        }
        String selectFields = getSelectFields();
        return MappingItemUtils.getAvailableMapping(mappingItemType, orgId, selectFields, filter);
    }

    /**
     * Returns the bill entity name passed to ErStdConfig for the default item. Any entity not
     * recognised falls back to the trip reimbursement name.
     */
    protected String getRelTypeName() {
        String entityName = dataEntity.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            return "er_dailyreimbursebill";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            return "er_publicreimbursebill";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName) || "er_tripitem_edit_mb".equals(entityName)
                || "er_tripreimexpenseitem_m".equals(entityName)) {
            return "er_tripreimbursebill";
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
            return "er_tripreimburse_cardgrid";
        }
        return "er_tripreimbursebill";
    }

    /**
     * Daily, public, trip and card-grid trip bills give "1", "3", "2" and "4". Any other entity
     * returns its own name, which then has to equal a config's relbilltype to match.
     */
    protected String getRelType() {
        String entityName = dataEntity.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            return "1";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            return "3";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
            return "2";
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
            return "4";
        }
        return entityName;
    }

    /**
     * The field default configured on the bill's expense item is tried first, then the ErStdConfig
     * default for this item type, org and bill kind. An exception is logged, and whatever value
     * was reached is returned: 0 if the first step failed.
     */
    protected Long getDefaultItem(Long orgId) {
        Long defaultItem = 0L;
        try {
            defaultItem = getMateDefaultItem();
            if (defaultItem != null && defaultItem != 0L) {
                return defaultItem;
            }
            Long defaultId = ErStdConfig.getInvoiceCloudOtherCharges(mappingItemType.getItemEnum(), orgId, getRelTypeName());
            if (defaultId != null) {
                defaultItem = defaultId;
            }
        } catch (Exception e) {
            log.error(e);
        }
        return defaultItem;
    }

    /**
     * Finds the expense item property on the bill header first, then on the expenseentryentity
     * entry, then on the trip entry's entryentity sub-entry. It returns the "id" from the JSON
     * parameter of that property's default value. Example: {"id":123} gives 123. Missing or
     * unparseable parameters give 0.
     */
    private Long getMateDefaultItem() {
        Long defaultItem = 0L;
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        // 单据头上的费用项目
        DynamicProperty expenseItemProp = dynamicObjectType.getProperty("expenseitem");
        if (expenseItemProp == null) {
            // 费用明细分录上的费用项目
            if (dynamicObjectType.getProperty("expenseentryentity") != null) {
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (entryEntity != null) {
                    DynamicObjectType expenseEntryType = entryEntity.getDynamicObjectType();
                    if (expenseEntryType != null) {
                        expenseItemProp = expenseEntryType.getProperty("expenseitem");
                    }
                }
            } else if (dynamicObjectType.getProperty("tripentry") != null) {
                // 差旅单据取行程分录下子分录的费用项目
                DynamicProperty tripEntryProp = dynamicObjectType.getProperty("tripentry");
                if (tripEntryProp != null) {
                    DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
                    if (tripEntry != null) {
                        DynamicObjectType tripEntryType = tripEntry.getDynamicObjectType();
                        if (tripEntryType.getProperty("entryentity") != null) {
                            SubEntryProp entryTypeProperty = (SubEntryProp) tripEntryType.getProperty("entryentity");
                            if (entryTypeProperty != null) {
                                DynamicObjectType entryEntityType = entryTypeProperty.getDynamicCollectionItemPropertyType();
                                if (entryEntityType != null) {
                                    expenseItemProp = entryEntityType.getProperty("expenseitem");
                                }
                            }
                        }
                    }
                }
            }
        }
        // 获取动态对象属性中的默认值配置
        if (expenseItemProp != null) {
            // The cast assumes the found expenseitem property is a basedata property.
            FieldDefValue defValue2 = ((BasedataProp) expenseItemProp).getDefValue2();
            if (defValue2 != null) {
                String funcParameter = defValue2.getFuncParameter();
                if (StringUtils.isNotEmpty(funcParameter)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(funcParameter);
                        defaultItem = jsonObject.getLong("id");
                    } catch (Exception e) {
                        // 默认值参数解析失败时不取默认项目
                        defaultItem = 0L;
                    }
                }
            }
        }
        return defaultItem;
    }

    // 业务事项控制范围
    protected Set inBizItemRange() {
        Set<Object> bizItemRange = new HashSet<>(0);
        boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
        if (hasProperty && dataEntity.getDynamicObject("bizitem") != null) {
            DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
            DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
            if (setting != null) {
                if (isTripItem()) {
                    DynamicObjectCollection tripExpenseItemRange = setting.getDynamicObjectCollection("tripexpenseitementity");
                    if (!tripExpenseItemRange.isEmpty()) {
                        bizItemRange = tripExpenseItemRange.stream().map(e -> e.get("tripexpenseitem.id")).collect(Collectors.toSet());
                    }
                } else {
                    DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
                    if (!expenseItemRange.isEmpty()) {
                        bizItemRange = expenseItemRange.stream().map(e -> e.get("expenseitem.id")).collect(Collectors.toSet());
                    }
                }
            }
        }
        log.info(mappingItemType +" bizItemRange：" + bizItemRange);
        return bizItemRange;
    }

    protected Set<String> loadOtherInvoiceFactorEntry() {
        // Field names inside the config's entryentity. getSelectFields prefixes them so that
        // rowExchangeBO can group the invoice factors.
        return Sets.newHashSet("invoicefactor", "mapfactor", "inv_mappingtype");
    }

    /**
     * Missing metadata for the mapping entity leaves an empty extension list. getFactorAndPriority
     * and getSelectFields then fall back to the standard factors alone.
     */
    protected void initFactor() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(mappingItemType.getEntityId());
        if (type == null) {
            log.info("单据因素映射>>>>>> 映射实体元数据未找到，entityId=" + mappingItemType.getEntityId());
            billFactors = new ArrayList<>(0);
            return;
        }
        billFactors = loadBillFactor(type);
        log.info("单据因素映射>>>>>> 加载扩展单据因素：" + billFactors);
    }

    /**
     * Keeps bill_ properties that neither end in "_id" nor repeat a standard factor. Example:
     * bill_org, bill_custom, bill_custom_id and amount give [bill_custom].
     */
    protected List<String> loadBillFactor(DynamicObjectType type) {
        DataEntityPropertyCollection properties = type.getProperties();
        return properties.stream().filter(prop -> prop.getName().startsWith("bill_") && !prop.getName().endsWith("_id") && !standardBillFactors.contains(prop.getName())).map(IMetadata::getName).collect(Collectors.toList());
    }

}
