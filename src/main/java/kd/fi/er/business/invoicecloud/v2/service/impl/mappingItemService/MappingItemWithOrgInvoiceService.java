/*
 * Maps each invoice line in the shared InvoiceContext to expense item ids, once per mapping item
 * type, by scoring organisation-scoped mapping configs against invoice-side and bill-side factor
 * values. process runs one round per type, and executeMappingRound loads the configs for that
 * type's org column, filters their item ids, turns the rows into RelationBO objects and hands them
 * to factorMapItem. factorMapItem resolves each line in one of three ways: it copies the first
 * line's result for listed invoice types, it reuses a cache keyed by factor values, or it scores
 * every config and falls back to the default item. assignMappingResult writes each result both to
 * the line BO fields and to the context's MappingResultContainer. The mutable mappingItemType
 * field steers every helper, and initFactor must have filled the invoice factor lists for that
 * type before priorities or factor sets are built.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MappingItemWithOrgInvoiceService extends BillFactorMappingService {
    private static final Log log = LogFactory.getLog(MappingItemWithOrgInvoiceService.class);

    // 定义需要预加载的方法
    private static final Map<String, Method> GET_HEAD_METHOD_MAP = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods())
            .filter(method -> method.getName().startsWith("get") && method.getParameterCount() == 0)
            .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method, (m1, m2) -> m1));
    /**
     * Keys are lower-cased no-argument getter names declared directly on the class, for example
     * getGoodsName becomes "getgoodsname", matching the "get" plus lower-cased field built in
     * getInvoiceFactorValue; on a name clash the first method kept wins, and the head map above is
     * built the same way.
     */
    private static final Map<String, Method> GET_ITEM_METHOD_MAP = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods())
            .filter(method -> method.getName().startsWith("get") && method.getParameterCount() == 0)
            .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method, (m1, m2) -> m1));

    /**
     * Fixed invoice-side factors that are always added to the default priority list and to the
     * selected columns, whatever the config entity declares.
     */
    private static final List<String> standardInvoiceFactors = Lists.newArrayList("inv_invoicetypef7", "inv_ratetype", "inv_taxtype","inv_personalinvoice");

    /**
     * Fixed inv_ext_ factors; their values are filled by hand in buildInvoiceFactorBo and matched
     * through mapOtherInvoiceFactor rather than mapFactors.
     */
    private static final List<String> standardOtherInvoiceFactors = Lists.newArrayList("inv_ext_goodnames", "inv_ext_buyerorgname", "inv_ext_startcity", "inv_ext_destcity");

    /**
     * Extra inv_ properties found on the current type's config entity, excluding the standard
     * ones; rebuilt by initFactor for each mapping item type.
     */
    private List<String> invoiceFactors;

    /**
     * Values of the entry's invoicefactor combo that are not already standard inv_ext_ factors;
     * rebuilt by initFactor alongside invoiceFactors.
     */
    private List<String> otherInvoiceFactors;

    public MappingItemWithOrgInvoiceService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext, dataEntity);
    }

    @Override
    public void process() {
        // Taken before any round so the final log line reports the time for all rounds plus the
        // incremental fill.
        long startTime = System.currentTimeMillis();
        // A fresh result is registered under the class name, so calling process again replaces the
        // earlier entry in the context.
        this.ipr = new InvoiceProcessResult();
        this.ipr.setServiceName(this.getClass().getName());
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);

        // 遍历所有映射类型，为每种类型独立执行映射
        for (InvoiceMappingItemType itemType : getMappingItemTypes()) {
            // Every helper in the round reads this field, so it must be set before the round
            // starts.
            this.mappingItemType = itemType;
            resetState();
            executeMappingRound();
        }

        // 最后确保 mappingItemType 为 primaryMappingType
        this.mappingItemType = primaryMappingType;
        // mappingItemType is pointed back at the primary type first because later callers and this
        // fill read the primary item field, not the last round's type.
        incrementalMappingItem();

        // Writes the whole container, which holds the results gathered across all rounds.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, StringUtils.EMPTY, "mapping", invoiceContext.getMappingResultContainer().toJsonString());
        log.info("映射发票信息>>>>>> 关联" + invoiceContext.getInvoiceItemEntryBOs().size() + "张发票需要" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * 执行单轮映射（通过 org 过滤配置、主逻辑复用）
     */
    private void executeMappingRound() {
        // Prefix added to every process message so messages from different mapping types can be
        // told apart.
        String roundPrefix = "[round: " + mappingItemType.getType() + "] ";

        // 1. 获取当前轮次对应的 org 字段值，作为过滤条件
        DynamicObject org = this.getDataEntity().getDynamicObject(mappingItemType.getOrgColumn());
        // Without an org for this type's column no configs can be loaded, so the lines keep
        // whatever values earlier rounds gave them.
        if (org == null) {
            this.ipr.getProcessResult().add(new InvoiceProcessMessage(
                    roundPrefix + "org field [" + mappingItemType.getOrgColumn() + "] is null, skip", "warn"));
            return;
        }

        // 2. 解析因素优先级
        List<String> priorityList = getFactorAndPriority();
        // Keeps only invoice factors; for example [inv_ext_goodnames, inv_ratetype, billfield]
        // becomes [inv_ext_goodnames, inv_ratetype].
        if (invoiceContext.getInvoiceConfig().isInvoiceFactorOnly()) {
            priorityList = priorityList.stream()
                    .filter(key -> key.startsWith("inv_"))
                    .collect(Collectors.toList());
        }
        // 3. 加载当前 org 对应的映射配置
        List<DynamicObject> mappingConfigs = loadMappingItemConfig(org);
        // Configs without a linked item contribute null, so the set may hold one null entry before
        // filtering.
        Set<Object> itemIds = mappingConfigs.stream().map(mappingConfig -> {
            DynamicObject relatedItem = mappingConfig.getDynamicObject(mappingItemType.getItem());
            return relatedItem == null ? null : relatedItem.getPkValue();
        }).collect(Collectors.toSet());
        // Both filters return nothing and itemIds is used afterwards, so they narrow this set in
        // place.
        this.filterOrgUse(itemIds);
        this.tripFilter(itemIds);

        this.ipr.getProcessResult().add(new InvoiceProcessMessage(
                roundPrefix + "loaded " + mappingConfigs.size() + " configs, orgId=" + org.getPkValue() + ", after filter itemIds=" + itemIds, "info"));

        // 4. 数据转换
        StringBuilder logSb = new StringBuilder(2048);
        // Only configs whose item survived both filters are converted, so removed items can never
        // win scoring.
        List<RelationBO> mappingItemBo = Lists.newArrayListWithExpectedSize(mappingConfigs.size());
        for (DynamicObject mappingItem : mappingConfigs) {
            // 仅保留费用项目通过过滤的映射配置
            DynamicObject item = mappingItem.getDynamicObject(mappingItemType.getItem());
            if (item != null && itemIds.contains(item.getPkValue())) {
                mappingItemBo.add(rowExchangeBO(mappingItem, priorityList));
            }
        }

        // 5. 因子匹配与初排序
        try {
            // Any failure, including a reflection error while reading factor values, aborts the
            // whole process as a KDBizException.
            this.factorMapItem(mappingItemBo, priorityList, logSb);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
        }

        // 6. 输出轮次日志
        if (logSb.length() >= 0 && !invoiceContext.getInvoiceConfig().isOutLog()) {
            log.info(logSb.toString());
        }
    }

    /**
     * 将映射结果同时写入 invoiceItemEntryBO 的旧字段和 InvoiceContext 的 mappingResultContainer。
     *
     * @param invoiceItemEntryBO 发票明细BO
     * @param itemIds            映射命中的费用项目ID列表
     */
    private void assignMappingResult(InvoiceItemEntryBO invoiceItemEntryBO, List<Long> itemIds) {
        // An empty list stores 0 as the first id.
        Long firstItemId = itemIds.isEmpty() ? Long.valueOf(0L) : itemIds.get(0);
        // Only the primary type sets expenseItemId and the item enum; other types fill only the
        // ext id, so rounds never overwrite each other's field.
        if (mappingItemType == primaryMappingType) {
            invoiceItemEntryBO.setExpenseItemId(firstItemId);
            invoiceItemEntryBO.setItemEnum(mappingItemType.getItemEnum());
        } else {
            invoiceItemEntryBO.setExpenseItemIdExt(firstItemId);
        }

        String sourceKey = invoiceItemEntryBO.getInvoiceItemSerialNo();
        // Lines without a serial number get only the BO fields and are absent from the container.
        if (sourceKey == null) {
            return;
        }
        MappingResultContainer container = invoiceContext.getMappingResultContainer();
        // The item is looked up by serial number, so every round for the same line adds its ids to
        // one shared MappingResultItem.
        MappingResultItem existing = container.findBySourceKey(MappingSourceType.INVOICE_ITEM, sourceKey);
        if (existing == null) {
            existing = new MappingResultItem();
            existing.setSourceKey(sourceKey);
            container.addResult(MappingSourceType.INVOICE_ITEM, existing);
        }

        if (mappingItemType == primaryMappingType) {
            for (Long itemId : itemIds) {
                existing.addPrimaryItemId(itemId);
            }
            existing.setPrimaryItemEnum(mappingItemType.getItemEnum());
        } else {
            for (Long itemId : itemIds) {
                existing.addExtItemId(itemId);
            }
        }

    }

    @Override
    protected List<String> getFactorAndPriority() {
        // A configured comma list replaces the default order entirely, for example " inv_ratetype
        // , billfield" becomes [inv_ratetype, billfield].
        String factors = ErStdConfig.getInvoiceRelationItemFactor();
        List<String> priorityList;
        if (StringUtils.isBlank(factors)) {
            // Default order puts inv_ext_ factors first, then custom other factors, standard and
            // custom invoice factors, and bill factors last; this order is the priority handed to
            // matching.
            List<String> factor = new ArrayList<>(16);
            factor.addAll(standardOtherInvoiceFactors);
            factor.addAll(otherInvoiceFactors);
            factor.addAll(standardInvoiceFactors);
            factor.addAll(invoiceFactors);
            factor.addAll(standardBillFactors);
            factor.addAll(billFactors);
            priorityList = factor;
        } else {
            priorityList = Arrays.stream(factors.split(",")).filter(Objects::nonNull).map(String::trim).collect(Collectors.toList());
        }
        log.info("映射发票信息，优先级顺序：" + priorityList);
        return priorityList;
    }

    @Override
    protected String getSelectFields() {
        // Only the standard and custom invoice columns are added; other invoice factors come from
        // the entry combo and are not appended.
        String baseFields = super.getSelectFields();
        StringBuilder sb = new StringBuilder(baseFields);

        if (standardInvoiceFactors != null && !standardInvoiceFactors.isEmpty()) {
            sb.append(",").append(String.join(",", standardInvoiceFactors));
        }
        if (invoiceFactors != null && !invoiceFactors.isEmpty()) {
            sb.append(",").append(String.join(",", invoiceFactors));
        }

        return sb.toString();
    }

    @Override
    protected void initFactor() {
        // The parent sets up bill factors first; this override then adds the invoice-side lists
        // for the current mappingItemType.
        super.initFactor();
        // Uses the entity of the current mapping type, so this must run after mappingItemType is
        // assigned for the round.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.mappingItemType.getEntityId());
        // Empty lists keep the later addAll calls in getFactorAndPriority and
        // buildAllInvoiceFactors from failing.
        if (type == null) {
            this.invoiceFactors = new ArrayList<>(0);
            this.otherInvoiceFactors = new ArrayList<>(0);
            return;
        }

        this.invoiceFactors = loadInvoiceFactor(type);
        this.otherInvoiceFactors = loadOtherInvoiceFactor(type);
    }

    private List<String> loadInvoiceFactor(DynamicObjectType type) {
        DataEntityPropertyCollection properties = type.getProperties();
        // Keeps inv_ names that do not end in _id and are not standard; for example inv_taxtype
        // and inv_buyer_id are both left out.
        List<String> result = properties.stream()
                .filter(prop -> prop.getName().startsWith("inv_") && !prop.getName().endsWith("_id") && !standardInvoiceFactors.contains(prop.getName()))
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        // Removed explicitly because it passes the filter above.
        result.remove("inv_invoicetype");
        return result;
    }

    private List<String> loadOtherInvoiceFactor(DynamicObjectType type) {
        List<String> entityColumn = new ArrayList<>(16);

        // The entity is expected to have an entryentity entry property; the cast and the next call
        // rely on it.
        EntryProp entryentity = (EntryProp) type.getProperty("entryentity");
        DynamicObjectType entryProp = entryentity.getDynamicCollectionItemPropertyType();
        if (entryProp == null) {
            return entityColumn;
        }

        DynamicProperty invoiceFactor = entryProp.getProperty("invoicefactor");
        // Each combo item's value is a factor key, so the factor list follows the combo's order.
        List<ValueMapItem> comboItems = ((ComboProp) invoiceFactor).getComboItems();
        if (comboItems == null || comboItems.isEmpty()) {
            return entityColumn;
        }

        entityColumn = comboItems.stream().map(ValueMapItem::getValue)
                .filter(propName -> !standardOtherInvoiceFactors.contains(propName))
                .collect(Collectors.toList());
        return entityColumn;
    }

    /**
     * 定义首行复制优化的发票类型常量
     */
    private static final Set<String> FIRST_ITEM_PROPAGATE_INVOICE_TYPES = new HashSet<>(Arrays.asList("1", "26"));

    /**
     * 因子匹配 + 排序，输出最优匹配费用项目ID
     *
     * <p>赋值逻辑由 {@link #assignMappingResult} 统一处理</p>
     *
     * @param mappingItemBo 映射配置业务对象列表，存在【匹配权重：右侧计数】结果
     * @param priorityList  因子匹配优先级
     * @param logBuilder    日志构造器
     * @throws Exception
     */
    private void factorMapItem(List<RelationBO> mappingItemBo, List<String> priorityList, StringBuilder logBuilder) throws Exception {
        String roundPrefix = "[round: " + mappingItemType.getType() + "] ";

        // 根据当前轮次的 org 字段值获取 orgId（用于 getDefaultItem / mapping 方法）
        Long orgId = ErCommonUtils.getPk(this.getDataEntity().getDynamicObject(mappingItemType.getOrgColumn()));
        // An empty set means no business item restriction; otherwise the final result must fall
        // inside it.
        Set itemIdsByBizItem = this.inBizItemRange();
        // 获取默认费用项目
        Long defaultItem = getDefaultItem(orgId);

        //加载单据上生成的业务因子
        Map<String, Object> billFactor = billFactors(priorityList);
        // 初始化发票因子
        Set<String> allInvoiceFactors = buildAllInvoiceFactors();
        // Bill factor values are logged once per round because they are the same for every invoice
        // line.
        this.ipr.getProcessResult().add(new InvoiceProcessMessage(
                roundPrefix + "billFactors=" + billFactor, "info"));

        // Local to one round and keyed by the invoice BO, so lines of the same invoice share one
        // first-line entry.
        Map<InvoiceEntryBO, List<Long>> firstItemMappingCache = new HashMap<>();
        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceContext.getInvoiceItemEntryBOs()) {
            InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
            String invoiceType = invoiceEntryBO.getInvoiceType();

            // ==================== 首行复制优化：同发票后续行复用首行映射结果 ====================
            // 仅对指定发票类型的发票生效
            if (FIRST_ITEM_PROPAGATE_INVOICE_TYPES.contains(invoiceType)) {
                // Once a line of a listed invoice type has a nonzero result, later lines of that
                // invoice copy it and skip both the factor cache and scoring.
                List<Long> firstItemIds = firstItemMappingCache.get(invoiceEntryBO);
                if (firstItemIds != null) {
                    assignMappingResult(invoiceItemEntryBO, firstItemIds);
                    continue;
                }
            }

            // ==================== 层1：因子缓存快速路径 ====================
            String cacheKey = generateInvoiceCache(allInvoiceFactors, invoiceItemEntryBO);
            // Lines with identical non-empty factor values produce the same key and reuse the
            // stored list without scoring again.
            List<Long> cacheItemIds = mapItemCache.get(cacheKey);
            if (cacheItemIds != null) {
                log.info(mappingItemType + " cache item cacheKey: " + cacheKey + ", cacheItemIds: " + cacheItemIds);
                assignMappingResult(invoiceItemEntryBO, cacheItemIds);
                // 【首行复制优化】若当前发票类型为指定类型但映射缓存尚未记录，记录首个发票明细行的映射结果
                cacheFirstItemIfNeeded(invoiceType, invoiceEntryBO, cacheItemIds, firstItemMappingCache);
                continue;
            }

            // ==================== 层2：逐因子匹配 ====================
            List<RelationBO> maxList = matchSingleInvoiceItem(
                    invoiceItemEntryBO, mappingItemBo, priorityList, billFactor, allInvoiceFactors, logBuilder);

            // The per-line detail is moved into process messages and cleared so the next line
            // starts empty; when isOutLog is on, matchSingleInvoiceItem has already cleared it.
            if (logBuilder.length() > 0) {
                this.ipr.getProcessResult().add(new InvoiceProcessMessage(
                        roundPrefix + "[invoice: " + invoiceEntryBO.getSerialNo() + ", item: " + invoiceItemEntryBO.getEntryId() + "] match detail:\n" + logBuilder, "detail"));
                logBuilder.setLength(0);
            }

            // ==================== 层3：结果收敛与默认兜底 ====================
            List<Long> mappedItemIds = mapping(maxList, priorityList, orgId);
            // An empty or zero result is replaced by the default item; for example mapping
            // returning [] gives [defaultItem].
            Long firstItemId = mappedItemIds.isEmpty() ? Long.valueOf(0L) : mappedItemIds.get(0);
            if (Objects.equals(firstItemId, Long.valueOf(0L))) {
                mappedItemIds = new ArrayList<>(1);
                mappedItemIds.add(defaultItem);
                log.info(mappingItemType + " default itemId: " + defaultItem);
            }

            // If the range is non-empty and the first id, which may be the default item, is
            // outside it, the result becomes [0].
            if (itemIdsByBizItem.size() > 0) {
                if (!itemIdsByBizItem.contains(mappedItemIds.get(0))) {
                    mappedItemIds = new ArrayList<>(1);
                    mappedItemIds.add(0L);
                }
            }
            // The stored list is the final one after default and range handling, so cache hits
            // skip both checks.
            mapItemCache.put(cacheKey, mappedItemIds);

            assignMappingResult(invoiceItemEntryBO, mappedItemIds);
            this.ipr.getProcessResult().add(new InvoiceProcessMessage(
                    roundPrefix + "[invoice: " + invoiceEntryBO.getSerialNo() + ", item: " + invoiceItemEntryBO.getEntryId() + "] mapped itemIds=" + mappedItemIds, "result"));

            // 【首行复制优化】记录首个发票明细行的映射结果，为后续行复用做准备
            cacheFirstItemIfNeeded(invoiceType, invoiceEntryBO, mappedItemIds, firstItemMappingCache);
        }
    }

    /**
     * 【辅助方法：首行复制优化-缓存首行】<br>
     * 若当前发票类型为指定类型，且该发票尚未记录首行映射结果，
     * 且首个映射结果不为0，则将当前映射结果写入缓存，供同发票后续行复用。
     *
     * @param invoiceType            发票类型编码
     * @param invoiceEntryBO         发票BO（作为缓存Key，保证同一发票不同行共享同一首行）
     * @param itemIds                当前行的映射结果列表（取首个ID作为首行结果）
     * @param firstItemMappingCache  首行映射结果缓存
     */
    private void cacheFirstItemIfNeeded(String invoiceType, InvoiceEntryBO invoiceEntryBO, List<Long> itemIds, Map<InvoiceEntryBO, List<Long>> firstItemMappingCache) {
        // Only the listed invoice types take part in first-line reuse.
        if (!FIRST_ITEM_PROPAGATE_INVOICE_TYPES.contains(invoiceType)) {
            return;
        }
        // The first recorded result wins, so later lines never replace it.
        if (firstItemMappingCache.containsKey(invoiceEntryBO)) {
            return;
        }
        // A zero or empty result is not recorded, so the next line of the same invoice is resolved
        // on its own.
        Long firstId = itemIds != null && !itemIds.isEmpty() ? itemIds.get(0) : Long.valueOf(0L);
        if (firstId != null && firstId != 0L) {
            firstItemMappingCache.put(invoiceEntryBO, itemIds);
        }
    }

    /**
     * 【辅助方法：构建全量发票因子集合】<br>
     * 合并标准/自定义发票因子与标准/自定义其他发票因子，供缓存Key生成和因子提取复用。
     *
     * @return 全量发票因子Key集合
     */
    private Set<String> buildAllInvoiceFactors() {
        // A set, so a key present in more than one list is read only once.
        Set<String> allInvoiceFactors = new HashSet<>(invoiceFactors.size() + otherInvoiceFactors.size() + standardInvoiceFactors.size() + standardOtherInvoiceFactors.size());
        allInvoiceFactors.addAll(invoiceFactors);
        allInvoiceFactors.addAll(otherInvoiceFactors);
        allInvoiceFactors.addAll(standardInvoiceFactors);
        allInvoiceFactors.addAll(standardOtherInvoiceFactors);
        return allInvoiceFactors;
    }

    /**
     * 【核心方法：单条发票明细行的因子匹配与最优RelationBO选取】<br>
     * <ol>
     *   <li>构建发票因子BO并输出日志</li>
     *   <li>遍历所有映射配置，逐因子匹配并收集 {@code maxList}（最优匹配集合）</li>
     *   <li>在 {@code isOutLog} 时输出汇总日志，并清空 {@code logBuilder}</li>
     * </ol>
     *
     * @param invoiceItemEntryBO 当前发票明细行
     * @param mappingItemBo      所有映射配置业务对象列表
     * @param priorityList       因子匹配优先级
     * @param billFactor         单据因子（由 billFactors() 返回）
     * @param allInvoiceFactors  全量发票因子集合
     * @param logBuilder         日志构造器（isOutLog 时方法内会清空）
     * @return 最优匹配的 RelationBO 集合
     * @throws Exception 读取发票因子值失败时抛出
     */
    private List<RelationBO> matchSingleInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, List<RelationBO> mappingItemBo,
                                                    List<String> priorityList, Map<String, Object> billFactor, Set<String> allInvoiceFactors, StringBuilder logBuilder) throws Exception {
        // Holds every config tied for the best rank seen so far.
        List<RelationBO> maxList = Lists.newArrayList();
        // 将发票因子转换为BO
        Map<String, Object> invoiceFactor = buildInvoiceFactorBo(allInvoiceFactors, invoiceItemEntryBO);

        String invoiceItemFactors = String.format(
                ResManager.loadKDString("发票明细因素map：%s", "MappingItemWithOrgInvoiceServiceImp_0", "fi-er-business"),
                SerializationUtils.toJsonString(invoiceFactor));
        logBuilder.append(invoiceItemFactors).append("\r\n");
        String mappingConfigResultStr = ResManager.loadKDString("最终映射配置结果：%s; ", "MappingItemWithOrgInvoiceServiceImp_6", "fi-er-business");
        // Every config is scored against this line; configs with a count of zero or less are never
        // candidates.
        for (RelationBO relationBO : mappingItemBo) {
            matchAllFactors(relationBO, invoiceFactor, billFactor, priorityList, logBuilder);
            if (relationBO.getRightCount() <= 0) {
                continue;
            }

            if (maxList.isEmpty()) {
                maxList.add(relationBO);
                continue;
            }

            RelationBO oldRelationBo = maxList.get(0);

            // 获取排序结果
            int result = oldRelationBo.compareTo(relationBO);
            switch (result) {
                case -1:
                    maxList.clear();
                    maxList.add(relationBO);
                    break;
                case 0:
                    maxList.add(relationBO);
                    break;
                default:
                    // 若优先级较低,则不做处理
                    break;
            }
        }

        // Here the builder is logged and emptied, so factorMapItem then finds it empty and adds no
        // detail message.
        if (invoiceContext.getInvoiceConfig().isOutLog()) {
            log.info(logBuilder.toString());
            logBuilder.setLength(0);
            log.info(String.format(mappingConfigResultStr, SerializationUtils.toJsonString(maxList)));
        }

        return maxList;
    }

    /**
     * 配置信息转换为匹配因素（同时传入发票因子和单据因子）
     *
     * @param relationBO    批量配置信息
     * @param invoiceFactor 发票因子（包含 inv_ 独有因子 + 标准因子的发票侧值）
     * @param billFactor    单据因子（标准业务因子的单据侧值）
     * @param priorityList  优先级（优先级低的，只有在高优先级的因素相同时才有意义）
     * @param logBuilder    日志构造器
     */
    protected void matchAllFactors(RelationBO relationBO, Map<String, Object> invoiceFactor,
                                   Map<String, Object> billFactor,
                                   List<String> priorityList, StringBuilder logBuilder) {
        // The same RelationBO objects are scored again for every invoice line, so they are reset
        // before counting.
        relationBO.init();
        String mappingModelStr = ResManager.loadKDString("映射配置模型：%s; ", "MappingItemWithOrgInvoiceServiceImp_5", "fi-er-business");
        String mappingPriority = ResManager.loadKDString("映射因素：%s, ", "MappingItemWithOrgInvoiceServiceImp_1", "fi-er-business");
        String mappingResultStr = ResManager.loadKDString("映射命中：%s; ", "MappingItemWithOrgInvoiceServiceImp_2", "fi-er-business");
        String mappingAccordStr = ResManager.loadKDString("映射匹配命中次数：%s; ", "MappingItemWithOrgInvoiceServiceImp_7", "fi-er-business");
        logBuilder.append(String.format(mappingModelStr, SerializationUtils.toJsonString(relationBO.getNumber()))).append("\r\n");
        // 自动映射公式为"2"且关联单据类型一致时，先计一次命中
        String autoMapFormula = relationBO.getAutoMapFormula();
        // When the formula is "2" and the related bill type matches, the config starts with a
        // count of 1 before any factor is checked.
        if ("2".equals(autoMapFormula)) {
            String reBillType = this.getRelType();
            if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                relationBO.setRightCount(1);
            }
        }
        for (String key : priorityList) {
            logBuilder.append(String.format(mappingPriority, key));
            // inv_ext_ is tested before inv_ because every inv_ext_ key also contains inv_; a
            // missing value is passed as the string "null".
            if (StringUtils.contains(key, "inv_ext_")) {
                mapOtherInvoiceFactor(key, String.valueOf(invoiceFactor.get(key)), relationBO, logBuilder);
            } else if (StringUtils.contains(key, "inv_")) {
                // 发票固有因素（inv_ 开头但不以 inv_ext_ 开头）
                Object relationFactor = relationBO.getFactorInfo(key);
                // In precise match, a factor the config leaves empty is skipped and neither helps
                // nor hurts the count.
                if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                    continue;
                }
                boolean isHit = mapFactors(invoiceFactor.get(key), relationFactor, key);
                logBuilder.append(String.format(mappingResultStr, isHit)).append("\r\n");
                relationBO.setMapResult(isHit, key);
            } else {
                // 单据因子（非 inv_ 开头）
                Object relationFactor = relationBO.getFactorInfo(key);
                if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                    continue;
                }
                // Keys without inv_ are compared against the bill's value, not the invoice line's.
                boolean isHit = mapFactors(billFactor.get(key), relationFactor, key);
                logBuilder.append(String.format(mappingResultStr, isHit)).append("\r\n");
                relationBO.setMapResult(isHit, key);
            }

            // In precise match, scoring stops as soon as the count turns negative, and the loop in
            // matchSingleInvoiceItem then drops the config.
            if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
                break;
            }
        }
        // The final count logged here is what matchSingleInvoiceItem ranks on.
        logBuilder.append(String.format(mappingAccordStr, relationBO.getRightCount())).append("\r\n\r\n");
    }

    /**
     * 把发票明细上固化到单独列的因子值放到Map中
     *
     * @param allInvoiceFactors  全量发票因子集合
     * @param invoiceItemEntryBO 发票明细行
     * @return 发票因子值
     * @throws Exception
     */
    private Map<String, Object> buildInvoiceFactorBo(Set<String> allInvoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO) throws Exception {
        Map<String, Object> invoiceFactorMap = new HashMap<>(allInvoiceFactors.size());

        // inv_ext_ 因子通过 InvoiceItemEntryBO 获取值
        invoiceFactorMap.put("inv_ext_goodnames", invoiceItemEntryBO.getGoodsName());
        // Buyer, start and destination city come from the invoice head, while goods name comes
        // from the line.
        invoiceFactorMap.put("inv_ext_buyerorgname", invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
        invoiceFactorMap.put("inv_ext_startcity", invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
        invoiceFactorMap.put("inv_ext_destcity", invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());

        // 标准发票因子放入invoiceFactorMap
        invoiceFactorMap.put("inv_invoicetypef7", invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceTypeId());
        // inv_ratetype is filled from the line's goods code.
        invoiceFactorMap.put("inv_ratetype", invoiceItemEntryBO.getGoodsCode());
        invoiceFactorMap.put("inv_taxtype", invoiceItemEntryBO.getTaxType());

        // 遍历对应的发票因子，从发票明细及发票上取值赋值
        for (String invoiceFactor : allInvoiceFactors) {
            // A non-null reflective value overrides the fixed value above; a null one leaves the
            // fixed value and still logs the error, for example when a getter exists but returns
            // null.
            Object value = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);
            if (value != null) {
                invoiceFactorMap.put(invoiceFactor, value);
            } else {
                log.error("not find this field " + invoiceFactor + ", please check model.");
            }
        }
        return invoiceFactorMap;
    }

    private String generateInvoiceCache(Set<String> allInvoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO) throws Exception {
        StringBuilder factorCacheSb = new StringBuilder();
        // Appends one JSON object per non-empty value, for example
        // {"inv_taxtype":"1"}{"inv_ext_goodnames":"pen"}, in set order; empty values leave no
        // trace, so two lines that differ only in an empty value share a key.
        for (String invoiceFactor : allInvoiceFactors) {
            Object factorValue = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);

            if (factorValue != null && StringUtils.isNotEmpty(factorValue.toString())) {
                Map<String, Object> factorValueMap = new HashMap<>(1);
                factorValueMap.put(invoiceFactor, factorValue);
                factorCacheSb.append(JSON.toJSONString(factorValueMap));
            }
        }
        return factorCacheSb.toString();
    }

    private Object getInvoiceFactorValue(InvoiceItemEntryBO invoiceItemEntryBO, String invoiceFactorKey) throws InvocationTargetException, IllegalAccessException {
        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        Map<String, Object> headCustomFields = invoiceEntryBO.getCustomFields();
        Map<String, Object> itemCustomFields = invoiceItemEntryBO.getCustomFields();

        // For example "inv_ext_startcity" becomes "startcity", giving the getter name
        // "getstartcity"; the custom-field lookups use "startcity" as the key.
        String field = invoiceFactorKey.replaceFirst("inv_", "")
                .replaceFirst("ext_", "")
                .toLowerCase();
        String getMethodName = "get" + field;
        Object value = null;

        // 尝试从预加载的方法中读取数据
        if (GET_ITEM_METHOD_MAP.containsKey(getMethodName)) {
            value = GET_ITEM_METHOD_MAP.get(getMethodName).invoke(invoiceItemEntryBO);
        } else if (GET_HEAD_METHOD_MAP.containsKey(getMethodName)) {
            value = GET_HEAD_METHOD_MAP.get(getMethodName).invoke(invoiceEntryBO);
        } else if (itemCustomFields != null && itemCustomFields.containsKey(field)) {
            value = itemCustomFields.get(field);
        } else if (headCustomFields != null && headCustomFields.containsKey(field)) {
            value = headCustomFields.get(field);
        }
        return value;
    }

    /**
     * 用已选的费用项目填充未映射到费用项目的发票明细
     */
    private void incrementalMappingItem() {
        // Only the first selected row is used as the fill source.
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        if (CollectionUtils.isNotEmpty(selectItems)) {
            DynamicObject selectItem = selectItems.get(0);
            String itemFieldKey = primaryMappingType.getItem();
            if (selectItem != null && selectItem.containsProperty(itemFieldKey)) {
                DynamicObject item = selectItem.getDynamicObject(itemFieldKey);
                if (item != null) {
                    // The primary key is cast to Long, so the item's key must be a Long.
                    Long selectItemId = (Long) item.getPkValue();
                    if (selectItemId != null && selectItemId.longValue() != 0L) {
                        for (InvoiceItemEntryBO bo : invoiceContext.getInvoiceItemEntryBOs()) {
                            Long mappingItemId = bo.getExpenseItemId();
                            // Only primary ids that are null or 0 are filled; ext ids and the
                            // MappingResultContainer keep their mapped values.
                            if (mappingItemId == null || mappingItemId.longValue() == 0L) {
                                bo.setExpenseItemId(selectItemId);
                            }
                        }
                    }
                }
            }
        }
    }
}
