/*
 * Helpers used while importing expense documents. They build JSON reference objects and look up
 * users, currencies, orgs, cost centers, payers and expense items through the platform's cached
 * business-data services. They also check date strings and whether a cost-bearing department falls
 * within the configured scope. All methods are static. Only checkCostDeptSelectInRange keeps
 * state: it stores the allowed department-id sets in the per-thread ThreadCache, so later rows
 * handled on the same thread reuse them. Failed lookups usually come back as null or false, and
 * assertFalse lets a row validator record an error and return false in one step.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ImportUtils {
    public ImportUtils() {
    }

    @SdkDeprecated
    public static JSONObject packageJsonObject(DynamicObject value) {
        // A null input yields null rather than an empty reference, so callers must check before
        // putting the result into row data.
        if (value == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("importprop", "number");
        jsonObject.put("number", value.getString("number"));
        jsonObject.put("name", value.getString("name"));
        return jsonObject;
    }

    /**
     * Unlike the DynamicObject overload, this always builds an object, even when number or name is
     * null.
     */
    public static JSONObject packageJsonObject(Object number, Object name) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("importprop", "number");
        jsonObject.put("number", number);
        jsonObject.put("name", name);
        return jsonObject;
    }

    public static Map<String, Object> getUserMap(DynamicObject user) {
        Map<String, Object> resultMap = new HashMap<>();
        // A null user yields an empty mutable map; otherwise the map comes from
        // CoreBaseBillServiceHelper.createNewData, keyed by the user's primary key.
        if (user != null) {
            resultMap = CoreBaseBillServiceHelper.createNewData(ErCommonUtils.getPk(user));
        }
        return resultMap;
    }

    @SdkDeprecated
    public static DynamicObject getUserByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        QFilter[] qFilters = new QFilter[]{qFilter};
        // The entryentity sub-fields bring in the user's position rows (position, department,
        // part-time flag, org structure), so callers can read the user's departments without a
        // second query.
        String selectFields = "id,name,enable,number,phone,entryentity,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob,entryentity.orgstructure";
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
        return userObj;
    }

    /**
     * 处理项目的负责人
     */
    public static void setProjectOwer(Map<String, Object> data) {
        // Precondition: "projectower", if present, must be a JSONObject, and "applier" must be a
        // JSONObject carrying number and id whenever the owner gets replaced.
        JSONObject projectOwerJSON = (JSONObject) data.get("projectower");
        // An owner counts as given only when its importprop is "number"; any other owner is
        // discarded and the applier's number and id take its place.
        if (projectOwerJSON == null || !projectOwerJSON.getString("importprop").equals("number")) {
            projectOwerJSON = new JSONObject();
            JSONObject applierJSON = (JSONObject) data.get("applier");
            projectOwerJSON.put("number", applierJSON.getString("number"));
            projectOwerJSON.put("id", applierJSON.getString("id"));
            data.put("projectower", projectOwerJSON);
        }
    }

    /**
     * 获取项目负责人
     *
     * @return Projectower number
     */
    public static JSONObject getProjectower(Long companyId, JSONObject applierJson, JSONObject currentUser) {
        JSONObject owers = new JSONObject();
        if (companyId != null) {
            // The default-owner parameter is read per company: "0" means the applier alone and "1"
            // means the applier plus the current user. Any other value, or a null companyId,
            // returns an empty object.
            String defaultProjectOwerParam = SystemParamterUtil.getDefaultProjectOwer(companyId);
            if ("0".equals(defaultProjectOwerParam) && null != applierJson) {
                // Returns the caller's applierJson instance itself, so later edits to that object
                // also change this result.
                return applierJson;
            }
            if ("1".equals(defaultProjectOwerParam) && null != applierJson && null != currentUser) {
                // Example: applier number A01 and current user number B02 give "A01,B02" under the
                // key number; no id is set in this case.
                String number = String.join(",", applierJson.getString("number"), currentUser.getString("number"));
                owers.put("number", number);
            }
        }
        return owers;
    }

    /**
     * 获取付款组织
     */
    public static DynamicObject getPayer(String number) {
        // 取默认的付款组织 isdefault
        String selectFields = "id,name,number,payeraccount,isdefault";
        QFilter qFilter = new QFilter("payer.number", "=", number);
        QFilter[] qFilters = new QFilter[]{qFilter};
        Map<Object, DynamicObject> payerMap = BusinessDataServiceHelper.loadFromCache("er_payeer", selectFields, qFilters);
        DynamicObject payer = null;
        // Picks the first payer flagged isdefault. If none is flagged, the last entry iterated is
        // returned, and an empty result returns null; iteration order follows the map returned by
        // loadFromCache.
        for (Map.Entry<Object, DynamicObject> entry : payerMap.entrySet()) {
            payer = entry.getValue();
            if (payer.getBoolean("isdefault")) {
                break;
            }
        }
        return payer;
    }

    /**
     * 获取汇率
     */
    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, String companyNumber, Date bizdate, Object object, int type) {
        // Both currency lookups match only enabled currencies, so a disabled or unknown currency
        // number gives a null object before the rate lookup.
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        // The company number is resolved to its org id; object and type are handed unchanged to
        // getExchangeRateFromSysParams together with the three primary keys.
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", companyNumber)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency), ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), object, bizdate, type);
    }

    /**
     * Same resolution as above but without the extra object and type, using the service's
     * four-argument form.
     */
    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, String companyNumber, Date bizdate) {
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", companyNumber)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency), ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, Long companyId, Date bizdate) {
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        // This overload filters the org by id instead of by number; otherwise it matches the one
        // above.
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("id", "=", companyId)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency), ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    /**
     * 根据币别number获取币别
     */
    @SdkDeprecated
    public static DynamicObject getCurrencyIdByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // The enable condition is ANDed into the number filter, so disabled currencies never
        // match.
        qFilter.and(new QFilter("enable", "=", true));
        String selectFields = "id,name,number,priceprecision";
        QFilter[] qFilters = new QFilter[]{qFilter};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectFields, qFilters);
    }


    /**
     * 根据组织编码获取组织
     */
    @SdkDeprecated
    public static DynamicObject getOrgByNumber(String orgNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "", new QFilter[]{new QFilter("number", "=", orgNumber)});
    }

    public static DynamicObject getCostCenterByNumber(String number) {
        // This lookup bypasses the cache, matching only an enabled cost center (enable compared
        // with "1"); it returns null when none matches.
        DynamicObject dys = BusinessDataServiceHelper.loadSingle("bos_costcenter", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("enable", "=", "1")});
        return dys;
    }

    /**
     * 判断行政组织是否封存
     */
    public static boolean orgFreeze(Long orgId) {
        // Uses view "01" as the default tree type.
        return orgFreeze(orgId, "01");
    }

    /**
     * 判断行政组织是否封存
     *
     * @param treeType 视图类型（默认值：01）
     */
    public static boolean orgFreeze(Long orgId, String treeType) {
        String selectFields = "isfreeze";
        QFilter treeTypeFilter = new QFilter("view.number", "=", treeType);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {treeTypeFilter, orgFilter};
        // A missing structure row for this view and org counts as not frozen.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        if (dynamicObject != null && dynamicObject.getBoolean("isfreeze")) {
            return true;
        }
        return false;
    }

    /**
     * 判断行政组织是否启用
     */
    public static boolean orgEnable(Long orgId, String treeType){
        String selectFields = "enable";
        QFilter treeTypeFilter = new QFilter("view.number", "=", treeType);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {treeTypeFilter, orgFilter};
        // Here a missing structure row counts as not enabled, the opposite default to orgFreeze.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        if (dynamicObject != null && dynamicObject.getBoolean("enable")) {
            return true;
        }
        return false;
    }

    /**
     * 根据公司编码获取公司信息
     */
    @SdkDeprecated
    public static DynamicObject getCompany(String companyNumber) {
        QFilter companyFilter = new QFilter("number", "=", companyNumber);
        // The company must sit in view 10, be unfrozen and be enabled. When costcompanyonlyleaf is
        // on, it must also be a leaf. Only id is selected.
        companyFilter.and("structure.view", "=", 10);
        companyFilter.and("structure.isfreeze", "=", Boolean.FALSE);
        if (ErCommonUtils.costcompanyonlyleaf()) {
            companyFilter.and("structure.isleaf", "=", true);
        }
        companyFilter.and("enable", "=", true);

        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{companyFilter});
    }

    @SdkDeprecated
    public static boolean isenableExpenseItem(String number, String entityName) {
        // A null or empty number is rejected before any query.
        if (StringUtils.isEmpty(number)) return false;
        // Only leaf items qualify. The item must be enabled in its own record and also enabled in
        // the er_expenseitembill row that links it to the given bill type number.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf", new QFilter[]{new QFilter("number", "=", number), new QFilter("isleaf", "=", true)});
        // 判断费用项目是否可用
        if (dynamicObject != null && dynamicObject.getBoolean("enable")) {
            DynamicObject itemBill = QueryServiceHelper.queryOne("er_expenseitembill", "enable", new QFilter[]{new QFilter("expenseitem.number", "=", number), new QFilter("billtype.number", "=", entityName)});
            if (itemBill != null && itemBill.getBoolean("enable")) {
                return true;
            }
        }
        return false;
    }


    /**
     * 格式化日期时间
     *
     * @throws NumberFormatException
     */
    public static Date formatDate(String date) throws Exception {
        // The pattern is chosen purely by length: 10 characters use "yyyy-MM-dd", 19 use
        // "yyyy-MM-dd HH:mm:ss". Any other length throws NumberFormatException before parsing, and
        // a null date throws NullPointerException here.
        int dateStrLen = date.length();
        DateFormat dateFormat;

        if (dateStrLen == 10) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if (dateStrLen == 19) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            throw new NumberFormatException();
        }
        // parse throws ParseException when the text does not match the chosen pattern, which is
        // why the method declares Exception.
        return dateFormat.parse(date);
    }

    /**
     * 导入申请单获取费用承担部门，或增行，校验是否超出设置范围
     *
     * @return 空字符串：在选择范围以内；否则为不在选择范围内的提示信息
     */
    @SdkDeprecated
    public static String checkCostDeptSelectInRange(long applierId, long companyId, long costDeptId) {
        // 判断费用承担部门是否在选择范围内
        // 2-本公司及下级 4-任职公司 6-任职部门 8-费用承担公司 10-本公司
        // 不限制/选择范围内
        String costdeptScope = (String) ErCommonUtils.getEMParameter(companyId, "costdeptscope");  // 费用承担部门
        String scopeName = "";
        Long costcompanyId = -1L;
        Set<Long> allSubOrgWithoutCompany;

        // Cache rule: scopes 2 and 10 store the allowed set under the bare companyId key. Once
        // stored, later calls on this thread skip the switch and reuse that set. Scopes 4, 6 and 8
        // store under composite string keys instead.
        if (!ThreadCache.exists(companyId)) {
            switch (costdeptScope) {
                case "2":
                    // Collects all subordinates of the company in view "01"; the result depends
                    // only on the company, not on the applier.
                    List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                            Lists.newArrayList(companyId), true);
                    allSubOrgWithoutCompany = subOrgIds.stream().collect(Collectors.toSet());
                    scopeName = ResManager.loadKDString("本公司及下级", "ImportUtils_0",
                            "fi-er-business");
                    ThreadCache.put(companyId, allSubOrgWithoutCompany == null ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                case "4":
                    // The key combines company and applier; for example, companyId 100 and
                    // applierId 7 give "100-7", so each applier's set is built once per thread.
                    String key = String.format("%s-%s", companyId, applierId);
                    if (ThreadCache.exists(key)) {
                        allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(key);
                        scopeName = ResManager.loadKDString("任职公司", "ImportUtils_1",
                                "fi-er-business");
                    } else {
                        // 查询申请人部门
                        QFilter qFilter = new QFilter("id", "=", applierId);
                        DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{qFilter});
                        // Precondition: the applier must exist. Each position row contributes one
                        // department.
                        DynamicObjectCollection depts = applier.getDynamicObjectCollection("entryentity");
                        // 获取部门company
                        // 部门
                        List<Long> dpt = depts.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toList());
                        // 任职公司
                        List<Long> companyIds = dpt.stream().map(id -> CoreBaseBillServiceHelper.initCompanyByDept(id)).collect(java.util.stream.Collectors.toList());
                        // Each department is mapped to its owning company through
                        // initCompanyByDept, and every subordinate of those companies becomes
                        // allowed.
                        allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                                companyIds, true).stream().collect(Collectors.toSet());
                        scopeName = ResManager.loadKDString("任职公司", "ImportUtils_1",
                                "fi-er-business");
                        ThreadCache.put(key, allSubOrgWithoutCompany == null ? new HashSet<>() : allSubOrgWithoutCompany);
                    }
                    break;
                case "6":
                    // Uses the same key format as scope 4. Here the allowed set is exactly the
                    // applier's position departments, without subordinates.
                    String key1 = String.format("%s-%s", companyId, applierId);
                    if (ThreadCache.exists(key1)) {
                        allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(key1);
                        scopeName = ResManager.loadKDString("任职部门", "ImportUtils_3",
                                "fi-er-business");
                    } else {
                        // 查询申请人部门
                        QFilter qf = new QFilter("id", "=", applierId);
                        DynamicObject applierv = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{qf});
                        DynamicObjectCollection deptList = applierv.getDynamicObjectCollection("entryentity");
                        allSubOrgWithoutCompany = deptList.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toSet());
                        scopeName = ResManager.loadKDString("任职部门", "ImportUtils_3",
                                "fi-er-business");
                        ThreadCache.put(key1, allSubOrgWithoutCompany == null ? new HashSet<>() : allSubOrgWithoutCompany);
                    }
                    break;
                case "8":
                    allSubOrgWithoutCompany = new HashSet<>();
                    scopeName = ResManager.loadKDString("费用承担公司", "ImportUtils_4",
                            "fi-er-business");
                    // The cost-bearing company comes from the thread-cache entry
                    // "entrycostcompany.number", which the calling import must have stored.
                    // Without it, the else branch allows any department.
                    Object val = ThreadCache.get("entrycostcompany.number");
                    if (null != val) {
                        costcompanyId = NumberUtils.toLong(val.toString(), -1L);
                        // The set is cached per pair of company and cost-bearing company.
                        String key2 = String.format("%s-%s", companyId, costcompanyId);
                        if (ThreadCache.exists(key2)) {
                            allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(key2);
                        } else {
                            List<Long> orgIds = Collections.singletonList(costcompanyId);
                            QFilter orgFilter = new QFilter("org.id", "=", costcompanyId);
                            QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
                            // Subordinates are added only when the cost-bearing company has a
                            // structure row in tree type "01"; admin-org relations are added
                            // either way.
                            DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[]{treeTypeFilter, orgFilter});
                            if (orgInfo != null) {
                                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                                        orgIds, true);
                                allSubOrgWithoutCompany.addAll(allOrgList);
                            }
                            List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
                            allSubOrgWithoutCompany.addAll(relationOrgList);
                            ThreadCache.put(key2, allSubOrgWithoutCompany == null ? new HashSet<>() : allSubOrgWithoutCompany);
                        }
                    } else {
                        // 业务单据中没有费用承担公司，费用承担部门不受约束，不作校验
                        allSubOrgWithoutCompany = new HashSet<>();
                        // Putting costDeptId itself into the set makes the membership check below
                        // always pass.
                        allSubOrgWithoutCompany.add(costDeptId);
                    }
                    break;
                case "10":
                    // Takes the company and its subordinates one level down, then loads their
                    // bos_org records so each org's pattern can be inspected.
                    List<Long> orgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Lists.newArrayList(companyId), 1, true);
                    Map<Object, DynamicObject> allSubOrgWithoutCompanyMap = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
                    allSubOrgWithoutCompany = new HashSet<>(orgList.size());
                    // Orgs whose orgpattern patterntype is "1" or "2" are left out, and orgs with
                    // no pattern are skipped too.
                    List<String> excludePattern = Arrays.asList(new String[]{"1", "2"});
                    for (Map.Entry<Object, DynamicObject> companyEntry : allSubOrgWithoutCompanyMap.entrySet()) {
                        DynamicObject company = companyEntry.getValue();
                        if (company == null) {
                            continue;
                        }
                        Long companyPk = ErCommonUtils.getPk(company);
                        if (companyPk == null || companyPk.longValue() == 0) {
                            continue;
                        }
                        // 放入待校验组织
                        if (companyPk.compareTo(companyId) == 0) {
                            allSubOrgWithoutCompany.add(companyPk);
                        }
                        // 按组织形态过滤
                        DynamicObject orgpattern = company.getDynamicObject("orgpattern");
                        if (orgpattern == null) {
                            continue;
                        }
                        String patterntype = orgpattern.getString("patterntype");
                        if (excludePattern.contains(patterntype)) {
                            continue;
                        }
                        allSubOrgWithoutCompany.add(companyPk);
                    }
                    scopeName = ResManager.loadKDString("本公司", "ImportUtils_5",
                            "fi-er-business");
                    ThreadCache.put(companyId, allSubOrgWithoutCompany == null ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                default:
                    // An unrecognised scope code means no restriction, so the check passes with an
                    // empty message.
                    return "";
            }
        } else {
            // On a cache hit, this reuses the set stored under companyId by scope 2 or 10.
            allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(companyId);
            scopeName = "2".equals(costdeptScope)
                    ? ResManager.loadKDString("本公司及下级", "ImportUtils_0", "fi-er-business")
                    : ResManager.loadKDString("本公司", "ImportUtils_5", "fi-er-business");
        }
        // An empty string signals the department is in range; any non-empty result is the
        // user-facing message.
        if (null != allSubOrgWithoutCompany && allSubOrgWithoutCompany.contains(costDeptId)) {
            return "";
        }
        // The message names the scope label taken from scopeName.
        String msg = String.format(ResManager.loadKDString("当前申请人公司的费用承担部门选择范围是“%1$s”，导入的费用承担部门不在选择范围内。", "ImportUtils_2", "fi-er-business"), scopeName);
        return msg;
    }

    /**
     * 输出日志后返回false
     *
     * @return false
     */
    public static boolean assertFalse(ImportLogger logger, int rowIndex, String msg) {
        // Logs the message against the row, then marks the import as failed. Returning false lets
        // a validator write return assertFalse(...) in one line.
        logger.log(rowIndex, msg);
        logger.fail();
        return false;
    }

    /**
     * 判断日期格式是否正确
     */
    public static boolean isValidDate(String strDate, String... DATE_FORMAT) {

        // Only the first format argument is used; with none, "yyyy-MM-dd" applies.
        String format = null != DATE_FORMAT && DATE_FORMAT.length > 0 ? DATE_FORMAT[0] : "yyyy-MM-dd";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format).withResolverStyle(ResolverStyle.STRICT);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        // parseUnresolved only matches the text against the pattern layout without resolving
        // fields into a date. On failure it leaves the position index where it was.
        formatter.parseUnresolved(strDate, position);
        // The string is valid only when parsing consumed every character. For example,
        // "yyyy-MM-dd" against text with a trailing time part stops early and returns false.
        return position.getIndex() == strDate.length();
    }


}
