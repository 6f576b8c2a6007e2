/*
 * The form setting rule of one bill type for one value of its control field (er_bill_setting):
 * the form title, field captions, and which fields are hidden, required or locked (always, or
 * while a condition holds).
 *
 * A setting belongs to a group (er_setting_group, "number" = bill type), holds the control field
 * value under the control field's own key (e.g. "bizitem"), and lists its fields in
 * "entryentity" rows: "entitykey" ("head", an entry key, or the bill type for entries that must
 * have rows), "fieldkey", "fieldcaption", "ishidden", "ismustinput", "islock", and for a
 * conditional lock "conditionjs_tag" (a script expression) with "condition_tag" (the fields it
 * reads: a JSON list of names, or objects with "fieldName"). Of several matching enabled
 * settings that the company may use, the company's own wins, else the latest.
 */
package kd.fi.er.business.servicehelper.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class BillSettingRuleInfo {

    private static final String ENTITY = "er_bill_setting";
    private static final String HEAD = "head";

    private ILocaleString formTitle;
    private final Map<String, ILocaleString> fieldCaption = new LinkedHashMap<>();
    private final ArrayListMultimap<String, String> hiddenMultiMap = ArrayListMultimap.create();
    private final ArrayListMultimap<String, MustInputField> mustInputMultiMap = ArrayListMultimap.create();
    private final Set<String> lockSets = new LinkedHashSet<>();
    private final Map<String, LockConditionInfo> lockMap = new LinkedHashMap<>();
    /** Field read by a lock condition -> the fields that condition locks. */
    private final Map<String, Set<String>> effictiveFieldMap = new HashMap<>();

    /**
     * The rule of the bill type for the control field's value (a record or a plain value) that
     * the company may use; null when there is none.
     */
    public static BillSettingRuleInfo getInstance(String controlField, Object controlValue, Long companyId, String billType) {
        if (StringUtils.isBlank(controlField) || controlValue == null) {
            return null;
        }
        Object value = controlValue instanceof DynamicObject ? ((DynamicObject) controlValue).getPkValue() : controlValue;
        List<DynamicObject> settings = loadSettings(companyId, billType, new QFilter(controlField, "=", value));
        DynamicObject setting = pick(settings, companyId);
        return setting == null ? null : new BillSettingRuleInfo(setting);
    }

    /** Every field that any enabled rule of the bill type hides for the company, by entity key. */
    public static ArrayListMultimap<String, String> getAllHiddenMultiMap(Long companyId, String billType) {
        ArrayListMultimap<String, String> all = ArrayListMultimap.create();
        for (DynamicObject setting : loadSettings(companyId, billType, null)) {
            for (DynamicObject row : rows(setting)) {
                String entity = entityKey(row);
                String field = row.getString("fieldkey");
                if (row.getBoolean("ishidden") && StringUtils.isNotBlank(field) && !all.containsEntry(entity, field)) {
                    all.put(entity, field);
                }
            }
        }
        return all;
    }

    private BillSettingRuleInfo(DynamicObject setting) {
        formTitle = localeOf(setting.get("formtitle"));
        for (DynamicObject row : rows(setting)) {
            String entity = entityKey(row);
            String field = row.getString("fieldkey");
            if (StringUtils.isBlank(field)) {
                continue;
            }
            ILocaleString caption = localeOf(row.get("fieldcaption"));
            if (caption != null && StringUtils.isNotBlank(caption.getLocaleValue())) {
                fieldCaption.put(HEAD.equals(entity) ? field : entity + "." + field, caption);
            }
            if (row.getBoolean("ishidden")) {
                hiddenMultiMap.put(entity, field);
            }
            if (row.getBoolean("ismustinput")) {
                mustInputMultiMap.put(entity, new MustInputField(field, caption == null ? null : caption.getLocaleValue()));
            }
            if (row.getBoolean("islock")) {
                String expr = row.getString("conditionjs_tag");
                if (StringUtils.isBlank(expr)) {
                    lockSets.add(field);
                } else {
                    lockMap.put(field, new LockConditionInfo(field, expr, row.getString("condition_tag"), effictiveFieldMap));
                }
            }
        }
    }

    public ILocaleString getFormTitle() {
        return formTitle;
    }

    /** Caption by field key ("field" for head fields, "entry.field" for entry fields). */
    public Map<String, ILocaleString> getFieldCaption() {
        return fieldCaption;
    }

    public ArrayListMultimap<String, String> getHiddenMultiMap() {
        return hiddenMultiMap;
    }

    public ArrayListMultimap<String, MustInputField> getMustInputMultiMap() {
        return mustInputMultiMap;
    }

    /** Fields locked whatever the data. */
    public Set<String> getLockSets() {
        return lockSets;
    }

    /** Fields locked while their condition holds. */
    public Map<String, LockConditionInfo> getLockMap() {
        return lockMap;
    }

    /** Fields whose change may lock or unlock another field. */
    public Set<String> getEffictiveFields() {
        return effictiveFieldMap.keySet();
    }

    public List<LockConditionInfo> getLockConditionInfosByEffictiveField(String field) {
        List<LockConditionInfo> result = new ArrayList<>();
        for (String fieldKey : effictiveFieldMap.getOrDefault(field, new LinkedHashSet<>())) {
            LockConditionInfo info = lockMap.get(fieldKey);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    private static List<DynamicObject> loadSettings(Long companyId, String billType, QFilter valueFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("group.number", "=", billType));
        filters.add(new QFilter("enable", "=", "1"));
        if (companyId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY, companyId));
        }
        if (valueFilter != null) {
            filters.add(valueFilter);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY, "id,formtitle,createorg,createtime,entryentity",
                filters.toArray(new QFilter[0]))) {
            result.add(setting);
        }
        return result;
    }

    private static DynamicObject pick(List<DynamicObject> settings, Long companyId) {
        DynamicObject latest = null;
        for (DynamicObject setting : settings) {
            if (companyId != null && companyId.equals(ErCommonUtils.getPk(setting.get("createorg")))) {
                return setting;
            }
            Date time = setting.getDate("createtime");
            if (latest == null || (time != null && (latest.getDate("createtime") == null || time.after(latest.getDate("createtime"))))) {
                latest = setting;
            }
        }
        return latest;
    }

    private static List<DynamicObject> rows(DynamicObject setting) {
        return setting.containsProperty("entryentity") && setting.get("entryentity") != null
                ? setting.getDynamicObjectCollection("entryentity") : new ArrayList<>(0);
    }

    private static String entityKey(DynamicObject row) {
        String entity = row.getString("entitykey");
        return StringUtils.isBlank(entity) ? HEAD : entity;
    }

    private static ILocaleString localeOf(Object value) {
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null || StringUtils.isBlank(value.toString()) ? null : new LocaleString(value.toString());
    }

    /** A required field and the name to report it by (null: the field's own name). */
    public static class MustInputField {
        private final String field;
        private final String diyname;

        public MustInputField(String field, String diyname) {
            this.field = field;
            this.diyname = diyname;
        }

        public String getField() {
            return field;
        }

        public String getDiyname() {
            return diyname;
        }
    }

    /** A conditional lock: the locked field, the condition expression and the fields it reads. */
    public static class LockConditionInfo {
        private final String fieldKey;
        private final String lockconditionexpr;
        private final List<String> effictiveFields;

        /**
         * Reads the condition's fields from conditionTag and records, in effictiveFieldMap, that
         * each of them affects fieldKey.
         */
        public LockConditionInfo(String fieldKey, String lockconditionexpr, String conditionTag,
                Map<String, Set<String>> effictiveFieldMap) {
            this.fieldKey = fieldKey;
            this.lockconditionexpr = lockconditionexpr;
            Set<String> fields = new LinkedHashSet<>();
            if (StringUtils.isNotBlank(conditionTag)) {
                try {
                    collectFields(JSON.parse(conditionTag), fields);
                } catch (RuntimeException e) {
                    for (String name : conditionTag.split(",")) {
                        if (StringUtils.isNotBlank(name)) {
                            fields.add(name.trim());
                        }
                    }
                }
            }
            this.effictiveFields = new ArrayList<>(fields);
            for (String field : fields) {
                effictiveFieldMap.computeIfAbsent(field, k -> new LinkedHashSet<>()).add(fieldKey);
            }
        }

        private static void collectFields(Object node, Set<String> fields) {
            if (node instanceof JSONArray) {
                for (Object item : (JSONArray) node) {
                    if (item instanceof String && StringUtils.isNotBlank((String) item)) {
                        fields.add(((String) item).trim());
                    } else {
                        collectFields(item, fields);
                    }
                }
            } else if (node instanceof JSONObject) {
                for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                    if ("fieldName".equals(e.getKey()) && e.getValue() instanceof String && StringUtils.isNotBlank((String) e.getValue())) {
                        fields.add(((String) e.getValue()).trim());
                    } else {
                        collectFields(e.getValue(), fields);
                    }
                }
            }
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getLockconditionexpr() {
            return lockconditionexpr;
        }

        public List<String> getEffictiveFields() {
            return effictiveFields;
        }
    }
}
