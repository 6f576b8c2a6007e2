/*
 * Chooses an expense or trip item for each invoice line by scoring configured invoice-to-item
 * mappings against the invoice line and the bill it belongs to. The public process call hands the
 * whole run to a MappingItemWithOrgInvoiceService built from the same context and bill. The other
 * members hold a matching routine that works on that same bill, BillType and InvoiceContext. In
 * it, initFactor fills the custom factor lists from metadata, and the org filters translate mapped
 * item ids into ids the bill's org can use. rowExchangeBO turns each mapping row into a
 * RelationBO, factorMapItem scores every RelationBO per invoice line, and mapping picks one
 * winner. Results are cached by invoice factor values and written back onto each
 * InvoiceItemEntryBO.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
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
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the MappingItemServiceI contract for one bill; an instance keeps per-bill state
 * (factor lists, id translation maps, result cache), so one instance belongs to one data entity
 * and one BillType.
 */
@Deprecated
@SdkDeprecated
public class MappingItemWithOrgInvoiceServiceImp extends MappingItemServiceI {

    private static final Log log = LogFactory.getLog(MappingItemWithOrgInvoiceServiceImp.class);

    /**
     * Receives every process call; it is built from the context and the bill only, the BillType is
     * not passed to it.
     */
    private MappingItemWithOrgInvoiceService delegate;

    /**
     * Selects the expense or trip variant: which item field is read from mapping rows, which org
     * column is read from the bill and which relation entity supplies factor metadata.
     */
    private BillType billType;

    /**
     * The bill being mapped; its type and fields supply bill factors, the org, the cost department
     * and the entity name behind getRelType.
     */
    private DynamicObject dataEntity;

    /**
     * Mapping-config item id to an item id sharing the same master that the bill's org may use;
     * filled by filterOrgUse and read by rowExchangeBO, which keeps the original id when no entry
     * exists.
     */
    private Map<Object, Object> expIdMap = new HashMap<>();

    /**
     * Same translation for trip items, filled by tripFilter; starts empty, so ids pass through
     * unchanged until tripFilter has run.
     */
    private HashMap<Object, Object> tripItemIdMap = new HashMap<>();

    /** 标准单据字段 **/
    private List<String> standardBillFactors = Lists.newArrayList("bill_org", "bill_applier", "bill_description",
            "bill_bizitem", "bill_projecttype", "bill_reimbursetype");

    /** 标准发票字段 **/
    private List<String> standardInvoiceFactors =
            Lists.newArrayList("inv_invoicetypef7", "inv_ratetype", "inv_taxtype", "inv_personalinvoice");

    /**
     * Factor keys whose values live in the mapping's entryentity rows rather than in header
     * columns; they are scored by mapOtherInvoiceFactor with exact or contains matching instead of
     * mapFactors.
     */
    private List<String> standardOtherInvoiceFactors =
            Lists.newArrayList("inv_ext_goodnames", "inv_ext_buyerorgname", "inv_ext_startcity", "inv_ext_destcity");

    /**
     * Custom bill_ columns found on the relation entity; null until initFactor runs, and
     * getFactorAndPriority and factorMapItem call addAll on these lists, so initFactor must come
     * first.
     */
    private List<String> billFactors;

    /**
     * Custom inv_ columns of the relation entity, excluding the standard ones and inv_invoicetype;
     * also null until initFactor.
     */
    private List<String> invoiceFactors;

    /**
     * Non-standard combo values of entryentity.invoicefactor; also null until initFactor.
     */
    private List<String> otherInvoiceFactors;

