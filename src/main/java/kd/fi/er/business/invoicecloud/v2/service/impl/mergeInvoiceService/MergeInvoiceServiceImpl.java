/*
 * Turns the invoice line items held in the shared InvoiceContext into expense entries, following
 * merge rules configured per invoice type. process sends invoices with many line items to the
 * sales-list merge service, then splits the rest by trip and by invoice type and picks one rule
 * for each type. Items are grouped by a key built from the rule's equality flags and, when the
 * rule has a script, by the script's verdict for each item. genExpenseEntryBO turns each group
 * into one ExpenseEntryBO with amounts, tax rate, dates and seat grades, and links every item back
 * to its entry. Results go back into the context, and the first non-zero entry takes the key of
 * the currently selected row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.mergerule.EqualFiledCalc;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MergeInvoiceServiceImpl extends MergeInvoiceService {

    /**
     * Entity name of the expense entry rows; every new entry id is generated against it, both in
     * genExpenseEntryBO and for the selected row in process.
     */
    private String entityName;

    private static final Log log = LogFactory.getLog(MergeInvoiceServiceImpl.class);

    /**
     * Created lazily by getMergeSalesInvoiceListService, so one instance is reused for every
     * process call on this object.
     */
    private MergeSalesListInvoiceServiceImpl mergeSalesListInvoiceServiceImpl;

    /**
     * Row whose primary key is handed to the first non-zero expense entry at the end of process;
     * stays null when the context has no selection.
     */
    private DynamicObject curSelectedItem = null;

    /**
     * Candidate equality flags on a merge rule; only those the rule has and sets to true join the
     * group key, in this list's order, so reordering changes every generated key.
     */
    private static final List<String> equalFieldNames = Lists.newArrayList(
            "goodcodeequal", "goodnameequal", "taxrateequal", "taxnumequal", "buyernameequal", "salernameequal",
            "passengerequal", "itemequal", "invoicedateequal","invoicedatedetailequal","offsetequal", "fromequal", "toequal","amountequal",
            "seatgradequal", "currrencyequal", "sametransportdate", "tripstationequal","reimdateequal");

    /**
     * Shared by all instances; each executeJs call makes and enters a fresh Context from it.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    /** JS代码安全检测：禁止包含反射、类加载等危险内容 */
    private static final Pattern DANGEROUS_JS_PATTERN = Pattern.compile(
            "java\\.|Packages\\.|importClass|importPackage|getClass|forName|Runtime|ProcessBuilder|exec\\(|reflect|ClassLoader|Thread|System\\.",
            Pattern.CASE_INSENSITIVE);
    /** 禁止加载任意 Java 类的 ClassShutter */
    private static final ClassShutter SAFE_CLASS_SHUTTER = className -> false;

    /**
     * @param invoiceContext
     * @param entityNameForExpenseItem 费用单表体实体名
     */
    @SdkDeprecated
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem) {
        // Keeps the model unset, so the head business-date branch in genExpenseEntryBO has no
        // model to read from.
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            // Only the first selected row is kept; it later receives the key of the first non-zero
            // expense entry.
            this.curSelectedItem = selectItem.get(0);
        }
    }

    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        setModel(model);
        // The expense-date switch comes from the invoice config here, unlike the constructor that
        // takes it as an argument.
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            this.curSelectedItem = selectItem.get(0);
        }
    }


    /**
     * @param invoiceContext
     * @param entityNameForExpenseItem 费用单表体实体名
     */
    @Deprecated
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        setModel(model);
        // Leaves curSelectedItem null, so process links no entry to a selected row unless
        // setCurSelectedItem is called first.
        setUseExpenseDate(useExpenseDate);
    }

    public MergeSalesListInvoiceServiceImpl getMergeSalesInvoiceListService() {
        if(mergeSalesListInvoiceServiceImpl == null) {
            // Built on first call from this service's context, entity name and model, then reused
            // on later calls.
            mergeSalesListInvoiceServiceImpl = new MergeSalesListInvoiceServiceImpl(this.invoiceContext, this.entityName, this.getModel());
        }

        return mergeSalesListInvoiceServiceImpl;
    }

    /**
     * 发票明细按照合并规则合并生成费用明细
     */
    @Override
    public void process() {
        // A fresh result object replaces any earlier one stored under this class name, so every
        // run logs into its own result.
        this.ipr = new InvoiceProcessResult();
        this.ipr.setServiceName(getClass().getName());
        invoiceContext.getInvoiceResult().put(getClass().getName(), this.ipr);
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // Defaults to 8 when unconfigured; values below 8 skip the sales-list split, so every
        // invoice is merged here.
        int threshold = ErStdConfig.getIntValue("invoicecloud.saleslistinvoicemerge.threshold",8);
        if(threshold >= 8){
            // With threshold 8, an invoice with 10 line items goes to the sales-list service and
            // one with 3 stays here.
            List<InvoiceEntryBO> salesDetails = invoiceEntryBOs.stream()
                    .filter(e -> e.getInvoiceItemEntryBOs() != null && e.getInvoiceItemEntryBOs().size() >= threshold)
                    .collect(Collectors.toList());
            if(salesDetails.size() > 0) {
                invoiceContext.setSalesListInvoiceEntryBos(salesDetails);
                getMergeSalesInvoiceListService().process();

                // 剔除掉已经处理的过的账单信息
                invoiceEntryBOs = invoiceEntryBOs.stream()
                        .filter(e -> e.getInvoiceItemEntryBOs() == null || e.getInvoiceItemEntryBOs().size() < threshold)
                        .collect(Collectors.toList());
            }
        }
        // Returning here adds no expense entries and skips updateLinkDetail.
        if (invoiceEntryBOs.size()<=0) {
            return;
        }

        //按行程分组(如果行程的话)
        List<List<InvoiceEntryBO>> list = new ArrayList<>(10);
        if (invoiceContext.getAiTravelRecord() != null) {
            AITravelRecord aiTravelRecord = (AITravelRecord) invoiceContext.getAiTravelRecord();
            final List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
            // With trip records, an invoice whose serial number is in no trip is left out of
            // merging, and one listed in two trips is merged in both groups.
            if (travelRecords != null && travelRecords.size() > 0) {
                for (TravelRecord trip : travelRecords) {
                    List<String> serialNos = trip.getInvoiceSerialNos();
                    List<InvoiceEntryBO> tripInvoiceEntryBOs = invoiceEntryBOs.stream()
                            .filter(m -> serialNos.contains(m.getSerialNo()))
                            .collect(Collectors.toList());
                    if (tripInvoiceEntryBOs.size() > 0) {
                        list.add(tripInvoiceEntryBOs);
                    }
                }
            } else {
                list.add(invoiceEntryBOs);
            }
        } else {
            list.add(invoiceEntryBOs);
        }

        List<ExpenseEntryBO> expenseEntryBOs = Lists.newLinkedList();

        // Invoice types come from the invoices left after the sales-list split; the key_11 type is
        // always added so its rules can serve as the fallback below.
        Set<String> invoicetypes = new HashSet<>(invoiceEntryBOs.stream().map(m->m.getInvoiceType()).collect(Collectors.toSet()));
        invoicetypes.add(InvoiceTypeEnum.key_11.getValue());
        QFilter qFilter = new QFilter("invoicetype", "in", invoicetypes);
        // 在这里加载发票类配置合并规则
        Map<Object, DynamicObject> invoiceMergeRule =
                BusinessDataServiceHelper.loadFromCache("er_invoicemergerule", new QFilter[]{qFilter});

        // Rules are keyed by the number of their invoice-type reference, which has to equal the
        // invoice type value on InvoiceEntryBO for the lookup below to find them.
        Map<String, List<DynamicObject>> invoiceMergeRuleMap = new HashMap<>(invoiceMergeRule.size());
        for (DynamicObject rule : invoiceMergeRule.values()) {
            DynamicObject invoiceTypeF7 = rule.getDynamicObject("invoicetypef7");
            if(invoiceTypeF7 == null) {
                log.error("存在发票类型未配置的发票合并规则，请检查。");
                continue;
            }
            String number = invoiceTypeF7.getString("number");
            if (StringUtils.isBlank(number)) {
                continue;
            }

            // 将相同发票类型的发票合并规则放到一起
            invoiceMergeRuleMap.computeIfAbsent(number, k -> new ArrayList<>(4)).add(rule);
        }

        for (List<InvoiceEntryBO> invoiceEntryBOList : list) {
            // 按发票类型分组，再根据合并规则进行合并
            Map<String, List<InvoiceEntryBO>> invoiceTypeMap =
                    invoiceEntryBOList.stream().collect(Collectors.groupingBy(InvoiceEntryBO::getInvoiceType));

            for (Map.Entry<String, List<InvoiceEntryBO>> entry : invoiceTypeMap.entrySet()) {
                String invoiceType = entry.getKey();
                List<InvoiceEntryBO> invoiceEntryBOByType = entry.getValue();

                // Falls back to the key_11 rules when the type has none; without either, the
                // type's invoices produce no expense entries.
                List<DynamicObject> loadFromCache = invoiceMergeRuleMap.get(invoiceType);
                if (null == loadFromCache || loadFromCache.isEmpty()) {
                    // 如果发票类型下没有配置合并规则就取key_11类型的规则
                    loadFromCache = invoiceMergeRuleMap.get(InvoiceTypeEnum.key_11.getValue());
                }
                if (null == loadFromCache || loadFromCache.isEmpty()) {
                    log.error("存在发票类型未配置的发票合并规则，请检查。");
                    continue;
                }

                // Only the first rule for a type is used; which one that is depends on the order
                // of the map returned by loadFromCache.
                DynamicObject mergeRuleDO = loadFromCache.get(0);

                String mergeType = mergeRuleDO.getString("mergetype");
                this.ipr.getProcessResult()
                        .add(new InvoiceProcessMessage(String.format("invoiceType=%s, mergeType=%s, invoiceCount=%d", invoiceType, mergeType, invoiceEntryBOByType.size()),
                                "info"));
                // Merge type 1 makes one expense entry per line item, ignoring equality flags and
                // script.
                if (StringUtils.equals(mergeType, "1")) {
                    // 不合并
                    invoiceEntryBOByType.stream()
                            .flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream())
                            .forEach(invoiceItem -> expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(invoiceItem))));
                    continue;
                }

                List<String> equalFields = Lists.newArrayList();
                // 如果不是不合并的话根据表达式分组做合并
                if (StringUtils.equals(mergeType, "2")) {
                    // 是否同发票号（所属发票一致)
                    equalFields.add("invoiceequal");
                }
                equalFields.addAll(equalFieldNames.stream().filter(name -> {
                        if (mergeRuleDO.containsProperty(name)) {
                            return mergeRuleDO.getBoolean(name);
                        }
                        return false;
                        }).collect(Collectors.toList()));

                // Items that build the same key fall into one group, and insertion order is kept
                // inside each group.
                Map<String, List<InvoiceItemEntryBO>> equalKeyToInvoiceItem = new HashMap<>();
                invoiceEntryBOByType.stream()
                        .flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream())
                        .forEach(invoiceItem -> {
                                                     String key = getGroupKey(invoiceItem, equalFields);
                                                     if (!equalKeyToInvoiceItem.containsKey(key)) {
                                                        equalKeyToInvoiceItem.put(key, Lists.newLinkedList());
                                                     }
                                                     equalKeyToInvoiceItem.get(key).add(invoiceItem);
                                                });
                // The script is read from the chosen rule, so it is the same for every group of
                // this invoice type.
                String js = mergeRuleDO.getString("js");
                if (StringUtils.isBlank(js)) {
                    // 无js直接生成
                    equalKeyToInvoiceItem.forEach((k, v) -> expenseEntryBOs.add(genExpenseEntryBO(v)));
                } else {
                    // js结果为true的明细按分组合并，否则单独生成
                    Map<EqualKeyAndJs, List<InvoiceItemEntryBO>> equalKeyAndJsToInvoiceItems = new HashMap<>();
                    equalKeyToInvoiceItem.forEach((key, items) -> {
                        for (InvoiceItemEntryBO item : items) {
                            try {
                                // A script that matches the blocked pattern is not run and counts
                                // as true, so that item joins its group.
                                Boolean jsResult = executeJs(js, item);
                                if (jsResult) {
                                    EqualKeyAndJs equalAndJs = new EqualKeyAndJs();
                                    equalAndJs.key = key;
                                    equalAndJs.js = js;
                                    if (!equalKeyAndJsToInvoiceItems.containsKey(equalAndJs)) {
                                        equalKeyAndJsToInvoiceItems.put(equalAndJs, Lists.newArrayList());
                                    }
                                    equalKeyAndJsToInvoiceItems.get(equalAndJs).add(item);
                                } else {
                                    // Items the script rejects become single-item entries right
                                    // away, ahead of the merged entries added after the loop.
                                    expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(item)));
                                }
                            } catch (Exception e) {
                                // Any failure in evaluation, including a non-Boolean script result
                                // failing the cast, stops the whole run with this localized
                                // message.
                                throw new RuntimeException(ResManager.loadKDString("发票合并自定义条件解析异常。","MergeInvoiceServiceImpl_0", "fi-er-business", new Object[0]), e);
                            }
                        }
                    });
                    // Each collected group of script-approved items becomes one expense entry.
                    equalKeyAndJsToInvoiceItems.forEach((k,items) -> {
                        expenseEntryBOs.add(genExpenseEntryBO(items));
                    });
                }
            }

        }
        // Entries are added to the context before the selected-row linking below, which changes
        // the same objects in place.
        invoiceContext.getExpenseEntryBOs().addAll(expenseEntryBOs);
        // 将第一条非零的费用明细关联到当前选中的分录
        if(curSelectedItem != null && !expenseEntryBOs.isEmpty()) {
            List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream()
                    // 排除总金额为0的明细
                    .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(expenseEntryExcludeZeroBOs)) {
                // 当前选中分录无主键时生成新主键
                Long curSelectPk = ErCommonUtils.getPk(curSelectedItem);
                // A row without a key, or with key 0, gets a new id that is also written back to
                // the row's id field.
                if(curSelectPk == null || curSelectPk == 0){
                    curSelectPk = ORM.create().genLongId(entityName);
                    curSelectedItem.set("id", curSelectPk);
                }

                ExpenseEntryBO expenseEntryBO = expenseEntryExcludeZeroBOs.get(0);

                // Replaces the id generated in genExpenseEntryBO, so this entry and the selected
                // row share one key.
                expenseEntryBO.setEntryId(curSelectPk);
                List<InvoiceItemEntryBO> relInvoiceItemVOs = expenseEntryBO.getInvoiceItemEntryVOs();
                // Points the items at this entry again now that it carries the selected row's key.
                relInvoiceItemVOs.forEach(item -> {
                    item.setExpenseEntryBO(expenseEntryBO);
                });
            }

        }

        // Runs only after all entry ids are final, including the one taken from the selected row.
        this.updateLinkDetail();

        ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("merge result: generated %d ExpenseEntryBOs, entryIds=%s",
                expenseEntryBOs.size(),
                expenseEntryBOs.stream().map(v->String.valueOf(v.getEntryId())).collect(Collectors.joining(","))),
                "result"));
        for (ExpenseEntryBO bo : expenseEntryBOs) {
            ipr.getProcessResult().add(new InvoiceProcessMessage(
                    String.format("ExpenseEntryBO: entryId=%s, itemId=%s, totalAmount=%s, taxAmount=%s, isOffset=%s, offsetAmount=%s",
                            bo.getEntryId(),
                            bo.getExpenseItemId(),
                            bo.getTotalAmount(),
                            bo.getTaxAmount(),
                            bo.getIsOffset(),
                            bo.getOffsetAmount()),
                    "result"));
        }
        log.info("创建费用明细分录共 " + expenseEntryBOs.size() + " 行。分录ID为：" + expenseEntryBOs.stream().map(v->v.getEntryId().toString()).collect(Collectors.joining(",")));
    }

    /**
     * 执行js表达式。
     * 安全加固：禁止 Java/Packages/importClass 等反射与类加载，仅允许访问发票属性变量。
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws ScriptException {
        // 安全检测：拦截包含反射/类加载等危险模式的JS
        if (DANGEROUS_JS_PATTERN.matcher(js).find()) {
            // 发现危险内容，不执行，直接返回true
            return true;
        }
        Context context = contextFactory.makeContext();
        // The context is entered before any scope is built; the standard objects and the
        // evaluation below run inside it.
        contextFactory.enterContext(context);
        try {
        context.setClassShutter(SAFE_CLASS_SHUTTER);
        // Standard objects act as the prototype of a per-call scope, so the item variables put
        // below sit on the fresh scope and not on the shared standard objects.
        ScriptableObject prototype = context.initStandardObjects();
        prototype.setParentScope(null);
        Scriptable scope = context.newObject(prototype);
        scope.setPrototype(prototype);
        scope.put("goodsname", scope, item.getGoodsName());
        scope.put("goodscode", scope,item.getGoodsCode());
        // Rate is passed as a whole percentage, e.g. 0.13 becomes 13.0; a null rate on the item
        // throws here.
        scope.put("taxrate", scope,item.getInvoiceItemTaxRate().multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).doubleValue());
        scope.put("detailamount", scope,item.getTotalAmount().doubleValue());
        scope.put("taxamount", scope,item.getInvoiceItemTaxAmout().doubleValue());
        scope.put("buyertaxno", scope,item.getInvoiceEntryBO().getBuyerTaxNo());
        scope.put("buyername", scope,item.getInvoiceEntryBO().getBuyerOrgName());
        scope.put("salername", scope,item.getInvoiceEntryBO().getMakeOutCompanyName());
        scope.put("remark", scope,item.getInvoiceEntryBO().getRemark_Invoice());

        // 取费用项目编码
        Long expenseItemId = item.getExpenseItemId();
        String expenseNumber = "";
        ItemEnum expenseItemEnum = item.getItemEnum();
        // Only a non-zero expense item id is looked up; otherwise both item-number variables stay
        // empty.
        if(expenseItemId != null && !expenseItemId.equals(0L)) {
            DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, expenseItemEnum.getEntityName());
            expenseNumber = expenseItemDO.getString(expenseItemEnum.getNumberName());
        }

        scope.put("tripitemnumber", scope,expenseNumber);
        // Scripts may use either tripitemnumber or expenseitemnumber; both hold the same value.
        scope.put("expenseitemnumber", scope,expenseNumber);
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();

        String invoiceDateStr = "";
        if (invoiceDate != null) {
            // Formatted as yyyy-MM-dd, so scripts compare dates as text; no date gives an empty
            // string.
            invoiceDateStr = df.format(invoiceDate);
        }
        scope.put("invoicedate", scope, invoiceDateStr);
        scope.put("passengername", scope, item.getInvoiceEntryBO().getPassengerName());
        // The result must be a Boolean for the cast on the next line to succeed.
        Object result = context.evaluateString(scope, js, null, -1, null);
        Boolean jsResult = (Boolean) result;
        return jsResult;
        } finally {
            Context.exit();
        }
    }

    /**
     * Builds the grouping key by appending fieldName:value$$ for each equality field in order;
     * e.g. fields invoiceequal and taxrateequal give invoiceequal:A$$taxrateequal:B$$. A blank
     * value is written as empty, and with no fields every item gets the same key, so the whole
     * type merges into one entry.
     */
    private String getGroupKey(InvoiceItemEntryBO invoiceItem, List<String> euqalFields) {
        StringBuilder sb = new StringBuilder();
        for (String fieldName : euqalFields) {
            // Each flag name selects its own value extractor from EqualFiledCalc for the item.
            String value = EqualFiledCalc.of(fieldName).getFiledValue(invoiceItem);
            value = StringUtils.defaultIfBlank(value, "");
            String appendStr = fieldName + ":" + value + "$$";
            sb.append(appendStr);
        }
        return sb.toString();
    }

    /**
     * Exposes entry generation to subclasses without opening the private method.
     */
    protected ExpenseEntryBO expenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        return genExpenseEntryBO(groupedInvoiceItemEntryBOs);
    }

    /**
     * Builds one expense entry from a non-empty group of line items; expense item, tax class,
     * invoice type, type id and currency all come from the first item. Callers always pass at
     * least one item, because groups are created only when an item is added.
     */
    private ExpenseEntryBO genExpenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Distinct parent invoices are what setAmount receives, so several items from one invoice
        // pass that invoice only once.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        // Every generated entry gets its own new id; process may replace it for the selected row.
        long entryId = ORM.create().genLongId(entityName);

        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        InvoiceItemEntryBO firstInvoiceItemEntryBO = groupedInvoiceItemEntryBOs.get(0);
        expenseEntryBO.setEntryId(entryId);
        expenseEntryBO.setExpenseItemId(firstInvoiceItemEntryBO.getExpenseItemId());
        expenseEntryBO.setTripExpenseItemId(firstInvoiceItemEntryBO.getExpenseItemIdExt());
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        // 反向关联
        groupedInvoiceItemEntryBOs.forEach(item -> item.setExpenseEntryBO(expenseEntryBO));

        // 添加业务日期
        if(Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
        } else {
            Date reimDate = getFirstReimDate(groupedInvoiceItemEntryBOs);
            expenseEntryBO.setHappenDate(reimDate != null ? reimDate : getEarliestDate(groupedInvoiceItemEntryBOs));
        }

        // 设置机建费
        BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs
                .stream()
                .map(InvoiceItemEntryBO::getInvoiceEntryBO).distinct()
                .map(invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        // 全部明细均为特殊发票类型时标记为特殊发票
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // The entry is marked special only when every item's invoice type is in the special set.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        expenseEntryBO.setTaxClassCodeId(firstInvoiceItemEntryBO.getGoodsCodeId());

        // Goods name is the first non-blank one in group order, or empty when none has a name.
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs
                .stream()
                .filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName()))
                .findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            expenseEntryBO.setGoodName(StringUtils.EMPTY);
        }
        // Numbers and codes are de-duplicated through sets, so the joined order is not fixed.
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        Set<BigDecimal> taxRates;
        // When non-deductible tax is imported every item's rate counts; otherwise only rows
        // flagged as deductible by the chosen flag do.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
            // 导入不可抵扣税额时取全部明细的税率
            taxRates = groupedInvoiceItemEntryBOs
                    .stream()
                    .map(InvoiceItemEntryBO::getInvoiceItemTaxRate)
                    .collect(Collectors.toSet());
        } else {
            Stream<InvoiceItemEntryBO> entryBOStream;

            // 税率默认是抵扣行的税率
            if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                // 按发票明细的抵扣标识过滤
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v->v.getInvoiceItemOffset());
            } else {
                // 按云端发票的抵扣标识过滤
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v->v.getInvoiceCloudOffset());
            }

            taxRates = entryBOStream
                    .map(invoiceItem -> invoiceItem.getInvoiceItemTaxRate())
                    .collect(Collectors.toSet());
        }

        // 根据抵扣行的情况，来判断合并后的费用明细的税率
        if (taxRates != null) {
            // Exactly one distinct rate is copied to the entry; zero or several give a rate of 0
            // and the rates as whole percentages in the remark. For example {0.06, 0.13} gives a
            // remark such as 6, 13, and no deductible rows give an empty remark.
            if (taxRates.size() == 1) {
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(taxRates.stream().map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString()).collect(Collectors.joining(", ")));
            }
        }
        setAmount(invoiceEntryBOs, groupedInvoiceItemEntryBOs, expenseEntryBO);

        // Relies on setAmount having already filled total and tax amount.
        expenseEntryBO.setNotIncludeTaxAmount(expenseEntryBO.getTotalAmount().subtract(expenseEntryBO.getTaxAmount()));
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        // The invoice type model is loaded for the first item's type only, even when the group
        // mixes types.
        InvoiceTypeModel invoiceTypeModel = InvoiceTypeUtils.loadInvoiceModel(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
        //读取发票明细第一条的发票类型
        expenseEntryBO.setInvoiceType(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
        expenseEntryBO.setInvoiceTypeId(invoiceTypeModel.getId());
        // Seat grades are filled before currency and trip data, from the same item list.
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        setTravel(groupedInvoiceItemEntryBOs, expenseEntryBO);
        return expenseEntryBO;
    }

    /**
     * Collects seat grades per transport category from each item's invoice into sets keyed 2, 4
     * and 7. A set is empty when no item has an invoice of that type and may hold null when an
     * invoice has no grade.
     */
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // One invoice appears once per item here, but the sets below collapse repeated grades.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(v->v.getInvoiceEntryBO()).collect(Collectors.toList());
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);

        // 机票
        Set<String> airSeatGrade = invoiceEntryBOs
                .stream()
                .filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_28.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);

        // 火车票
        Set<String> trainSeatGrade = invoiceEntryBOs
                .stream()
                .filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_29.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);

        // 船票
        Set<String> shipSeatGrade = invoiceEntryBOs
                .stream()
                .filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);

        expenseEntryBO.setSeatGrades(seatGrades);
    }

    /**
     * Replaces the row chosen by the constructor; it only takes effect if set before process runs.
     */
    public void setCurSelectedItem(DynamicObject curSelectedItem){
        this.curSelectedItem = curSelectedItem;
    }

    /**
     * Reserves length ids for the given entity in one call to the ORM.
     */
    private long[] createEntryIds(String entryName, int length) {
        long[] ids = ORM.create().genLongIds(entryName, length);
        return ids;
    }
}
