/*
 * Builds, for a user's company, the list of expense-application types an AI client can offer, with
 * the fields each type must fill in. queryExpenseApplyConfig resolves the company and splits the
 * scope parameter into item numbers. It reads the head and entry property collections of the
 * application bill once and passes them to buildApplyType for each scope. buildApplyType loads the
 * item, gathers its dimension keys and the rule-driven hidden keys, mandatory keys and captions,
 * then fills one field list through three collectors in fixed order: common, dimension, then
 * mandatory-from-settings. A shared addedFields set spans all three, so a key appears at most once
 * and the first collector to add it decides its location and entry shape.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.ArrayListMultimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * AI费用申请配置查询服务
 *
 * 返回用户可用的费用申请类型选项列表（applyTypes 数组），
 * 每个选项包含业务事项名称、必填字段列表及字段类型。
 *
 * 流程：
 * 1. userId → companyId → expenseapplyscope 多选参数（空则默认仅"expense"）
 * 2. 逐个 scope → 从 er_standard_type 按 number 查询业务事项
 * 3. bizitem → dimension 取维度 fieldKey 集合
 * 4. 单据 er_dailyapplybill 元数据 → 分别取 head / entry 属性
 * 5. 加入固定公共字段（description / expenseitem / expenseamount / happendate）
 * 6. 追加维度字段
 * 7. bizitem → BillSettingRuleInfo 追加配置要求必填字段
 * 8. 每个 scope 的输出封装为 applyType 项挂到 applyTypes[] 数组
 */
