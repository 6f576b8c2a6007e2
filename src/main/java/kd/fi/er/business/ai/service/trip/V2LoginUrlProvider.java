/*
 * Produces a supplier's login URL from its enabled er_trip_fieldmapping record. The method loads
 * the record, builds a parameter map and instantiates the handler class named in its classforname
 * field. It then hands the map to that handler's LoginInvoke.getLoginUrl. The common parameters go
 * in first, and the optional ExtraParamsProvider adds supplier-specific ones afterwards, so it can
 * also overwrite them. Every failure is logged and turned into a null URL.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

/**
 * v2架构登录URL提供者
 * 适用于使用er_trip_fieldmapping配置的供应商
 * 通过额外参数提供者扩展特定供应商的参数
 */
public class V2LoginUrlProvider implements TripLoginUrlProvider {

    private static final Log logger = LogFactory.getLog(V2LoginUrlProvider.class);
    private final String supplierCode;
    private final String function;
    private final String number;
    /**
     * Stored as given, without a copy, and returned as is by getSupportedBusinessTypes.
     */
    private final List<String> supportedBusinessTypes;
    /**
     * May be null, in which case only the common parameters are sent.
     */
    private final ExtraParamsProvider extraParamsProvider;

    @FunctionalInterface
    public interface ExtraParamsProvider {
        /**
         * Mutates params in place. It receives the map after the common keys have been filled.
         */
        void apply(Map<String, Object> params, String businessType, boolean isPC);
    }

    /**
     * 创建V2登录URL提供者
     * @param supplierCode 供应商编码
     * @param function 功能名称
     * @param number 字段映射编号
     * @param supportedBusinessTypes 支持的业务类型
     */
    public V2LoginUrlProvider(String supplierCode, String function, String number,
                              List<String> supportedBusinessTypes) {
        this(supplierCode, function, number, supportedBusinessTypes, null);
    }

    /**
     * 创建V2登录URL提供者
     * @param supplierCode 供应商编码
     * @param function 功能名称
     * @param number 字段映射编号
     * @param supportedBusinessTypes 支持的业务类型
     * @param extraParamsProvider 额外参数提供者
     */
    public V2LoginUrlProvider(String supplierCode, String function, String number,
                              List<String> supportedBusinessTypes, ExtraParamsProvider extraParamsProvider) {
        this.supplierCode = supplierCode;
        this.function = function;
        this.number = number;
        this.supportedBusinessTypes = supportedBusinessTypes;
        this.extraParamsProvider = extraParamsProvider;
    }

    @Override
    public String getLoginUrl(Map<String, Object> userMap, String businessType, boolean isPC, String applyBillNumber) {
        // Any exception is logged and becomes null, including reflection failures and exceptions
        // thrown by the callback, so callers never see an exception.
        try {
            DynamicObject fieldmapping = loadFieldMapping();
            if (fieldmapping == null) {
                logger.info("商旅集成(OpenApi),服务商={}对应的字段映射不存在或未启用", supplierCode);
                return null;
            }

            // The parameters are built before the classforname check, so the callback runs even
            // when the method then returns null.
            Map<String, Object> params = buildParams(userMap, businessType, isPC, fieldmapping, applyBillNumber);

            String classforname = fieldmapping.getString("classforname");
            if (classforname == null || !classforname.contains("#")) {
                logger.info("商旅集成(OpenApi),服务商={}字段映射接口插件格式不正确:{}", supplierCode, classforname);
                return null;
            }

            // Only the text before the first '#' is used as the class name. For example,
            // "a.b.Handler#x" loads "a.b.Handler".
            String[] classInfo = classforname.split("#");
            String className = classInfo[0];
            // Creates a new handler on every call, which requires an accessible no-argument
            // constructor.
            Object instance = Class.forName(className).newInstance();

            if (!(instance instanceof LoginInvoke)) {
                logger.info("商旅集成(OpenApi),服务商={}的处理类不是LoginInvoke子类:{}", supplierCode, className);
                return null;
            }

            LoginInvoke loginInvoke = (LoginInvoke) instance;
            return loginInvoke.getLoginUrl(params);
        } catch (Exception e) {
            logger.error("商旅集成(OpenApi),服务商={}获取登录URL失败", supplierCode, e);
            return null;
        }
    }

    private DynamicObject loadFieldMapping() {
        // Only records with a non-empty classforname and enable = "1" qualify.
        QFilter qFilter = new QFilter("classforname", "!=", "");
        qFilter.and(new QFilter("enable", "=", "1"));

        // A configured number takes precedence and ignores the supplier code and the function.
        if (number != null) {
            qFilter.and(new QFilter("number", "=", number));
        } else {
            qFilter.and(new QFilter("server.number", "=", supplierCode));
            if (function != null) {
                qFilter.and(new QFilter("function", "=", function));
            }
        }

        DynamicObject[] mappings = ErOrm.load("er_trip_fieldmapping", new QFilter[]{qFilter});
        if (mappings == null || mappings.length == 0) {
            return null;
        }

        // Prefers a mapping whose server record is enabled.
        for (DynamicObject mapping : mappings) {
            DynamicObject server = mapping.getDynamicObject("server");
            if (server != null && server.getBoolean("enable")) {
                return mapping;
            }
        }

        // If no server is enabled, the first loaded mapping is still returned.
        return mappings[0];
    }

    private Map<String, Object> buildParams(Map<String, Object> userMap, String businessType,
                                            boolean isPC, DynamicObject fieldmapping, String applyBillNumber) {
        Map<String, Object> params = new HashMap<>(16);

        params.put("fieldmap", fieldmapping);
        params.put("isPC", isPC);
        params.put("businessType", businessType);
        params.put("businessType", businessType);
        // userMap must be non-null. A missing "number" entry is sent as an empty string.
        params.put("employeeNumber", userMap.get("number") != null ? userMap.get("number") : "");

        if (applyBillNumber != null && !applyBillNumber.isEmpty()) {
            params.put("applyBillNumber", applyBillNumber);
            params.put("applyBillNumber", applyBillNumber);
        }
        // true exactly when no bill number was supplied (null or empty), so it is set if and only
        // if "applyBillNumber" is absent.
        params.put("dotneedreqbill", applyBillNumber == null || applyBillNumber.isEmpty());

        if (extraParamsProvider != null) {
            // Applied last, so a callback can replace any common key.
            extraParamsProvider.apply(params, businessType, isPC);
        }

        return params;
    }

    @Override
    public String getSupplierCode() {
        return supplierCode;
    }

    @Override
    public java.util.List<String> getSupportedBusinessTypes() {
        return supportedBusinessTypes;
    }
}
