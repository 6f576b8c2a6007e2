/*
 * Shared helpers of the expense app: primary keys of references, property checks, date and text
 * conversions, the app cache, and the app's system parameters per org.
 *
 * System parameters are records of er_sysparam: each holds an "org" reference and parameter
 * values under their keys (for example "costorgusemode": "1"). The record of the org itself wins;
 * a record without org holds the values for every org.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyModel;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErCommonUtils {

    private static final String SYS_PARAM_ENTITY = "er_sysparam";
    private static final String APP_ID = "er";

    private ErCommonUtils() {
    }

    /**
     * The primary key as a Long: a reference gives its id, a map its "id", a number or numeric
     * text itself; null (and text that is no number) gives null.
     */
    public static Long getPk(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        } else if (obj instanceof Map) {
            obj = ((Map<?, ?>) obj).get("id");
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof String && StringUtils.isNumeric(((String) obj).trim())) {
            return Long.valueOf(((String) obj).trim());
        }
        return null;
    }

    public static boolean hasProperties(DynamicObject obj, String key) {
        return obj != null && key != null && obj.containsProperty(key);
    }

    /** True when the model's bill has every one of the fields (head or entry fields). */
    public static boolean hasProperties(IDataModel model, String... keys) {
        if (model == null) {
            return false;
        }
        for (String key : keys) {
            if (key == null || model.getProperty(key) == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasProperties(InvoiceServiceProxyModel model, String key) {
        return model != null && model.getDataEntity(true).containsProperty(key);
    }

    /** The field's value converted to the class, or the default when the field is missing or empty. */
    public static <T> T getFieldValue(DynamicObject obj, String key, Class<T> cls, T defaultValue) {
        if (!hasProperties(obj, key)) {
            return defaultValue;
        }
        return convert(obj.get(key), cls, defaultValue);
    }

    public static <T> T getFieldValue(IDataModel model, String key, int index, int parentIndex, Class<T> cls,
            T defaultValue) {
        if (!hasProperties(model, key)) {
            return defaultValue;
        }
        return convert(model.getValue(key, index, parentIndex), cls, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> cls, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (cls.isInstance(value)) {
            return (T) value;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value.toString().trim();
        if (cls == String.class) {
            return (T) text;
        }
        if (text.isEmpty()) {
            return defaultValue;
        }
        if (cls == BigDecimal.class) {
            return (T) new BigDecimal(text);
        }
        if (cls == Long.class) {
            return (T) Long.valueOf(new BigDecimal(text).longValue());
        }
        if (cls == Integer.class) {
            return (T) Integer.valueOf(new BigDecimal(text).intValue());
        }
        if (cls == Boolean.class) {
            return (T) Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
        }
        return defaultValue;
    }

    /** The name of a base data record in the current language; "" for no record. */
    public static String getDynObjLocalName(DynamicObject obj) {
        if (obj == null) {
            return "";
        }
        Object name = obj.get("name");
        if (name instanceof ILocaleString) {
            Object value = ((ILocaleString) name).getLocaleValue();
            return value == null ? "" : value.toString();
        }
        return name == null ? "" : name.toString();
    }

    public static Date getDateFromLocalDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getDateFromLocalDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** yyyy-MM-dd; "" for no date. */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The values joined with the separator, nulls left out. */
    public static String join(Collection<?> values, String separator) {
        if (values == null) {
            return "";
        }
        return values.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static <T> T getKeyValueFromAppCache(String key, Class<T> cls) {
        return AppCache.get(APP_ID).get(key, cls);
    }

    public static void putKeyValueToAppCache(String key, String value) {
        AppCache.get(APP_ID).put(key, value);
    }

    public static void putKeyValueToAppCache(String key, String value, int timeoutSeconds) {
        AppCache.get(APP_ID).put(key, value, timeoutSeconds);
    }

    public static void removeKeyFromAppCache(String key) {
        AppCache.get(APP_ID).remove(key);
    }

    /** Shows or hides the fields on every row of their entries. */
    public static void setAllRowFieldVisible(IFormView view, Boolean visible, String... fields) {
        view.setVisible(Boolean.TRUE.equals(visible), fields);
    }

    /** The value of the org's system parameter, or null when it is not set. */
    public static Object getEMParameter(Long orgId, String key) {
        DynamicObject[] params = BusinessDataServiceHelper.load(SYS_PARAM_ENTITY, "org," + key, new QFilter[0]);
        Object common = null;
        for (DynamicObject param : params) {
            if (param.get(key) == null) {
                continue;
            }
            DynamicObject org = param.getDynamicObject("org");
            if (org == null) {
                common = param.get(key);
            } else if (orgId != null && orgId.equals(getPk(org))) {
                return param.get(key);
            }
        }
        return common;
    }

    static String getEMParameterString(Long orgId, String key) {
        Object value = getEMParameter(orgId, key);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString().trim();
    }

    static int getEMParameterInt(Long orgId, String key, int defaultValue) {
        Object value = getEMParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value == null ? null : value.toString().trim();
        if (StringUtils.isBlank(text)) {
            return defaultValue;
        }
        try {
            return new BigDecimal(text).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static boolean getEMParameterBoolean(Long orgId, String key) {
        Object value = getEMParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** "0": the cost company is entered; "1" and "2": it follows from the cost center. */
    public static String getCostOrgUseMode(Long companyId) {
        return StringUtils.defaultIfBlank(getEMParameterString(companyId, "costorgusemode"), "0");
    }

    /** 1: cost bearers on the head, 2: on the entries, 3: the company follows the cost department. */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        return getEMParameterInt(companyId, "expensesassumeshowtypes", 1);
    }

    public static Object getLoanCheckType(Long companyId) {
        return getEMParameter(companyId, "loanchecktype");
    }

    /** "1" keeps trip dates from lying in the past. */
    public static String getTripDateSelectRange(Long companyId) {
        return getEMParameterString(companyId, "tripdateselectrange");
    }

    /** Days added to a trip's subsidy days (see SubsidiesDayParamEnum); 0 adds none. */
    public static int getSubsidiesDays(Long companyId) {
        return getEMParameterInt(companyId, "subsidiesdays", 0);
    }

    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        return getEMParameterBoolean(companyId, "allowedittaxandtaxrate");
    }

    /** The company of the user's main department (the first job that is not a part-time one). */
    public static Long getCompany(long userId) {
        return CommonServiceHelper.getCompanyIdByUserId(userId);
    }

    /** The bill field whose org decides which trip areas apply. */
    public static String getTripAreaOrgType() {
        return StringUtils.defaultIfBlank(ErStdConfig.get("triparea.orgtype"), "company");
    }

    public static boolean isXkModeType() {
        return ErStdConfig.getBoolean("xkmode");
    }

    /** Whether only leaf companies may bear costs. */
    public static boolean costcompanyonlyleaf() {
        return ErStdConfig.getBoolean("costcompany.onlyleaf");
    }
}