public class ExpenseApplyConfigOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(ExpenseApplyConfigOpenApiService.class);

    private static final String PARAM_EXPENSE_APPLY_SCOPE = "expenseapplyscope";
    /**
     * Also passed to BillSettingRuleInfo as the bill type, so the field metadata and the setting
     * rules describe the same bill.
     */
    private static final String BILL_TYPE = "er_dailyapplybill";
    /**
     * Used when the scope parameter is missing or blank, or has only separators, so at least one
     * item number is always looked up.
     */
    private static final String DEFAULT_SCOPE = "expense";

    /** 固定公共字段：[fieldKey, location] */
    private static final String[][] COMMON_FIELDS = {
        {"description", "head"},
        {"expenseitem", "entry"},
        {"expenseamount", "entry"},
        {"happendate", "entry"}
    };

    /**
     * 查询指定用户可用的费用申请类型选项
     *
     * @param userId 用户 ID
     * @return 标准结构：{"success":bool, "applyTypes":[...]} 或 {"success":false,"message":"..."}
     */
    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        // LinkedHashMap keeps insertion order: a failure response lists success before message,
        // while a success response lists applyTypes before success.
        Map<String, Object> result = new LinkedHashMap<>();

        Long companyId = resolveCompanyId(userId);
        // A null company ends the call before any scope or metadata lookup; the message is a fixed
        // literal, not a localized string.
        if (companyId == null) {
            logger.warn("queryExpenseApplyConfig: 无法获取用户公司, userId={}", userId);
            result.put("success", false);
            result.put("message", "companyid is null");
            return result;
        }

        // 1. 解析 expenseapplyscope 多选参数
        List<String> scopes = resolveExpenseApplyScopes(companyId);

        // 预取单据元数据（复用，循环内只取一次 entry）
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(BILL_TYPE);
        // These collections are read once here and shared by every buildApplyType call instead of
        // being re-read per scope.
        DataEntityPropertyCollection headProps = entityType.getProperties();
        // Stays null when expenseentryentity is absent or not an entry property; the collectors
        // then skip entry-located common fields and look other keys up in the head only.
        DataEntityPropertyCollection entryProps = null;
        IDataEntityProperty entryPropDef = entityType.getProperty("expenseentryentity");
        if (entryPropDef instanceof EntryProp) {
            entryProps = ((EntryProp) entryPropDef).getDynamicCollectionItemPropertyType().getProperties();
        }

        // 2. 遍历每个 scope，组装 applyTypes[] 项
        List<Map<String, Object>> applyTypes = new ArrayList<>(scopes.size());
        // A scope whose item number is not found yields null and is dropped, so applyTypes can be
        // shorter than scopes; e.g. "expense,travel" with only "expense" defined gives one
        // element.
        for (String scope : scopes) {
            Map<String, Object> applyType = buildApplyType(scope, companyId, headProps, entryProps);
            if (applyType != null) {
                applyTypes.add(applyType);
            }
        }

        // Reached when every scope was dropped, which is reported as failure even though the
        // company resolved.
        if (applyTypes.isEmpty()) {
            result.put("success", false);
            result.put("message", "config is null");
            return result;
        }

        result.put("applyTypes", applyTypes);
        result.put("success", true);
        return result;
    }

    // ==================== 内部方法 ====================

    /**
     * 为单个 scope 构建 applyType 输出项
     */
    private Map<String, Object> buildApplyType(String scope, Long companyId,
                                               DataEntityPropertyCollection headProps,
                                               DataEntityPropertyCollection entryProps) {
        // 1. 从 er_standard_type 按 number 直接查询业务事项
        DynamicObject bizitemObj = queryBizitem(scope);
        if (bizitemObj == null) {
            logger.warn("buildApplyType: 未找到业务事项, scope={}", scope);
            return null;
        }

        Map<String, Object> applyType = new LinkedHashMap<>();
        // name is the item's display name; bizitem echoes the scope string exactly as it was used
        // for the lookup.
        applyType.put("name", bizitemObj.getString("name"));
        applyType.put("bizitem", scope);

        // 2. dimension 中的维度 fieldKey → 基础资料的 number
        Set<String> dimensionFieldKeys = new HashSet<>();
        // Only dimension rows that reference a basedata object contribute, and that object's
        // number is treated as a bill field key. The set serves solely to exempt dimension keys
        // from the hidden-field filter in collectSettingMustInputFields.
        DynamicObjectCollection dimCollection = bizitemObj.getDynamicObjectCollection("dimension");
        if (dimCollection != null) {
            for (DynamicObject dim : dimCollection) {
                DynamicObject basedataObj = dim.getDynamicObject("fbasedataid");
                if (basedataObj != null) {
                    dimensionFieldKeys.add(basedataObj.getString("number"));
                }
            }
        }

        // 3. BillSettingRuleInfo → 获取隐藏字段(单据配置中隐藏)、配置要求必填字段及其字段说明
        Set<String> hiddenFieldKeys = new HashSet<>();
        Set<String> settingMustInputKeys = new HashSet<>();
        Map<String, String> fieldCaptions = new HashMap<>(8);
        // Must run before the collectors, because buildFieldInfo reads fieldCaptions and the third
        // collector reads both key sets. If rule loading fails part way, the sets stay partly
        // filled or empty and the field list is still built.
        loadFieldRules(companyId, bizitemObj, hiddenFieldKeys, settingMustInputKeys, fieldCaptions);

        // 4. 构建必填字段列表
        List<Map<String, Object>> fields = new ArrayList<>();
        // Shared by all three collectors, so a setting-mandatory key that is also a common field
        // keeps the common field's fixed location and caption-based name.
        Set<String> addedFields = new HashSet<>();

        // 4a. 公共字段
        collectCommonFields(headProps, entryProps, fieldCaptions, fields, addedFields);
        // 4b. 配置要求的自定义维度字段（从元数据获取真实类型）
        collectDimensionFields(dimCollection, headProps, entryProps, fieldCaptions, fields, addedFields);
        // 4c. 配置要求必填字段
        collectSettingMustInputFields(settingMustInputKeys, headProps, entryProps,
                hiddenFieldKeys, dimensionFieldKeys, fieldCaptions, fields, addedFields);

        // fields may be empty when no key resolves to a bill property; the applyType is still
        // returned.
        applyType.put("fields", fields);
        return applyType;
    }

    /**
     * 采集固定公共字段
     */
    private void collectCommonFields(DataEntityPropertyCollection headProps,
                                     DataEntityPropertyCollection entryProps,
                                     Map<String, String> fieldCaptions,
                                     List<Map<String, Object>> fields,
                                     Set<String> addedFields) {
        // Each pair names a key and whether it lives in the head or the expense entry. A pair is
        // skipped silently when its collection is null or the key is not a property there, so the
        // bill metadata decides which common fields appear.
        for (String[] fieldDef : COMMON_FIELDS) {
            String fieldKey = fieldDef[0];
            String location = fieldDef[1];
            // addedFields is empty when this runs from buildApplyType, so this only skips a key
            // repeated within COMMON_FIELDS itself.
            if (addedFields.contains(fieldKey)) {
                continue;
            }
            DataEntityPropertyCollection props = "head".equals(location) ? headProps : entryProps;
            if (props == null) {
                continue;
            }
            IDataEntityProperty prop = props.get(fieldKey);
            if (prop == null) {
                continue;
            }
            fields.add(buildFieldInfo(fieldKey, prop, location, fieldCaptions));
            addedFields.add(fieldKey);
        }
    }

    /**
     * 采集维度字段（从元数据获取真实类型）
     */
    private void collectDimensionFields(DynamicObjectCollection dimCollection,
                                        DataEntityPropertyCollection headProps,
                                        DataEntityPropertyCollection entryProps,
                                        Map<String, String> fieldCaptions,
                                        List<Map<String, Object>> fields,
                                        Set<String> addedFields) {
        if (dimCollection == null || dimCollection.isEmpty()) {
            return;
        }
        for (DynamicObject dim : dimCollection) {
            DynamicObject basedataObj = dim.getDynamicObject("fbasedataid");
            if (basedataObj == null) {
                continue;
            }
            String fieldKey = basedataObj.getString("number");
            if (addedFields.contains(fieldKey)) {
                continue;
            }
            // 从元数据查找属性确定单据头/行及真实类型
            IDataEntityProperty prop = headProps.get(fieldKey);
            // Head takes precedence: a key present in both head and entry collections is reported
            // as head.
            String location = "head";
            if (prop == null && entryProps != null) {
                prop = entryProps.get(fieldKey);
                location = "entry";
            }
            // Dimensions with no matching bill property are dropped, so dimensionFieldKeys can
            // hold keys that never appear in fields.
            if (prop == null) {
                continue;
            }
            // 优先使用维度的 name，否则沿用字段说明或属性显示名
            Map<String, Object> fieldInfo = buildFieldInfo(fieldKey, prop, location, fieldCaptions);
            // A non-empty dimension name overrides both the rule caption and the metadata display
            // name that buildFieldInfo chose; a null or empty name leaves that choice intact.
            String dimName = basedataObj.getString("name");
            if (dimName != null && !dimName.isEmpty()) {
                fieldInfo.put("name", dimName);
            }
            fields.add(fieldInfo);
            addedFields.add(fieldKey);
        }
    }

    /**
     * 采集配置要求必填字段
     */
    private void collectSettingMustInputFields(Set<String> settingMustInputKeys,
                                               DataEntityPropertyCollection headProps,
                                               DataEntityPropertyCollection entryProps,
                                               Set<String> hiddenFieldKeys,
                                               Set<String> dimensionFieldKeys,
                                               Map<String, String> fieldCaptions,
                                               List<Map<String, Object>> fields,
                                               Set<String> addedFields) {
        // The key set is a HashSet, so the order of these trailing fields is not fixed between
        // runs.
        for (String fieldKey : settingMustInputKeys) {
            // Common and dimension fields are never checked against hiddenFieldKeys; only keys
            // first reached here are filtered as hidden.
            if (addedFields.contains(fieldKey)) {
                continue;
            }
            // 单据配置中隐藏的字段 → 跳过，但维度字段仍应包含
            if (hiddenFieldKeys.contains(fieldKey) && !dimensionFieldKeys.contains(fieldKey)) {
                continue;
            }
            // Same head-then-entry lookup as for dimension fields; keys unknown to the bill
            // metadata are dropped.
            IDataEntityProperty prop = headProps.get(fieldKey);
            String location = "head";
            if (prop == null && entryProps != null) {
                prop = entryProps.get(fieldKey);
                location = "entry";
            }
            if (prop == null) {
                continue;
            }
            fields.add(buildFieldInfo(fieldKey, prop, location, fieldCaptions));
            addedFields.add(fieldKey);
        }
    }

    /**
     * Describes one field as an ordered map of fieldKey, name, inputType, location and required.
     * The name is a non-empty rule caption, else the property's localized display name, else the
     * key itself; required is set to true for every field.
     */
    private Map<String, Object> buildFieldInfo(String fieldKey, IDataEntityProperty prop,
                                               String location, Map<String, String> fieldCaptions) {
        Map<String, Object> info = new LinkedHashMap<>(5);
        info.put("fieldKey", fieldKey);
        // fieldCaptions 为通过 BillSettingRuleInfo 获取到的字段说明，优先于元数据的字段名
        String caption = fieldCaptions.get(fieldKey);
        if (caption != null && !caption.isEmpty()) {
            info.put("name", caption);
        } else {
            ILocaleString displayName = prop.getDisplayName();
            info.put("name", displayName != null ? displayName.getLocaleValue() : fieldKey);
        }
        info.put("inputType", resolveFieldType(prop));
        info.put("location", location);
        info.put("required", true);
        return info;
    }

    /**
     * 使用 BillSettingRuleInfo 加载单据规则信息
     *
     * @param hiddenFieldKeys     单据配置中隐藏的字段 key 集合
     * @param mustInputKeys       配置要求必填字段 key 集合
     * @param fieldCaptions       字段说明映射 map
     */
    private void loadFieldRules(Long companyId, DynamicObject bizitemObj,
                                Set<String> hiddenFieldKeys, Set<String> mustInputKeys,
                                Map<String, String> fieldCaptions) {
        // Any exception is logged and swallowed, and the caller goes on with whatever was already
        // added; e.g. a failure while reading captions leaves hidden and mandatory keys filled but
        // no captions.
        try {
            BillSettingRuleInfo ruleInfo = BillSettingRuleInfo.getInstance(
                    "bizitem", bizitemObj, companyId, BILL_TYPE);
            // No rules means no hidden keys, no extra mandatory fields and no captions, so the
            // output has only common and dimension fields.
            if (ruleInfo == null) {
                return;
            }
            // 单据配置中隐藏的字段
            ArrayListMultimap<String, String> hiddenMap = ruleInfo.getHiddenMultiMap();
            if (hiddenMap != null) {
                // Only the multimap's values are kept; its keys are discarded, so a field hidden
                // under any key counts as hidden.
                hiddenFieldKeys.addAll(hiddenMap.values());
            }

            // 配置要求必填字段
            Map<String, List<Map<String, String>>> mustInputMap =
                    BillSettingRuleUtil.getMustInputFieldsAsMap(ruleInfo);
            // The grouping keys of the returned map are ignored and every entry's fieldKey is
            // merged into one set, so duplicates across groups collapse.
            for (List<Map<String, String>> fieldList : mustInputMap.values()) {
                for (Map<String, String> field : fieldList) {
                    mustInputKeys.add(field.get("fieldKey"));
                }
            }

            // 字段说明映射（用于 buildFieldInfo 中优先展示用户配置的字段名）
            Map<String, ILocaleString> captionMap = ruleInfo.getFieldCaption();
            if (captionMap != null) {
                for (Map.Entry<String, ILocaleString> entry : captionMap.entrySet()) {
                    // Captions are stored as plain strings in one language; buildFieldInfo ignores
                    // empty ones and falls back to metadata.
                    fieldCaptions.put(entry.getKey(), entry.getValue().getLocaleValue());
                }
            }
        } catch (Exception e) {
            logger.error("加载字段规则异常, companyId={}, bizitem={}",
                    companyId, bizitemObj.getString("number"), e);
        }
    }

    /**
     * 根据元数据属性判断字段类型
     */
    private String resolveFieldType(IDataEntityProperty prop) {
        // Checks run in this order and the first match wins; a property matching none of these
        // classes maps to "other".
        if (prop instanceof BasedataProp) {
            return "basedata";
        }
        if (prop instanceof ComboProp) {
            return "combo";
        }
        if (prop instanceof TextProp) {
            return "text";
        }
        if (prop instanceof DateTimeProp) {
            return "date";
        }
        if (prop instanceof DecimalProp) {
            return "decimal";
        }
        if (prop instanceof IntegerProp) {
            return "integer";
        }
        return "other";
    }

    /**
     * 解析用户所属公司 ID
     *
     * @see kd.fi.er.business.servicehelper.CommonServiceHelper
     */
    private Long resolveCompanyId(Long userId) {
        return CommonServiceHelper.getCompanyIdByUserId(userId);
    }

    /**
     * 解析 expenseapplyscope 多选参数 → scope 列表
     */
    private List<String> resolveExpenseApplyScopes(Long companyId) {
        // The parameter comes back as a plain object and is split on its string form.
        Object value = ErCommonUtils.getEMParameter(companyId, PARAM_EXPENSE_APPLY_SCOPE);
        if (value == null || value.toString().trim().isEmpty()) {
            return Collections.singletonList(DEFAULT_SCOPE);
        }
        // Splits on both the ASCII comma and the full-width comma; e.g. " expense，travel, ,"
        // yields [expense, travel] after trimming and dropping empty parts.
        String[] parts = value.toString().split("[,，]");
        List<String> scopes = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                scopes.add(trimmed);
            }
        }
        // An input such as ", ," passes the blank check above but leaves no parts, so the default
        // is returned here as well.
        return scopes.isEmpty() ? Collections.singletonList(DEFAULT_SCOPE) : scopes;
    }

    /**
     * 从 er_standard_type 按 number 查询业务事项 DynamicObject
     */
    private DynamicObject queryBizitem(String bizitemNumber) {
        QFilter filter = new QFilter("number", "=", bizitemNumber);
        // An id-only query first tests whether the number exists; only then is the full object
        // loaded, so the dimension collection read by buildApplyType is available.
        DynamicObject simple = QueryServiceHelper.queryOne("er_standard_type", "id",
                new QFilter[]{filter});
        if (simple == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(simple.getLong("id"), "er_standard_type");
    }
}
