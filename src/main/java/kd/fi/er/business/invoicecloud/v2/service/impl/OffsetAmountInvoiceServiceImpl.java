/*
 * Decides for each imported invoice, and for each of its detail lines, whether tax can be offset
 * and how much. The constructor loads a field mapping, the rule field names and lowercase getter
 * tables once. Then process, for each invoice, finds the enabled invoice type and takes its script
 * condition. It evaluates the condition per line through executeJs, which fills a Rhino scope from
 * getters or the form model, sets line flags and amounts, and rolls them up to the invoice.
 * Messages go into an InvoiceProcessResult stored in the context under this class name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 可抵扣 js 执行
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {
    private static final Log logger = LogFactory.getLog(OffsetAmountInvoiceServiceImpl.class);
    /**
     * Formats Date values found for rule fields as yyyy-MM-dd text before they enter the script
     * scope.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Every executeJs call makes and enters its Rhino context through this one factory.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();
    /**
     * Maps rule field name to getter or model key, filled from the mapping entries; a field with
     * no entry is looked up under its own name.
     */
    private Map<String, String> fieldMapping = new HashMap<>();
    /**
     * Rule field names that executeJs puts into the scope; ic_ fields are left out, which is why
     * process strips ic_ rows from the condition.
     */
    private List<String> offsetFields = new ArrayList<>();

    /**
     * Declared InvoiceItemEntryBO methods whose names contain get, keyed by lowercased name so
     * that get plus a lowercase code field finds them; searched first. Two names that differ only
     * in case would make toMap throw.
     */
    private Map<String, Method> getItemMethods;
    /**
     * Same table for InvoiceEntryBO, searched second, against the line's own head.
     */
    private Map<String, Method> getHeadMethods;
    /**
     * Same table for InvoiceContext, searched last.
     */
    private Map<String, Method> getBillMethods;


    /**
     * Read from the invoice config. When false, no invoice head is marked offset and its offset
     * amount stays zero, though lines keep their own flags and amounts.
     */
    private boolean isOrgOffset;

    /**
     * Reads the org offset flag and then builds the mappings; initFieldMapping uses the context's
     * ext view, if there is one, to pick the bill's mapping.
     */
    @SdkDeprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        initFieldMapping();
    }

    /**
     * The isOrgOffset argument is ignored; the flag always comes from the invoice config through
     * the other constructor.
     */
    @SdkDeprecated
    @Deprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext, boolean isOrgOffset) {
        this(invoiceContext);
    }

    private void initFieldMapping() {
        // The bill's entity name selects its own field mapping alongside the default one; without
        // an ext view or model it stays empty.
        String billType = "";
        IFormView extView = invoiceContext.getExtView();
        if (null != extView) {
            IDataModel model = extView.getModel();
            if (null != model) {
                //根据单据实体名称获取对应的映射
                billType = model.getDataEntityType().getName();
            }
        }
        //查询映射关系
        QFilter qFilter = new QFilter("entitykey", "in", Arrays.asList(billType, "default"));
        // A matching mapping record must be found for its entries to be read; a later entry with
        // the same meta field overwrites an earlier one.
        DynamicObject mappingInfo =
                BusinessDataServiceHelper.loadSingleFromCache("er_invoicefieldmapping",
                        new QFilter[]{qFilter});

        DynamicObjectCollection mapping = mappingInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : mapping) {
            String metaField = object.getString("metafield");
            String codeField = object.getString("codefield");
            this.fieldMapping.put(metaField, codeField);
        }

        //可抵扣按照规则查询出的所有的字段，用于查询单据实体中该字段的值
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoiceoffsetrulefield");
        // Every field key of the offset rule field entity except blank names and ic_ fields; each
        // becomes one script variable.
        this.offsetFields =
                entityType.getAllFields().keySet().stream()
                        .filter(item -> (StringUtils.isNotBlank(item) && !item.startsWith("ic_")))
                        .collect(Collectors.toList());

        //可抵扣按照规则查询出的所有的字段，用于查询单据实体中该字段的值,item 层面
        getItemMethods = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods())
                .filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName()
                                .toLowerCase(),
                        method -> method));

        //可抵扣按照规则查询出的所有的字段，用于查询单据实体中该字段的值, head 层面
        getHeadMethods = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods())
                .filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName()
                                .toLowerCase(),
                        method -> method));

        //可抵扣按照规则查询出的所有的字段，用于查询单据实体中该字段的值, bill 层面
        getBillMethods = Arrays.stream(InvoiceContext.class.getDeclaredMethods())
                .filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName()
                                .toLowerCase(),
                        method -> method));
    }

    @Override
    public void process() {
        logger.info("可抵扣服务处理开始");
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();

        // When true, the rule result drives each line's offset amount and the head roll-up; when
        // false, the invoice cloud's canBeDeduction flag does.
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // Registered before the loop, so messages added for each invoice are visible in the
        // context under this class name.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());
        invoiceEntryBOs.forEach((InvoiceEntryBO invoiceEntryBO) -> {
            // The invoice cloud's flag is per invoice and is copied onto every line below.
            boolean canBeDeduction = invoiceEntryBO.isCanBeDeduction();

            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();

            //发票类型查询
            String type = StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceType(), "");
            // Falls back to the key_11 type when the code has no enabled match; an empty map means
            // neither was found.
            Map<Object, DynamicObject> loadFromCache = queryInvoiceType(type);
            //发票类型对应的可抵扣配置
            String js = "";
            //发票类生效标识，找不到发票类型时为否
            boolean isOffset;
            //发票类型配置信息
            DynamicObject offsetRuleDO = null;
            // With no type, a message is recorded and isOffset is false with an empty script, so
            // no line is offset by rule.
            if (CollectionUtils.isEmpty(loadFromCache)) {
                String typeNotFoundMsg =
                        String.format(ResManager.loadKDString("找不到合适的发票类型，type%s。",
                                "OffsetAmountInvoiceServiceImpl_0", "fi-er-business",
                                new Object[0]), type);
                logger.info(typeNotFoundMsg);
                ipr.getProcessResult().add(
                        new InvoiceProcessMessage(typeNotFoundMsg, "level"));
                isOffset = false;
            } else {
                // Only the first loaded type is used. Its script is read only when the type is
                // marked offset, so an unmarked type gives every line false.
                offsetRuleDO = loadFromCache.values().iterator().next();
                isOffset = offsetRuleDO.getBoolean("isoffset");
                if (isOffset) {
                    js = offsetRuleDO.getString("ljs_tag");
                }
            }

            //If并且有ic_字段过滤掉
            if (StringUtils.isNotBlank(js) && js.contains("ic_")) {
                // Reached only for a type marked offset. ic_ fields never enter the scope, so
                // their rows are dropped and the script is rebuilt; if nothing remains, lines fall
                // back to isOffset.
                String filterConJson = offsetRuleDO.getString("luserdefinerule_tag");
                FilterCondition filterCondition =
                        SerializationUtils.fromJsonString(filterConJson, FilterCondition.class);
                filterCondition.getFilterRow().removeIf(entry -> {
                    boolean toRemove = false;
                    String val = entry.getFieldName();
                    if (StringUtils.isNotBlank(val) && val.startsWith("ic_")) {
                        toRemove = true;
                    }
                    return toRemove;
                });
                //重新生产js
                js = translateFilterToJs(filterCondition);
            }

            // Copied into an effectively final variable for use inside the lambda.
            String finalJs = js;
            invoiceItemEntryBOs.forEach(invoiceItemEntryBO -> {
                //发票类型生效的情况下，发票明细按照配置执行js是否可以抵扣
                boolean result = isOffset;
                // Without a script every line takes the type's flag; for example, an offset type
                // whose conditions were all ic_ rows makes every line offset.
                if (StringUtils.isNotBlank(finalJs)) {
                    // A script or getter failure on any line aborts the whole run, not only that
                    // line.
                    try {
                        result = executeJs(finalJs, invoiceItemEntryBO, invoiceEntryBO, ipr);
                    } catch (Exception e) {
                        logger.error("【发票导入】发票抵扣自定义条件解析异常：", e);
                        throw new RuntimeException(ResManager.loadKDString("发票抵扣自定义条件解析异常。",
                                "OffsetAmountInvoiceServiceImpl_1",
                                "fi-er-business", new Object[0]), e);
                    }
                }

                //发票明细上的发票是否抵扣
                invoiceItemEntryBO.setIsOffset(result);
                // Both line flags hold the rule result; the cloud flag is kept apart for the
                // invoicesCredits false path.
                invoiceItemEntryBO.setInvoiceItemOffset(result);
                //发票云对于是否可抵扣的判断，是针对明细是否能抵扣
                invoiceItemEntryBO.setInvoiceCloudOffset(canBeDeduction);

                //可抵扣发票为抵扣发票—》 默认为结果值
                //计算发票明细上可抵扣金额
                BigDecimal itemOffsetAmount;
                // Example: a line with tax 13, rule result true and cloud flag false gets 13 when
                // invoicesCredits is true and 0 when it is false.
                if (invoicesCredits) {
                    itemOffsetAmount = result ? invoiceItemEntryBO.getInvoiceItemTaxAmout() : BigDecimal.ZERO;
                } else {
                    itemOffsetAmount = canBeDeduction ? invoiceItemEntryBO.getInvoiceItemTaxAmout() : BigDecimal.ZERO;
                }
                invoiceItemEntryBO.setOffsetAmount(itemOffsetAmount);
            });

            //当有一行可抵扣时，当前发票可抵扣
            Boolean isHeadOffset;
            // The head is offset when any line passes the same flag that set the amounts; an
            // invoice with no lines is never offset.
            if (invoicesCredits) {
                isHeadOffset =
                        invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceItemOffset());
            } else {
                isHeadOffset =
                        invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());
            }
            // The org-level switch overrides the roll-up, which also leaves the offset amount at
            // zero.
            if (!isOrgOffset) {
                isHeadOffset = false;
            }
            //发票明细上的信息聚合到发票主上
            invoiceEntryBO.setIsOffset(isHeadOffset);

            //发票明细上的可抵扣金额按照主表汇总
            BigDecimal offsetAmount = BigDecimal.ZERO;
            if (isHeadOffset) {
                Stream<InvoiceItemEntryBO> itemEntryBOStream;
                // Sums the amounts of the lines that pass the same flag; lines taxed 13 and 6 with
                // only the first passing give 13.
                if (invoicesCredits) {
                    itemEntryBOStream = invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceItemOffset());
                } else {
                    itemEntryBOStream = invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());

                }
                offsetAmount = itemEntryBOStream.map(invoiceItemEntryBO -> invoiceItemEntryBO.getOffsetAmount())
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            invoiceEntryBO.setOffsetAmount(offsetAmount);

            //发票计算真实可报销费用
            if (null != invoiceEntryBO.getTaxAmount()) {
                // Head tax minus the offset amount, so tax 19 with offset 13 gives 6; skipped when
                // the head has no tax amount.
                invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount()
                        .subtract(offsetAmount));
            }

            //打印可抵扣处理后的发票信息
            logger.info("【发票云】发票序列号:" + invoiceEntryBO.getSerialNo() + "," +
                    "发票号码:" + invoiceEntryBO.getInvoiceNo() + "  " + "可抵扣服务发票信息 " + invoiceEntryBO);
        });

        logger.info("【发票云】可抵扣服务处理结束");
    }

    /**
     * Builds one script fragment per containById row, wrapped in the row's brackets and followed
     * by its connector, then cuts off the last connector.
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();

        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();

        for (SimpleFilterRow filterRow : filterRows) {

            String compareType = filterRow.getCompareType();

            // One unsupported compare type discards everything built so far, so the result is
            // empty and process falls back to the type's flag.
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                // 不支持的比较类型
                logger.error(ResManager.loadKDString("开票日期设置不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请联系管理员重新设置发票抵扣条件。",
                        "InvoiceCustomRulePlugin_2", "fi-er-formplugin", new Object[0]));
                jsExpressSb.setLength(0);
                break;
            }

            // Rows whose compare type fails this check add nothing to the script.
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                List<FilterValue> values = filterRow.getValue();

                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                // For base data fields the .id suffix is dropped and the selected ids replace the
                // values, so the variable is compared with ids.
                if (varName.endsWith(".id") && kd.bos.util.CollectionUtils.isNotEmpty(baseDataIds)) {
                    varName = varName.replace(".id", "");
                    // 基础资料取 id
                    values = baseDataIds;
                }

                // Each value is single-quoted and the values are comma-joined; ids 10 and 20 give
                // '10','20'.
                if (values.size() == 1) {
                    value = "'" + values.get(0).getValue().toString() + "'";
                } else {
                    value =
                            values.stream().map(val -> "'" + val.getValue().toString() + "'").collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);

                String logic = filterRow.getLogic();
                // Logic 1 means or, anything else means and; rows A (logic 0) and B (logic 1)
                // build (A) && B || before trimming.
                String logicSymbol = logic.equals("1") ? "||" : "&& ";

                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }

        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // Both connectors fill the last three characters (' ||' or '&& '), so cutting three
            // drops the trailing one: (A) && B || becomes (A) && B.
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }

        return jsExpress;
    }

    /**
     * Evaluates one line's script in a fresh scope holding every rule field. Values come from
     * line, head or context getters, or else from the form model, and they are logged and recorded
     * in ipr with the result.
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item, InvoiceEntryBO headBO,
            InvoiceProcessResult ipr)
            throws InvocationTargetException, IllegalAccessException {
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {

        // Standard objects sit in a parentless prototype and the variables go into a new object
        // over it, so each call starts with its own variables.
        ScriptableObject prototype = context.initStandardObjects();
        prototype.setParentScope(null);
        Scriptable scope = context.newObject(prototype);
        scope.setPrototype(prototype);

        // The linked map fixes lookup order: line getters, then the line's own head, then the
        // context.
        Map<Map<String, Method>, Object> methodToObjectMap = new LinkedHashMap<>();
        methodToObjectMap.put(getItemMethods, item);
        methodToObjectMap.put(getHeadMethods, item.getInvoiceEntryBO());
        methodToObjectMap.put(getBillMethods, invoiceContext);

        IDataModel model = null;
        IFormView extView = invoiceContext.getExtView();
        if (null != extView) {
            model = extView.getModel();
        }
        StringBuilder fieldValues = new StringBuilder();

        for (String offsetField : offsetFields) {

            // Unmapped fields are read under their own name, lowercased to match the getter keys.
            String codeField = fieldMapping.get(offsetField);
            if (StringUtils.isEmpty(codeField)) {
                codeField = offsetField;
            }
            codeField = codeField.toLowerCase();
            Object codeFieldValue = null;
            boolean needGetValFromBill = true;
            for (Map.Entry<Map<String, Method>, Object> entry : methodToObjectMap.entrySet()) {
                Method method = entry.getKey()
                        .get("get" + codeField);
                // A getter found at any level, even one returning null, rules out the model
                // lookup; the loop goes on only to look for a non-null value.
                if (method == null) {
                    continue;
                }
                needGetValFromBill = false;
                codeFieldValue = method.invoke(entry.getValue());
                if (codeFieldValue != null) {
                    break;
                }
            }
            if (needGetValFromBill) {
                // Only fields with no getter at any level are read from the form model.
                codeFieldValue = getBillOffsetVal(model, codeFieldValue, codeField);
            }

            // Missing values and the text null become empty strings; dates become yyyy-MM-dd text.
            if (null == codeFieldValue || "null".equals(codeFieldValue)) {
                codeFieldValue = "";
            } else {
                if (codeFieldValue instanceof Date) {
                    synchronized (dateFormat) {
                        codeFieldValue = dateFormat.format(codeFieldValue);
                    }
                }
            }

            // The variable keeps the rule field's name, not the code field's, because the script
            // refers to rule fields.
            scope.put(offsetField, scope, codeFieldValue);

            fieldValues.append(offsetField).append("=").append(codeFieldValue).append(", ");
        }
        // The script must yield a boolean; otherwise the cast fails and process rethrows the
        // error.
        Boolean result = (Boolean) context.evaluateString(scope, js, null, -1, null);

        // Drops the trailing comma and space.
        String fieldValuesStr = fieldValues.length() > 2 ? fieldValues.substring(0, fieldValues.length() - 2) : "";
        logger.info(
                "可抵扣条件判断 invoice[{}] item[{}]: js=[{}], fieldValues={{}}, result={}, itemDetail={}",
                headBO.getSerialNo(), item.getEntryId(), js, fieldValuesStr, result, item);
        ipr.getProcessResult().add(new InvoiceProcessMessage(
                String.format("invoice[%s] item[%s] offset js: condition=[%s], fieldValues={%s}, result=%s",
                        headBO.getSerialNo(), item.getEntryId(), js, fieldValuesStr, result),
                "info"));
        return result;
        } finally {
            Context.exit();
        }
    }

    /**
     * Returns the value unchanged if it is set or there is no model. Otherwise it reads a model
     * field: an underscore addresses a child of a base data value, and a trailing id asks for a
     * primary key.
     */
    private Object getBillOffsetVal(IDataModel model, Object codeFieldValue, String codeField) {
        if (codeFieldValue != null || null == model) {
            return codeFieldValue;
        }
        if (codeField.contains("_")) {
            // Splits at the first underscore only, so company_currencyid gives parent company and
            // child currencyid.
            String[] parts = codeField.split("_", 2);
            if (parts.length != 2) {
                return codeFieldValue;
            }
            String parentKey = parts[0];
            String childKey = parts[1];
            // Each missing piece returns the incoming value, which is null at this point.
            if (model.getProperty(parentKey) == null) {
                return codeFieldValue;
            }
            Object parentValue = model.getValue(parentKey);
            if (!(parentValue instanceof DynamicObject)) {
                return codeFieldValue;
            }
            DynamicObject parentDO = (DynamicObject) parentValue;
            DynamicObjectType type = parentDO.getDynamicObjectType();
            // 字段名以id结尾，表示业务单据的parentKey对应的字段是基础资料，需要根据childKey获取基础资料id
            if (childKey.endsWith("id")) {
                // For child currencyid, a property named currencyid is read directly, else the
                // primary key of the currency property; if neither exists the value stays null.
                String actualKey = childKey.substring(0, childKey.length() - 2);
                if (type.getProperty(childKey) != null) {
                    codeFieldValue = parentDO.get(childKey);
                } else if (type.getProperty(actualKey) != null) {
                    codeFieldValue = ErCommonUtils.getPk(parentDO.get(actualKey));
                }
            } else if (type.getProperty(childKey) != null) {
                // 处理数值、文本、日期等字段
                codeFieldValue = parentDO.get(childKey);
            }
        } else {
            // 对可抵扣条件中的费用项目、币别等基础资料单独处理
            if (codeField.endsWith("id")) {
                // For expenseitemid, the field is read directly if the model has it, else the
                // primary key of expenseitem is used; if neither exists the value stays null.
                String actualKey = codeField.substring(0, codeField.length() - 2);
                if (model.getProperty(codeField) != null) {
                    codeFieldValue = model.getValue(codeField.toLowerCase());
                } else if (model.getProperty(actualKey) != null) {
                    Object fieldValue = model.getValue(actualKey);
                    // 根据前端基础资料对象获取pk
                    codeFieldValue = ErCommonUtils.getPk(fieldValue);
                }
            } else {
                // 处理数值、文本、日期等普通字段
                if (model.getProperty(codeField) != null) {
                    codeFieldValue = model.getValue(codeField.toLowerCase());
                }
            }
        }
        return codeFieldValue;
    }

    /**
     * 按编码查询已启用的发票类型，查询不到时改查 InvoiceTypeEnum.key_11 对应的发票类型
     */
    private Map<Object, DynamicObject> queryInvoiceType(String type) {
        QFilter filter = QFilter.of("enable=? and number=?", new Object[] {"1", type});
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                "er_invoicetype", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(loadFromCache)) {
            filter = QFilter.of("enable=? and number=?",
                    new Object[] {"1", InvoiceTypeEnum.key_11.getValue()});
            loadFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicetype",
                    new QFilter[] {filter});
        }
        // Keyed by primary key; process uses only the first value.
        return loadFromCache;
    }
}