    /**
     * Lower-cased getter name to Method for the invoice header, so getInvoiceFactorValue can find
     * a getter from a factor key regardless of case; Collectors.toMap throws at construction if
     * two declared methods lower-case to the same name.
     */
    private Map<String, Method> getHeadMethodMap =
            Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods()).filter(method -> method.getName().contains("get"))
                    .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));

    /**
     * Same lookup table for invoice line getters; getInvoiceFactorValue consults it before the
     * header table, so a line getter wins when both classes declare the same name.
     */
    private Map<String, Method> getItemMethodMap =
            Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods()).filter(method -> method.getName().contains("get"))
                    .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));

    /** 发票明细缓存 **/
    private Map<String, Long> mapItemCache = Maps.newHashMapWithExpectedSize(1);

    /**
     * Algo key passed to QueryServiceHelper.queryDataSet for the masterid lookups in tripFilter
     * and filterOrgUse.
     */
    private static final String ALGO_KEY = MappingItemWithOrgInvoiceServiceImp.class.getName();

    /**
     * Each constant bundles a type code, the item field read from mapping rows, the ItemEnum
     * written onto invoice lines, the bill's org column and the relation entity whose metadata
     * defines custom factors.
     */
    @Deprecated
    public enum BillType {

        /**
         * Expense items read the org from costcompany and factor metadata from
         * er_rel_expense_ratetype; trip items read company and er_rel_tripitem_ratetype.
         */
        ExpenseItem("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "costcompany", "er_rel_expense_ratetype"), TripItem("2",
                "tripitem", ItemEnum.TRIP_ITEM, "company", "er_rel_tripitem_ratetype");

        private String type;
        private String item;
        private ItemEnum itemEnum;
        private String orgClumn;
        private String entityId;

        BillType(String type, String item, ItemEnum itemEnum, String orgClumn, String entityId) {
            this.type = type;
            this.item = item;
            this.itemEnum = itemEnum;
            this.orgClumn = orgClumn;
            this.entityId = entityId;
        }

        public String getType() {
            return this.type;
        }

        public String getItem() {
            return this.item;
        }

        public ItemEnum getItemEnum() {
            return this.itemEnum;
        }

        public String getOrgClumn() {
            return this.orgClumn;
        }

        public String getEntityId() {
            return this.entityId;
        }

        /**
         * Enum constants are single JVM-wide instances, so changing the entity id here changes it
         * for every caller of this constant, including initFactor in every instance.
         */
        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }
    }

    /**
     * Keeps billType and dataEntity for the local matching members; the delegate gets only the
     * context and the bill.
     */
    @SdkDeprecated
    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, DynamicObject dataEntity) {
        super(invoiceContext);
        this.billType = billType;
        this.dataEntity = dataEntity;
        this.delegate = new MappingItemWithOrgInvoiceService(invoiceContext, dataEntity);
    }

    @Override
    @SdkDeprecated
    public void process() {
        // The whole run, including writing item ids onto invoice lines, is done by the delegate.
        delegate.process();
    }

    /**
     * Returns the item ids allowed by the bill's business item; an empty set means no restriction,
     * because factorMapItem only applies the range when the set has elements.
     */
    private Set inBizItemRange() {
        boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
        // A bill type without a bizitem field, or a bill with no business item chosen, leaves the
        // range unrestricted.
        if (!hasProperty || dataEntity.getDynamicObject("bizitem") == null) {
            return new HashSet(0);
        }
        DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
        // The business item setting is looked up by number, not by id.
        DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
        if (setting != null) {
            String relType = getRelType();
            // Relation type 4 is the card-grid trip bill from getRelType; it reads the trip
            // expense item entries, every other bill type reads the expense item entries.
            if ("4".equals(relType)) {
                DynamicObjectCollection tripExpenseItemRange = setting.getDynamicObjectCollection("tripexpenseitementity");
                if (!tripExpenseItemRange.isEmpty()) {
                    // 获取业务项目为所有可用项目id集合
                    return tripExpenseItemRange.stream().map(e -> e.get("tripexpenseitem.id")).collect(Collectors.toSet());
                }
            } else {
                DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
                if (!expenseItemRange.isEmpty()) {
                    // 获取业务项目为所有可用项目id集合
                    return expenseItemRange.stream().map(e -> e.get("expenseitem.id")).collect(Collectors.toSet());
                }
            }
        }
        return new HashSet(0);
    }

    /**
     * 业务默认其他费用值
     */
    private Long getDefaultItem(Long orgId) {
        // Starts at 0 so that a failure before any lookup still yields 0, which factorMapItem
        // treats as no mapping; an exception after getMateDefaultItem returns whatever value had
        // been reached.
        Long defaultItem = 0L;
        try {
            // The item field's own default value wins over the configured other-charges item; for
            // example a field default of 123 returns 123 without reading ErStdConfig.
            defaultItem = getMateDefaultItem();
            // getMateDefaultItem may return null when its JSON has no id, so null is checked
            // before the unboxing compare with 0.
            if (defaultItem != null && defaultItem != 0) {
                return defaultItem;
            }
            // Falls back to the org's configured other-charges item for this ItemEnum and relation
            // bill type; a null answer keeps 0.
            Long defaultId = ErStdConfig.getInvoiceCloudOtherCharges(this.billType.getItemEnum(), orgId, getRelTypeName());
            if (defaultId != null) {
                defaultItem = defaultId;
            }
        } catch (Exception ex) {
            log.error(ex);
        }
        return defaultItem;
    }

    /**
     * 获取费用项目控件默认值
     */
    private Long getMateDefaultItem() {
        // Looks for an expenseitem field on the header first, then on the expenseentryentity rows,
        // then on the entryentity sub-rows under tripentry, and reads the field's default value
        // from whichever is found.
        Long defaultItem = 0L;
        DynamicObjectType dynamicObjectType = this.dataEntity.getDynamicObjectType();
        DynamicProperty expenseItemProp = dynamicObjectType.getProperty("expenseitem");
        if (expenseItemProp == null) {
            // The expense entry is checked before the trip entry, so a bill with both only looks
            // inside the expense entry.
            if (dynamicObjectType.getProperty("expenseentryentity") != null) {
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (entryEntity != null) {
                    DynamicObjectType expenseEntryType = entryEntity.getDynamicObjectType();
                    if (expenseEntryType != null) {
                        expenseItemProp = expenseEntryType.getProperty("expenseitem");
                    }
                }
            } else if (dynamicObjectType.getProperty("tripentry") != null) {
                DynamicProperty tripEntryProp = dynamicObjectType.getProperty("tripentry");
                if (tripEntryProp != null) {
                    DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
                    if (tripEntry != null) {
                        DynamicObjectType tripEntryType = tripEntry.getDynamicObjectType();
                        if (tripEntryType.getProperty("entryentity") != null) {
                            // The cast assumes entryentity under tripentry is a sub-entry; it
                            // supplies the row type that holds expenseitem.
                            SubEntryProp entryTypeProperty = (SubEntryProp)tripEntryType.getProperty("entryentity");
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
        // 拉取费用项目的默认值
        if (expenseItemProp != null) {
            // The found property must be a basedata field; its second default value carries a
            // function parameter holding the item id as JSON.
            FieldDefValue defValue = ((BasedataProp)expenseItemProp).getDefValue2();
            if (defValue != null) {
                // The parameter is expected as a JSON object with an id key, e.g. {"id":123} gives
                // 123; a missing id key gives null.
                String funcParameter = defValue.getFuncParameter();
                if (StringUtils.isNotEmpty(funcParameter)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(funcParameter);
                        defaultItem = jsonObject.getLong("id");
                    } catch (Exception e) {
                        // Text that is not valid JSON falls back to 0, i.e. no default.
                        defaultItem = 0L;
                    }
                }
            }
        }
        return defaultItem;
    }

    // 看是否满足模型配置参数
    private boolean mapFactors(Object invoiceInfo, Object relationFactor, String key) {
        // Decides whether one invoice or bill value hits one configured factor, choosing the
        // comparison by the configured value's type; a null or blank configured value never hits.
        if (relationFactor instanceof String) {
            if (StringUtils.isBlank((String)relationFactor)) {
                return false;
            }
            // The bill description hits when it contains the configured text: a description of
            // "taxi to airport" hits a configured "taxi".
            if (StringUtils.equals("bill_description", key)) {
                return StringUtils.contains((String)invoiceInfo, (String)relationFactor);
            }
            return Objects.equals(invoiceInfo, relationFactor);
        } else if (relationFactor instanceof DynamicObject) {
            // For the rate type the invoice line's goods code is compared with the configured
            // object's mergecode, not with its primary key.
            if (StringUtils.equals("inv_ratetype", key)) {
                String mergeCode = ((DynamicObject)relationFactor).getString("mergecode");
                return Objects.equals(invoiceInfo, mergeCode);
            } else if (Objects.equals("inv_taxtype", key)) {
                String mergeCode = ((DynamicObject)relationFactor).getString("name");
                return Objects.equals(invoiceInfo, mergeCode);
            } else if (invoiceInfo != null && relationFactor != null) {
                // Any other basedata factor hits when both sides have the same primary key, so an
                // invoice value may be an object or a bare id as long as ErCommonUtils.getPk
                // resolves it.
                return Objects.equals(ErCommonUtils.getPk(invoiceInfo), ErCommonUtils.getPk(relationFactor));
            } else {
                return false;
            }

        } else if ((relationFactor instanceof BigDecimal) && (invoiceInfo instanceof BigDecimal)) {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal where equals would not.
            return (((BigDecimal)relationFactor).compareTo((BigDecimal)invoiceInfo) == 0);
        } else if (relationFactor == null) {
            return false;
        } else {
            // Booleans, multi-basedata collections and other types fall back to plain equals.
            return Objects.equals(invoiceInfo, relationFactor);
        }
    }

    /**
     * Scores one open inv_ext_ factor against the mapping's entry rows for that key: type 0 rows
     * need an exact match and type 1 rows a contains match, both after InvoiceUtils.repeatSign on
     * each side.
     */
    private void mapOtherInvoiceFactor(String factorKey, String factorValue, RelationBO relationBO, StringBuilder logBuilder) {
        String partMatchStr = ResManager.loadKDString("映射命中_模糊匹配：%s, ", "MappingItemWithOrgInvoiceServiceImp_3", "fi-er-business");
        String allMatchStr = ResManager.loadKDString("映射命中_完全匹配：%s; ", "MappingItemWithOrgInvoiceServiceImp_4", "fi-er-business");
        List<RelationBO.InvoiceOtherMapFactor> factors = relationBO.getInvoiceOtherMapFactorList();
        List<RelationBO.InvoiceOtherMapFactor> factorsOfKey =
                factors.stream().filter(v -> StringUtils.equals(v.getInvoiceFactor(), factorKey)).collect(Collectors.toList());
        // When the mapping configures nothing for this key, only a null line is logged and no
        // result is recorded, so the key neither adds to nor lowers the count.
        if (factorsOfKey.size() <= 0) {
            String partMatchLogStr = String.format(partMatchStr, "null");
            String allMatchLogStr = String.format(allMatchStr, "null");
            logBuilder.append(partMatchLogStr);
            logBuilder.append(allMatchLogStr).append("\r\n");
            return;
        }
        boolean allMatch = false;
        boolean partMatch = false;
        for (RelationBO.InvoiceOtherMapFactor factor : factorsOfKey) {
            if (StringUtils.equals(factor.getMappingType(), "0")) {
                // Exact match: any one configured text equal to the invoice value is enough for
                // the whole type 0 group.
                if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.equals(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                    allMatch = true;
                }
            } else if (StringUtils.equals(factor.getMappingType(), "1")) {
                // Partial match: the invoice value must contain a configured text, e.g. "diesel
                // fuel" contains "fuel".
                if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.contains(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                    partMatch = true;
                }
            }
        }
        // The count is taken before the two results are recorded so the gain from this key can be
        // measured.
        int rightCount = relationBO.getRightCount();
        relationBO.setMapResult(allMatch, factorKey, "0");
        relationBO.setMapResult(partMatch, factorKey, "1");
        String partMatchLogStr = String.format(partMatchStr, partMatch);
        String allMatchLogStr = String.format(allMatchStr, allMatch);
        logBuilder.append(partMatchLogStr);
        logBuilder.append(allMatchLogStr).append("\r\n");
        // 精准匹配
        if ("2".equalsIgnoreCase(relationBO.getAutoMapFormula()) && (relationBO.getRightCount() - rightCount) < factorsOfKey.size()) {
            relationBO.setRightCount(-1);
        }
    }

    /**
     * 获取映射因素和优先级
     * 
     * @return 优先级顺序
     */
    protected List<String> getFactorAndPriority() {
        // 1、先获取字段配置，未配置，各字段按标准和开发的单据和发票字段的顺序线进行匹配
        List<String> priorityList;
        // A configured comma list overrides the built-in order; e.g. "inv_ratetype, bill_org"
        // becomes [inv_ratetype, bill_org] after trimming.
        String factors = ErStdConfig.getInvoiceRelationItemFactor();
        if (StringUtils.isBlank(factors)) {
            // Built-in order: open invoice factors, then invoice factors, then bill factors, each
            // group with the standard keys before the custom ones; earlier entries are scored
            // first.
            List<String> factor = new ArrayList<>(16);
            factor.addAll(standardOtherInvoiceFactors);
            factor.addAll(otherInvoiceFactors);
            factor.addAll(standardInvoiceFactors);
            factor.addAll(invoiceFactors);
            factor.addAll(standardBillFactors);
            factor.addAll(billFactors);
            priorityList = factor;
        } else {
            priorityList =
                    Arrays.asList(factors.split(",")).stream().filter(column -> column != null).map(String::trim).collect(Collectors.toList());
        }
        log.info("映射发票信息，优先级顺序：" + priorityList);
        return priorityList;
    }

    /**
     * 获取所有的可选字段
     * 
     * @return sql select 字段拼接
     */
    protected String getSelectFields() {
        // Builds the column list for loading mapping rows, e.g. for expense items it starts with
        // "expenseitem.id, ctrlstrategy, id, number, modifytime, createorg, relbilltype" and then
        // adds the standard and custom bill and invoice columns.
        String itemStr = this.billType.getItem();
        String mustSelectFields = itemStr + ".id, ctrlstrategy, id, number, modifytime, createorg, relbilltype";
        StringBuilder sb = new StringBuilder();
        sb.append(mustSelectFields);
        // The open inv_ext_ factors are not added as columns; their values arrive through the
        // entryentity columns appended below.
        if (standardBillFactors != null && !standardBillFactors.isEmpty()) {
            String billFactorSqlStr = standardBillFactors.stream().collect(Collectors.joining(","));
            sb.append(",");
            sb.append(billFactorSqlStr);
        }

        if (standardInvoiceFactors != null && !standardInvoiceFactors.isEmpty()) {
            String billFactorSqlStr = standardInvoiceFactors.stream().collect(Collectors.joining(","));
            sb.append(",");
            sb.append(billFactorSqlStr);
        }

        if (billFactors != null && !billFactors.isEmpty()) {
            String invoiceFactorSqlStr = billFactors.stream().collect(Collectors.joining(","));
            sb.append(",");
            sb.append(invoiceFactorSqlStr);
        }
        if (invoiceFactors != null && !invoiceFactors.isEmpty()) {
            String invoiceFactorSqlStr = invoiceFactors.stream().collect(Collectors.joining(","));
            sb.append(",");
            sb.append(invoiceFactorSqlStr);
        }
        // Entry columns are prefixed with entryentity. so the loaded row carries the collection
        // that rowExchangeBO groups.
        Set<String> invoiceFactorEntry = loadOtherInvoiceFactorEntry();
        if (invoiceFactorEntry != null && !invoiceFactorEntry.isEmpty()) {
            String otherFactorSqlStr = invoiceFactorEntry.stream().map(factor -> "entryentity." + factor).collect(Collectors.joining(","));
            sb.append(",").append(otherFactorSqlStr);
        }
        return sb.toString();
    }

    /**
     * 转换为因素
     */
    protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
        // Turns one loaded mapping row into a RelationBO: the item id is translated to the bill
        // org's item, header factors are copied in priority order and the entry rows become
        // grouped open-factor lists.
        Object itemId = mappingConfigDynObj.get(this.billType.getItem() + ".id");
        // 换成当前组织下对应的项目id
        if (BillType.ExpenseItem == billType && expIdMap != null) {
            Object id = expIdMap.get(itemId);
            if (id != null) {
                itemId = id;
            }
        } else {
            if (tripItemIdMap != null) {
                Object id = tripItemIdMap.get(itemId);
                if (id != null) {
                    itemId = id;
                }
            }
        }
        // The cast needs the item id to be a Long, which both the loaded row and the translation
        // maps are expected to hold.
        RelationBO relationBO = new RelationBO((Long)itemId, priorityList);
        relationBO.setNumber(mappingConfigDynObj.getString("number"));
        // Every RelationBO of a run gets the same formula from the context: 2 for precise
        // matching, 1 otherwise.
        relationBO.setAutoMapFormula(invoiceContext.getInvoiceConfig().isPreciseMatch() ? "2" : "1");
        relationBO.setModifyTime(mappingConfigDynObj.getDate("modifytime"));
        // The mapping row must have a create org; its id later breaks ties in mapping.
        relationBO.setCreateOrgId((Long)mappingConfigDynObj.getDynamicObject("createorg").getPkValue());
        relationBO.setRelbilltype(mappingConfigDynObj.getString("relbilltype"));
        // Priority keys that are not columns of the loaded row, such as the inv_ext_ keys, are
        // skipped.
        DataEntityPropertyCollection typColl = mappingConfigDynObj.getDynamicObjectType().getProperties();
        for (String column : priorityList) {
            Object obj = typColl.get(column);
            if (obj == null) {
                continue;
            }
            Object value = mappingConfigDynObj.get(column);
            // Only non-blank text, basedata objects, booleans and multi-basedata collections are
            // recorded; blank text and values of other types leave the factor unset, so mapFactors
            // sees null for it.
            if (value instanceof String && StringUtils.isNotBlank((String)value)) {
                relationBO.putFactorInfo(column, value);
            } else if (value instanceof DynamicObject && value != null) {
                relationBO.putFactorInfo(column, value);
            } else if (value instanceof Boolean) {
                relationBO.putFactorInfo(column, value);
            } else if (value instanceof MulBasedataDynamicObjectCollection) {
                relationBO.putFactorInfo(column, value);
            }
        }

        // 处理其他发票因素分录
        DynamicObjectCollection otherInvoiceFactorsEntry = mappingConfigDynObj.getDynamicObjectCollection("entryentity");
        // Groups entry rows by invoice factor and then mapping type, with each group's texts as a
        // set; rows (goodnames,0,fuel), (goodnames,0,oil), (goodnames,1,taxi) become
        // {goodnames,0,{fuel,oil}} and {goodnames,1,{taxi}}, and duplicate texts collapse.
        if (!otherInvoiceFactorsEntry.isEmpty()) {
            Map<String, Map<String, Set<String>>> groupByFactorAndMappingType =
                    otherInvoiceFactorsEntry.stream().collect(Collectors.groupingBy(factor -> factor.getString("invoicefactor"),
                            Collectors.groupingBy(factor -> factor.getString("inv_mappingtype"), Collectors.mapping(factor -> factor.getString("mapfactor"), Collectors.toSet()))));
            for (Iterator<Map.Entry<String, Map<String, Set<String>>>> iterator = groupByFactorAndMappingType.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Map<String, Set<String>>> next = iterator.next();
                String invoiceFactor = next.getKey();
                Map<String, Set<String>> mappingTypeMap = next.getValue();
                for (Iterator<Map.Entry<String, Set<String>>> mappingTypeIterator = mappingTypeMap.entrySet().iterator(); mappingTypeIterator.hasNext();) {
                    Map.Entry<String, Set<String>> mappingTypeNext = mappingTypeIterator.next();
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
     * Collects bill-side values for every bill_ key in the priority list by reading the field
     * named after the prefix, e.g. bill_org reads org; keys whose field is absent are left out,
     * while a present but empty field is stored as null.
     */
    protected Map<String, Object> billFactors(List<String> priorityList) {
        Map<String, Object> billFactor = Maps.newHashMap();
        DynamicObjectType dynamicObjectType = this.dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (String billKey : priorityList) {
            // 1. 开头的 bill_、去掉bill_获取单据的字段值
            if (billKey.startsWith("bill_")) {
                String key = billKey.replaceFirst("bill_", "");
                boolean hasProperty = properties.get(key) != null;
                if (hasProperty) {
                    billFactor.put(billKey, this.dataEntity.get(key));
                }
            }
        }
        return billFactor;
    }

    /**
     * For trip mappings, keeps only items whose master also has an enabled item in the bill's org,
     * and records for each kept item one such in-org item in tripItemIdMap.
     */
    private void tripFilter(Set<Object> itemIds) {
        if (BillType.TripItem != billType) {
            return;
        }
        // 当前单据组织下启用的差旅项目
        DynamicObject org = this.dataEntity.getDynamicObject(this.billType.getOrgClumn());
        // The bill must have an org in its company column; a missing org stops here with an
        // exception.
        Long orgId = (Long)org.getPkValue();
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_tripexpenseitem", orgId);
        // The filter's value is taken as the collection of trip item ids the org may use.
        Set<Object> tripItemIds_inOrg = new HashSet<>((Collection<?>)baseDataIdInFilter.getValue());
        // 查询所有相关项目的masterid
        Set<Object> allItemIds = new HashSet<>(tripItemIds_inOrg.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(tripItemIds_inOrg);
        Map<Object, Object> id_masterid = Maps.newHashMapWithExpectedSize(allItemIds.size());
        // One query fetches masterid and enable for both the mapping items and the org's items.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_tripexpenseitem", "id,masterid,enable",
                new QFilter("id", "in", allItemIds).toArray(), null);) {
            for (Row row : ds) {
                Object id = row.get("id");
                Object masterid = row.get("masterid");
                Object enable = row.get("enable");
                // An org item that is not enabled is left out of the id-to-master map, so it
                // neither keeps mapping items alive nor becomes a translation target.
                if (tripItemIds_inOrg.contains(id) && !"1".equals(enable)) {
                    // 当前组织下未启用的项目不参与对应master
                    continue;
                }
                id_masterid.put(id, masterid);
            }
        }
        // 过滤掉当前组织下不可用的项目
        Set<Object> tripItemIds_inOrg_mid = tripItemIds_inOrg.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());
        // Example: mapping item 10 with master 5 and an enabled org item 20 with master 5 keeps 10
        // and later maps 10 to 20.
        itemIds.removeIf(v -> !tripItemIds_inOrg_mid.contains(id_masterid.get(v)));
        Map<Object, Set<Object>> tripItemMasterid_ids = Maps.newHashMapWithExpectedSize(tripItemIds_inOrg.size());
        for (Object id : tripItemIds_inOrg) {
            Object mid = id_masterid.get(id);
            if (mid == null) {
                continue;
            }
            Set<Object> ids = tripItemMasterid_ids.get(mid);
            if (ids == null) {
                ids = new HashSet<>(1);
                tripItemMasterid_ids.put(mid, ids);
            }
            ids.add(id);
        }
        // Replaced rather than cleared, so only items kept by this call are translated; when a
        // master has several org items the first one in set iteration order is used.
        this.tripItemIdMap = new HashMap<>(itemIds.size());
        // 找到当前组织下的差旅项目；
        for (Object id : itemIds) {
            Object mid = id_masterid.get(id);
            Set<Object> set = tripItemMasterid_ids.get(mid);
            if (set != null && !set.isEmpty()) {
                this.tripItemIdMap.put(id, set.iterator().next());
            }
        }
    }

    /**
     * For expense mappings, keeps only items whose master matches an item the bill type may use
     * for the bill's org and cost department, and records the translation in expIdMap; trip
     * mappings are left to tripFilter.
     */
    private void filterOrgUse(Set<Object> itemIds) {
        if (BillType.TripItem == billType) {
            return;
        }
        String entryName = this.dataEntity.getDataEntityType().getName();
        // Expense and trip record bills skip the filter, so all candidate items stay and no
        // translation is recorded.
        if (StringUtils.equals(entryName, "er_expense_recordbill") || StringUtils.equals(entryName, "er_trip_recordbill")) {
            return;
        }
        // The bill type is looked up by the entity name; only its existence matters, so only the
        // id is loaded.
        DynamicObject billtype = BusinessDataServiceHelper.loadSingle("er_billtype", "id", new QFilter[] {QFilter.of("number = ?", entryName)});
        if (billtype == null) {
            // 查不到单据类型，则不取候选字段列表
            itemIds.clear();
            return;
        }
        DynamicObject org = this.dataEntity.getDynamicObject(this.billType.getOrgClumn());
        Long orgId = (Long)org.getPkValue();
        DynamicObject costDept = this.dataEntity.getDynamicObject("costdept");
        // A bill without a cost department passes 0 to ReimBotpUtils.
        Long costDeptId = 0L;
        if (costDept != null) {
            costDeptId = (Long)costDept.getPkValue();
        }
        Set<Object> itemIdOfbillType = ReimBotpUtils.getAllowUseItemsId(entryName, costDeptId, orgId);
        Set<Object> allItemIds = new HashSet<>(itemIdOfbillType.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(itemIdOfbillType);
        Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
        // Unlike tripFilter there is no enable check here; every allowed item takes part in master
        // matching.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_expenseitemedit", "id,masterid",
                new QFilter("id", "in", allItemIds).toArray(), null);) {
            for (Row row : ds) {
                Object id = row.get("id");
                Object masterid = row.get("masterid");
                id_masterid.put(id, masterid);
            }
        }

        Set<Object> itemIdOfbillType_mid = itemIdOfbillType.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());
        // Mapping items whose master has no allowed item are dropped, e.g. allowed item 30 with
        // master 7 keeps a mapping item of master 7 and drops one of master 8.
        itemIds.removeIf(v -> !itemIdOfbillType_mid.contains(id_masterid.get(v)));
        log.info("映射发票信息，过滤后得到的费用项目：" + itemIds);
        Map<Object, Set<Object>> expMasterid_ids = Maps.newHashMapWithExpectedSize(itemIdOfbillType.size());
        for (Object id : itemIdOfbillType) {
            Object mid = id_masterid.get(id);
            Set<Object> ids = expMasterid_ids.get(mid);
            if (ids == null) {
                ids = new HashSet<>(1);
                expMasterid_ids.put(mid, ids);
            }
            ids.add(id);
        }
        // Each kept item maps to one allowed item of the same master; with several such items the
        // first in set iteration order is used.
        this.expIdMap = Maps.newHashMapWithExpectedSize(itemIds.size());
        for (Object id : itemIds) {
            Object mid = id_masterid.get(id);
            Set<Object> set = expMasterid_ids.get(mid);
            if (set != null && !set.isEmpty()) {
                this.expIdMap.put(id, set.iterator().next());
            }
        }
    }

    /** 当前单据类型 **/
    private String getRelTypeName() {
        // Maps the bill's entity name to the reimbursement form name passed to ErStdConfig; trip
        // item edit forms and any unrecognised entity are treated as trip reimbursement bills.
        String relBillTypeName;
        final String entityName = this.dataEntity.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            relBillTypeName = "er_dailyreimbursebill";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            relBillTypeName = "er_publicreimbursebill";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName) || "er_tripitem_edit_mb".equals(entityName)
                || "er_tripreimexpenseitem_m".equals(entityName)) {
            relBillTypeName = "er_tripreimbursebill";
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
            relBillTypeName = "er_tripreimburse_cardgrid";
        } else {
            relBillTypeName = "er_tripreimbursebill";
        }
        return relBillTypeName;
    }

    /** 当前单据类型 **/
    private String getRelType() {
        // Codes the bill type as 1 daily, 3 public, 2 trip and 4 card-grid trip; other entities
        // return their own name, which is then compared with each mapping's relbilltype as is. The
        // first matching check wins.
        String relBillType;
        final String entityName = this.dataEntity.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            relBillType = "1";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            relBillType = "3";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
            relBillType = "2";
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
            relBillType = "4";
        } else {
            relBillType = entityName;
        }
        return relBillType;
    }

    /**
     * 多维匹配，挑选出命中因素最多的映射，命中数相同时依次按创建组织、单据类型、最近修改时间筛选
     * 
     * @param maxList
     *            命中数最高的映射
     * @param priorityList
     *            优先级
     * @param orgId
     *            当前单据组织id
     * @return 映射到的项目id，未匹配时为0
     */
    protected Long mapping(final List<RelationBO> maxList, final List<String> priorityList, final Long orgId) {
        // 1、防止空指针异常
        if (maxList.isEmpty()) {
            // No candidate means no mapping; factorMapItem then falls back to the default item.
            log.info("映射发票信息，未匹配到费用/差旅项目！");
            return 0L;
        } else if (maxList.size() == 1) {
            log.info("映射发票信息，单项匹配匹配成功的映射信息：" + maxList);
            // A single candidate is returned at once, without the realMapResult check applied
            // below.
            return maxList.get(0).getItemId();
        }
        List<RelationBO> allList = maxList;
        // Outside precise mode only candidates whose realMapResult is true stay; if none do, the
        // result is 0.
        if (!invoiceContext.getInvoiceConfig().isPreciseMatch()) {
            allList = maxList.stream().filter(bo -> bo.realMapResult()).collect(Collectors.toList());
            if (allList.isEmpty()) {
                log.info("映射发票信息，精准匹配未匹配到费用/差旅项目！");
                return 0L;
            }
        }
        log.info("映射发票信息，精准匹配匹配到的映射信息：" + allList);
        // 命中的数量
        int accordWith = allList.stream().max(Comparator.comparingInt(RelationBO::getRightCount)).get().getRightCount();
        List<RelationBO> finalList = allList.stream().filter(bo -> bo.getRightCount() == accordWith).collect(Collectors.toList());
        // 2、防止空指针异常
        if (finalList.isEmpty()) {
            log.info("映射发票信息，多维匹配未匹配到费用/差旅项目！");
            return 0L;
        }
        // 多维匹配得到一个条信息,直接返回
        log.info("映射发票信息，最终得到的映射信息：" + finalList);
        if (finalList.size() == 1) {
            return finalList.get(0).getItemId();
        }
        // 如果和当前单据在同一个组织下，过滤单据所属组织的
        List<RelationBO> createOrgList =
                finalList.stream().filter(bo -> bo.getCreateOrgId() == orgId.longValue()).collect(Collectors.toList());
        if (!createOrgList.isEmpty() && createOrgList.size() == 1) {
            log.info("映射发票信息，过滤创建组织得到的映射信息：" + createOrgList);
            return createOrgList.get(0).getItemId();
        }
        // 过滤单据类型
        String reBillType = getRelType();
        // The bill-type tie-break filters the whole tied list again, not the org-filtered one, and
        // also needs exactly one survivor.
        List<RelationBO> reBillTypeList =
                finalList.stream().filter(bo -> StringUtils.equals(reBillType, bo.getRelbilltype())).collect(Collectors.toList());
        if (!reBillTypeList.isEmpty() && reBillTypeList.size() == 1) {
            log.info("映射发票信息，过滤单据类型得到的映射信息：" + reBillTypeList);
            return reBillTypeList.get(0).getItemId();
        }
        // 取关联关系修改时间最近的
        List<RelationBO> modifyTimeList =
            finalList.stream().sorted((thisbo, otherbo) -> otherbo.getModifyTime().compareTo(thisbo.getModifyTime())).collect(Collectors.toList());
        log.info("映射发票信息，过滤修改时间得到的映射信息：" + modifyTimeList);
        return modifyTimeList.get(0).getItemId();
    }

    /**
     * 加载动态属性类型中的自定义单据特征值
     */
    private List<String> loadBillFactor(DynamicObjectType type) {
        // Custom bill factors are the relation entity's bill_ fields other than the standard ones;
        // names ending in _id are left out, e.g. bill_costdept is kept and bill_costdept_id is
        // not.
        DataEntityPropertyCollection properties = type.getProperties();
        List<String> billFactors = properties.stream()
                .filter(prop -> prop.getName().startsWith("bill_") && !prop.getName().endsWith("_id") && !standardBillFactors.contains(prop.getName()))
                .map(prop -> prop.getName()).collect(Collectors.toList());
        return billFactors;
    }

    /**
     * 加载动态属性类型中的自定义发票特征字段
     */
    private List<String> loadInvoiceFactor(DynamicObjectType type) {
        // Custom invoice factors follow the same rule with the inv_ prefix.
        DataEntityPropertyCollection properties = type.getProperties();
        List<String> invoiceFactors =
                properties.stream().filter(prop -> prop.getName().startsWith("inv_") && !prop.getName().endsWith("_id")
                        && !standardInvoiceFactors.contains(prop.getName())).map(prop -> prop.getName()).collect(Collectors.toList());
        // inv_invoicetype is never a factor; the invoice type is scored through inv_invoicetypef7.
        invoiceFactors.remove("inv_invoicetype");
        return invoiceFactors;
    }

    private Set<String> loadOtherInvoiceFactorEntry() {
        // Entry columns requested with every mapping row, read back in rowExchangeBO to build the
        // open-factor groups.
        return Sets.newHashSet("invoicefactor", "mapfactor", "inv_mappingtype");
    }

    /**
     * 加载其他发票因素下拉项中的非标准字段
     * 
     * @param type
     * @return
     */
    private List<String> loadOtherInvoiceFactor(DynamicObjectType type) {
        // Takes the choices of the entry's invoicefactor combo field and keeps those that are not
        // standard open factors; the entry must be an EntryProp and invoicefactor a ComboProp, or
        // the casts fail.
        List<String> entityColumn = new ArrayList<>(16);
        EntryProp entryentity = (EntryProp)type.getProperty("entryentity");
        DynamicObjectType entryProp = entryentity.getDynamicCollectionItemPropertyType();
        if (entryProp == null) {
            return entityColumn;
        }
        DynamicProperty invoiceFactor = entryProp.getProperty("invoicefactor");
        List<ValueMapItem> comboItems = ((ComboProp)invoiceFactor).getComboItems();
        if (comboItems == null || comboItems.isEmpty()) {
            return entityColumn;
        }
        entityColumn = comboItems.stream().map(combo -> combo.getValue()).filter(propName -> !standardOtherInvoiceFactors.contains(propName))
                .collect(Collectors.toList());
        return entityColumn;
    }

    /**
     * 初始化所有需要用到的发票特征字段
     */
    private final void initFactor() {
        // Reads the factor lists from the metadata of the BillType's relation entity; if that
        // entity is unknown all three lists become empty, so only standard factors are used.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.billType.getEntityId());
        if (type == null) {
            this.billFactors = new ArrayList<>(16);
            this.invoiceFactors = new ArrayList<>(16);
            this.otherInvoiceFactors = new ArrayList<>(16);
            return;
        }
        this.billFactors = loadBillFactor(type);
        this.invoiceFactors = loadInvoiceFactor(type);
        this.otherInvoiceFactors = loadOtherInvoiceFactor(type);
    }

    /**
     * Gathers every invoice-side value for one invoice line into one map keyed by factor name.
     */
    private Map<String, Object> buildInvoiceFactorBo(final Set<String> invoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO)
            throws Exception {
        // 标准字段特殊处理
        Map<String, Object> invoiceFactorMap = new HashMap<>(invoiceFactors.size());
        // Standard keys are filled from known getters first, so they keep a value even when the
        // name-based lookup below finds nothing; a non-null lookup result replaces them.
        invoiceFactorMap.put("inv_ext_goodnames", invoiceItemEntryBO.getGoodsName());
        invoiceFactorMap.put("inv_ext_buyerorgname", invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
        invoiceFactorMap.put("inv_ext_startcity", invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
        invoiceFactorMap.put("inv_ext_destcity", invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());
        invoiceFactorMap.put("inv_invoicetypef7", invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceTypeId());
        invoiceFactorMap.put("inv_ratetype", invoiceItemEntryBO.getGoodsCode());
        invoiceFactorMap.put("inv_taxtype", invoiceItemEntryBO.getTaxType());
        for (String invoiceFactor : invoiceFactors) {
            // Missing values are logged and the key is left as it was, absent for custom keys,
            // which mapFactors then scores as a miss.
            Object value = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);
            if (value != null) {
                invoiceFactorMap.put(invoiceFactor, value);
            } else {
                log.error("not find this field " + invoiceFactor + ", please check model.");
                continue;
            }
        }
        return invoiceFactorMap;
    }

    /**
     * For each invoice line, scores every mapping, keeps the best ones, resolves a single item
     * through mapping, applies the default and business-item range, caches the result by invoice
     * values and writes the item and ItemEnum onto the line; mappingItemBo, priorityList and the
     * factor lists must be ready first.
     */
    private void factorMapItem(final List<RelationBO> mappingItemBo, final List<String> priorityList, StringBuilder logBuilder)
            throws Exception {
        // The org comes from the BillType's org column and is used for the default item and for
        // the create-org tie-break.
        final Long orgId = ErCommonUtils.getPk(dataEntity.getDynamicObject(billType.getOrgClumn()));
        Set itemIdsByBizItem = inBizItemRange();

        // 业务默认费用项目
        Long defaultItem = getDefaultItem(orgId);

        // 单据上的因素值
        Map<String, Object> billFactor = billFactors(priorityList);
        // allInvoiceFactors and cacheInvoiceFactors hold the same keys; one feeds value building
        // and the other the cache key.
        Set<String> allInvoiceFactors = new HashSet<>(invoiceFactors.size() + otherInvoiceFactors.size());
        allInvoiceFactors.addAll(invoiceFactors);
        allInvoiceFactors.addAll(otherInvoiceFactors);
        allInvoiceFactors.addAll(standardInvoiceFactors);
        allInvoiceFactors.addAll(standardOtherInvoiceFactors);

        Set<String> cacheInvoiceFactors = new HashSet<>(invoiceFactors.size() + otherInvoiceFactors.size()+standardInvoiceFactors.size()+standardOtherInvoiceFactors.size());
        cacheInvoiceFactors.addAll(invoiceFactors);
        cacheInvoiceFactors.addAll(otherInvoiceFactors);
        cacheInvoiceFactors.addAll(standardInvoiceFactors);
        cacheInvoiceFactors.addAll(standardOtherInvoiceFactors);

        // 循环每行发票明细进行匹配
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
            // 根据发票生成缓存key
            String cacheKey = generateInvoiceCache(cacheInvoiceFactors, invoiceItemEntryBO);
            Long cacheItemId = mapItemCache.get(cacheKey);
            if (cacheItemId != null) {
                log.info("cache item cacheKey: " + cacheKey + ", cacheItemId: " + cacheItemId);
                // A cache hit still sets the ItemEnum so a cached line looks the same as a scored
                // one.
                invoiceItemEntryBO.setExpenseItemId(cacheItemId);
                invoiceItemEntryBO.setItemEnum(billType.getItemEnum());
                continue;
            }
            List<RelationBO> maxList = Lists.newArrayList();
            Map<String, Object> invoiceFactor = buildInvoiceFactorBo(allInvoiceFactors, invoiceItemEntryBO);
            String invoiceItemFactors =
                    String.format(ResManager.loadKDString("发票明细因素map：%s", "MappingItemWithOrgInvoiceServiceImp_0", "fi-er-business"),
                            SerializationUtils.toJsonString(invoiceFactor));
            logBuilder.append(invoiceItemFactors).append("\r\n");

            String mappingModelStr = ResManager.loadKDString("映射配置模型：%s; ", "MappingItemWithOrgInvoiceServiceImp_5", "fi-er-business");
            String mappingPriority = ResManager.loadKDString("映射因素：%s, ", "MappingItemWithOrgInvoiceServiceImp_1", "fi-er-business");
            String mappingResultStr = ResManager.loadKDString("映射命中：%s; ", "MappingItemWithOrgInvoiceServiceImp_2", "fi-er-business");
            String mappingConfigResultStr = ResManager.loadKDString("最终映射配置结果：%s; ", "MappingItemWithOrgInvoiceServiceImp_6", "fi-er-business");
            String mappingAccordStr = ResManager.loadKDString("映射匹配命中次数：%s; ", "MappingItemWithOrgInvoiceServiceImp_7", "fi-er-business");

            for (RelationBO relationBO : mappingItemBo) {
                // 1、记录的关联关系因素，根据key到发票数据中取值
                relationBO.init();

                String mappingModelLogStr = String.format(mappingModelStr, SerializationUtils.toJsonString(relationBO.getNumber()));
                logBuilder.append(mappingModelLogStr).append("\r\n");
                String autoMapFormula = relationBO.getAutoMapFormula();
                // In precise mode a mapping for the same relation bill type starts with one hit;
                // any other mapping starts from whatever init left.
                if ("2".equals(autoMapFormula)) {
                    // 精准匹配，单据类型一致时命中数记为1
                    String reBillType = getRelType();
                    if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                        relationBO.setRightCount(1);
                    }
                }
                // 2、循环优先级，提取到关联对应的因素
                for (String key : priorityList) {
                    String priorityKey = String.format(mappingPriority, key);
                    logBuilder.append(priorityKey);
                    // The inv_ext_ test must come before the broader inv_ test, since every open
                    // factor key also contains inv_.
                    if (StringUtils.contains(key, "inv_ext_")) {
                        // 开放字段
                        mapOtherInvoiceFactor(key, String.valueOf(invoiceFactor.get(key)), relationBO, logBuilder);
                    } else if (StringUtils.contains(key, "inv_")) {
                        // 发票字段
                        Object relationFactor = relationBO.getFactorInfo(key);
                        // In precise mode a factor the mapping does not configure is skipped
                        // rather than scored as a miss.
                        if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                            continue;
                        }
                        boolean isHit = mapFactors(invoiceFactor.get(key), relationFactor, key);
                        String mappingResult = String.format(mappingResultStr, isHit);
                        logBuilder.append(mappingResult).append("\r\n");
                        relationBO.setMapResult(isHit, key);
                    } else {
                        // 单据和其他固定字段
                        Object relationFactor = relationBO.getFactorInfo(key);
                        // Bill keys, and any key without the inv_ text, take their value from the
                        // bill factor map built earlier.
                        if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                            continue;
                        }
                        boolean isHit = mapFactors(billFactor.get(key), relationFactor, key);
                        String mappingResult = String.format(mappingResultStr, isHit);
                        logBuilder.append(mappingResult).append("\r\n");
                        relationBO.setMapResult(isHit, key);
                    }
                    // In precise mode a negative count means a required factor failed, so the
                    // remaining keys are not scored.
                    if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
                        // 精准匹配，有一个false 就结束
                        break;
                    }
                }
                logBuilder.append(String.format(mappingAccordStr, relationBO.getRightCount())).append("\r\n").append("\r\n");
                // A mapping with no hits, or one rejected in precise mode, never becomes a
                // candidate.
                if (relationBO.getRightCount() <= 0) {
                    // 全部都没有命中
                    continue;
                }
                if (maxList.isEmpty()) {
                    maxList.add(relationBO);
                    continue;
                }
                RelationBO oldRelationBo = maxList.get(0);
                // RelationBO.compareTo is read as 0 for a tie (kept too), 1 when the current best
                // is better (ignored) and -1 when the new one is better (replaces the list).
                int result = oldRelationBo.compareTo(relationBO);
                switch (result) {
                    case 0:
                        maxList.add(relationBO);
                        break;
                    case 1:
                        continue;
                    case -1:
                        maxList.clear();
                        maxList.add(relationBO);
                        break;
                    default:
                        break;
                }
            }
            // The detailed log is written and the builder emptied only when outLog is on.
            if (invoiceContext.getInvoiceConfig().isOutLog()) {
                log.info(logBuilder.toString());
                logBuilder.setLength(0);
                String mappingConfigResult = String.format(mappingConfigResultStr, SerializationUtils.toJsonString(maxList));
                log.info(mappingConfigResult);
            }
            // 执行映射结果，0：未匹配，其他：映射到关联因素中的itemId
            Long itemId = mapping(maxList, priorityList, orgId);
            if (Objects.equals(itemId, 0L)) {
                itemId = defaultItem;
            }
            // 不在业务项目可用范围内的项目不映射
            if (itemIdsByBizItem.size() > 0 && !itemIdsByBizItem.contains(itemId)) {
                itemId = 0L;
            }
            // Zero results are cached too, so later lines with the same key also get 0.
            mapItemCache.put(cacheKey, itemId);
            invoiceItemEntryBO.setExpenseItemId(itemId);
            invoiceItemEntryBO.setItemEnum(billType.getItemEnum());
        }
    }

    /**
     * 加载所有可用的映射配置
     * 
     * @param org
     * @return
     */
    private List<DynamicObject> loadMappingItemConfig(DynamicObject org) {
        // Loads the mappings for the bill's org that apply to the current relation bill type or to
        // no bill type, where no bill type is null or an empty value; the org must be non-null.
        Long orgId = (Long)org.getPkValue();
        QFilter filter = null;
        String relBillType = getRelType();
        if (StringUtils.isNotEmpty(relBillType)) {
            filter =
                new QFilter("relbilltype", "=", relBillType).or(new QFilter("relbilltype", "is null", null)).or(QFilter.of("relbilltype = ?", ""));
        }

        // The select list depends on the factor lists, so initFactor should already have run.
        String selectFields = getSelectFields();
        List<DynamicObject> mappingConfigs = MappingItemUtils.getAvailableMapping(billType, orgId, selectFields, filter);

        return mappingConfigs;
    }

    /**
     * Builds a cache key by appending one small JSON object per non-empty factor value, e.g.
     * {"inv_ratetype":"A1"}{"inv_taxtype":"B"}; a line with no values gets an empty key, which all
     * such lines share.
     */
    private String generateInvoiceCache(Set<String> allInvoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO) throws Exception {
        StringBuilder factorCacheSb = new StringBuilder();
        // The key follows the set's iteration order, so one set instance is passed for every line
        // of a run.
        for (String invoiceFactor : allInvoiceFactors) {
            Object factorValue = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);
            if (factorValue != null && StringUtils.isNotEmpty(factorValue.toString())) {
                Map factorValueMap = new HashMap<>();
                factorValueMap.put(invoiceFactor, factorValue);
                factorCacheSb.append(JSON.toJSONString(factorValueMap));
            }
        }
        return factorCacheSb.toString();
    }

    /**
     * Resolves an invoice factor key to a value: the first inv_ and ext_ are removed and the rest
     * lower-cased, e.g. inv_ext_startcity becomes startcity and getter getstartcity.
     */
    private Object getInvoiceFactorValue(InvoiceItemEntryBO invoiceItemEntryBO, String invoiceFactorKey)
            throws InvocationTargetException, IllegalAccessException {
        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        Map<String, Object> headCustomFields = invoiceEntryBO.getCustomFields();
        Map<String, Object> itemCustomFields = invoiceItemEntryBO.getCustomFields();
        String field = invoiceFactorKey.replaceFirst("inv_", "").replaceFirst("ext_", "").toLowerCase();
        String getMethodName = "get" + field;
        Object value = null;
        // Order of lookup: line getter, header getter, line custom fields, header custom fields;
        // the first hit wins and null is returned when none holds the name.
        if (getItemMethodMap.containsKey(getMethodName)) {
            Method method = getItemMethodMap.get(getMethodName);
            value = method.invoke(invoiceItemEntryBO);
        } else if (getHeadMethodMap.containsKey(getMethodName)) {
            Method method = getHeadMethodMap.get(getMethodName);
            value = method.invoke(invoiceEntryBO);
        } else if (itemCustomFields != null && itemCustomFields.containsKey(field)) {
            value = itemCustomFields.get(field);
        } else if (headCustomFields != null && headCustomFields.containsKey(field)) {
            value = headCustomFields.get(field);
        }
        return value;
    }

    /**
     * 独立映射场景：数据增量时，会将选择到的费用项目值赋值到上下文，此时需要将选择项目的值也设置到新行中
     */
    private void incrementalMappingItem() {
        // For an incremental mapping, lines that got no item take the expense item chosen on the
        // first selected row, while lines that already have an item keep it.
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        if (CollectionUtils.isNotEmpty(selectItems)) {
            DynamicObject selectItem = selectItems.get(0);
            if (selectItem != null && selectItem.containsProperty("expenseitem")) {
                DynamicObject expenseItem = selectItem.getDynamicObject("expenseitem");
                if (expenseItem != null) {
                    Long selectItemId = (Long)expenseItem.getPkValue();
                    // A selection whose expense item id is null or 0 changes nothing.
                    if (selectItemId != null && selectItemId != 0) {
                        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
                        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
                            Long mappingItemId = invoiceItemEntryBO.getExpenseItemId();
                            if (mappingItemId != null && mappingItemId != 0) {
                                continue;
                            }
                            // Only the item id is written here; the line's ItemEnum is left as it
                            // was.
                            invoiceItemEntryBO.setExpenseItemId(selectItemId);
                        }
                    }
                }
            }
        }
    }
}
