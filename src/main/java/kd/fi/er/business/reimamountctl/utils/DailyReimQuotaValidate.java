/*
 * Checks a reimbursement bill's expense lines against per-person and per-department quotas. The
 * bill's lines are merged with those of other bills in the same submit batch that share its quota
 * control company. Each line is routed by its expense item's control mode to a strategy, which
 * supplies the currency, amount, control target and grouping field. Lines are then bucketed by
 * item, currency, target and group size. Each bucket is validated through a quota control mode,
 * over-limit messages collect in one list, and the combined outcome is written to the bill's
 * abovequota field.
 */
package kd.fi.er.business.reimamountctl.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategy;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategyFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 简述：日常单据额度制校验
 *
 */

public class DailyReimQuotaValidate {

    /**
     * Control methods for which groupings are prebuilt; in the grouping keys A carries no time
     * part, while B, C and E add month, year and quarter parts. A method outside this list finds
     * no grouping, so its lines get a group size of 0.
     */
    private static final String[] CTL_METHODS = {"A", "B", "C", "E"};

    /**
     * 日常单据额度制检验
     * @param dataEntity        当前的报销单据
     * @param billEntityType    当前的报销单据单据标识
     * @param dataEntities      批量提交的单据信息
     */
    public static List<String> validDailyReimQuota(DynamicObject dataEntity, String billEntityType, ExtendedDataEntity[] dataEntities){
        // Shared with both validateQuota calls, which append to it; it is returned empty when no
        // check produces a message.
        List<String> result = Lists.newArrayListWithExpectedSize(0);
        Long quotaCtrlCompanyId = ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity));
        // Without a quota control company nothing is checked and abovequota is left untouched.
        if(quotaCtrlCompanyId == null){
            return result;
        }
        // 筛选相同管控组织的数据集合
        DynamicObjectCollection expenseEntrys = mergeExpenseEntrys(dataEntity, dataEntities, quotaCtrlCompanyId);
        if(expenseEntrys == null || expenseEntrys.isEmpty()){
            return result;
        }
        // 当前报销单据ID, 防止重复计算
        Long currBillId = ErCommonUtils.getPk(dataEntity);
        // 取当前报销单据的参数设置company
        DynamicObject company = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        Long companyId = ErCommonUtils.getPk(company);
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // When the configured quota date field is "2", every line is dated by this bill's bizdate
        // instead of its own happendate, both here and in the grouping keys.
        boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
        Date bizDate = dataEntity.getDate("bizdate");
        // 获取人员/部门的额度计算币别
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        // One bucket map per control mode: "1" takes the person control currency and "2" the
        // department one, matching the strategies fetched after the loop.
        Map<String, Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>>> strategyAmountMap = new HashMap<>(2);
        strategyAmountMap.put("1", new HashMap<>(expenseEntrys.size()));
        strategyAmountMap.put("2", new HashMap<>(expenseEntrys.size()));
        // 缓存分组结果：key=人员/部门分组字段，value=按计算方式分组后的map（key=计算方式）
        Map<String, Map<String, Map<Object, List<DynamicObject>>>> sumByMapCache = new HashMap<>(2);
        // Sequence number stamped on each bucketed line, starting at 1 and rising across all
        // buckets in entry order.
        int index = 1;
        for(DynamicObject expenseEntity : expenseEntrys){
            DynamicObject entryExpenseitem = expenseEntity.getDynamicObject("expenseitem");
            if(entryExpenseitem == null){
                continue;
            }
            // A line without a currency stops the whole check: only this message is returned,
            // earlier buckets are dropped and abovequota is not set.
            if(expenseEntity.getDynamicObject("entrycurrency") == null){
                result.add(ResManager.loadKDString("费用明细的币种为空，请检查。","EXP-W-137033", "fi-er-opplugin", new Object[0]));
                return result;
            }
            String ctrlMode = entryExpenseitem.getString("isreimburseamountctl");
            // 获取控制币别
            String ctrlCurrency = "1".equals(ctrlMode) ? personCtrlCurrency : deptCtrlCurrency;
            QuotaValidateStrategy strategy = QuotaValidateStrategyFactory.getStrategy(ctrlMode, ctrlCurrency);
            if(strategy == null){
                continue;
            }
            Long expItemId = ErCommonUtils.getPk(entryExpenseitem);
            Long oriCurrency = ErCommonUtils.getPk(expenseEntity.getDynamicObject("entrycurrency"));
            Date happenDate = expenseEntity.getDate("happendate");
            // The quota date follows the same bizdate/happendate choice as the grouping keys, so
            // the lookup in getGroupBySize can match.
            LocalDate quotaHappenDate = ErCommonUtils.getLocalDateFromDate(bizDateQuotaDate ? bizDate : happenDate);
            Long currencyId = strategy.getCurrencyId(expenseEntity, baseCurrencyId, oriCurrency);
            // 分录报销金额
            BigDecimal reimedAmount = strategy.getReimAmount(expenseEntity);
            // 管控对象（人员/部门）ID
            Long targetId = strategy.getCtrlTargetId(dataEntity, billEntityType, expenseEntity);
            // 人员维度/部门维度
            String groupByKey = strategy.getGroupByKey(billEntityType, expenseEntity);
            // 按报销标准分组（使用缓存避免重复构建）
            Map<String, Map<Object, List<DynamicObject>>> sumByMap = sumByMapCache.computeIfAbsent(groupByKey,
                k -> buildSumByMap(dataEntity, expenseEntrys, bizDateQuotaDate, k));
            // size counts the merged lines sharing this line's item, period, target and currency
            // under the same method. For example, two lines for one item and person in the same
            // month under B give 2. It stays 1 only when the date is missing, and becomes 0 when
            // no group matches.
            int size = 1;
            String ctlMethod = entryExpenseitem.getString("reimburseamountctlmethod");
            if(expenseEntity.getDynamicObject("expenseitem") != null && quotaHappenDate != null){
                size = ExpenseGroupKeyBuilder.getGroupBySize(sumByMap.get(ctlMethod), ctlMethod, quotaHappenDate, expenseEntity, targetId);
            }
            // 获取对应控制方式的金额集合
            Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> amountMap = strategyAmountMap.get(ctrlMode);
            // Lines whose bucket keys are equal accumulate in one list, so the group size is part
            // of what separates buckets.
            ExpItemCurrencyReimerBO key = new ExpItemCurrencyReimerBO(expItemId, currencyId, targetId, size);
            amountMap.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExpItemAmountBO(quotaHappenDate, reimedAmount, currencyId, index++));
        }
        // Scope per dimension depends on the bill type and the company's configured lists, not on
        // whether any line used that mode.
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
        QuotaValidateStrategy empStrategy = QuotaValidateStrategyFactory.getStrategy("1", personCtrlCurrency);
        boolean empInScope = empStrategy != null && empStrategy.isInCtrlScope(billEntityType, empCltList);
        QuotaValidateResult empResult = validateQuota(strategyAmountMap.get("1"), new QuotaValidateContext(personCtrlCurrency, empInScope),
            quotaCtrlCompanyId, currBillId, empCltList, deptCltList, result);
        QuotaValidateStrategy deptStrategy = QuotaValidateStrategyFactory.getStrategy("2", deptCtrlCurrency);
        boolean deptInScope = deptStrategy != null && deptStrategy.isInCtrlScope(billEntityType, deptCltList);
        QuotaValidateResult deptResult = validateQuota(strategyAmountMap.get("2"), new QuotaValidateContext(deptCtrlCurrency, deptInScope),
            quotaCtrlCompanyId, currBillId, empCltList, deptCltList, result);
        // abovequota is written only when at least one dimension is in scope; an over result in
        // either dimension outweighs a pass in the other.
        if (empInScope || deptInScope) {
            boolean isHaveQuota = empResult.hasQuota || deptResult.hasQuota;
            boolean isOverQuota = empResult.isOver || deptResult.isOver;
            if (!isHaveQuota) {
                // 表示无额度
                dataEntity.set("abovequota","0");
            } else {
                if (isOverQuota) {
                    // 超限额
                    dataEntity.set("abovequota","1");
                } else {
                    // 未超限额
                    dataEntity.set("abovequota","2");
                }
            }
        }
        // Sorting gives a stable message order, since buckets are visited in HashMap order.
        if(CollectionUtils.isNotEmpty(result)){
            return result.stream().sorted().collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Validates every bucket of one control mode and reports whether any bucket was checked and
     * whether any exceeded its quota. Over-limit messages go into the shared list, preferring the
     * mode's own message over its generic description.
     */
    private static QuotaValidateResult validateQuota(Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> expItemAmountMap,
        QuotaValidateContext context, Long quotaCtrlCompanyId, Long currBillId, List<String> empCltList, List<String> deptCltList,
        List<String> result) {
        if (expItemAmountMap == null || expItemAmountMap.isEmpty()) {
            return new QuotaValidateResult(false, false);
        }
        // Out-of-scope dimensions report no quota, so their buckets never affect abovequota.
        if (!context.isInCtrlScope()) {
            return new QuotaValidateResult(false, false);
        }
        boolean hasQuota = false;
        boolean isOver = false;
        for (Map.Entry<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> entry : expItemAmountMap.entrySet()) {
            ExpItemCurrencyReimerBO expItemCurrencyReimerBO = entry.getKey();
            List<ExpItemAmountBO> expItemAmountBOs = entry.getValue();
            // Any bucket in an in-scope dimension counts as having quota, whatever the outcome.
            hasQuota = true;
            QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
            quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
            quotaAmountBO.setEmpCtlBill(empCltList);
            quotaAmountBO.setDeptCtlBill(deptCltList);
            // Only the current bill's id is excluded, even when lines from other batch bills were
            // merged in.
            quotaAmountBO.setNotInIds(Lists.newArrayList(currBillId));
            quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
            QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO,expItemCurrencyReimerBO.getExpItemId());
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO,context.getCtrlCurrency(), expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
            ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
            if (res.isOver()){
                isOver = true;
                if(StringUtils.isNotEmpty(res.getSelfMsg())){
                    result.add(res.getSelfMsg());
                } else {
                    result.add(res.getOverDesc());
                }
            }
        }
        return new QuotaValidateResult(hasQuota, isOver);
    }

    /**
     * Returns the lines to check. With more than one batch bill under the same control company, a
     * new parentless collection of the entry type holds all their lines. Otherwise the current
     * bill's own entry collection is returned as is.
     */
    private static DynamicObjectCollection mergeExpenseEntrys(DynamicObject dataEntity, ExtendedDataEntity[] dataEntities, Long quotaCtrlCompanyId){
        List<DynamicObject> sameOrgDataEntityList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(entity -> {
            Long reimCtrlCompId = ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(entity));
            return Objects.equals(quotaCtrlCompanyId, reimCtrlCompId);
        }).collect(Collectors.toList());
        DynamicObjectCollection expenseEntrys;
        // 批量提交时合并相同管控组织单据的费用明细
        if(sameOrgDataEntityList.size() > 1){
            DynamicCollectionProperty entryProp = (DynamicCollectionProperty) dataEntity.getDynamicObjectType().getProperty("expenseentryentity");
            expenseEntrys = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), null);
            for (DynamicObject billEntity : sameOrgDataEntityList) {
                // 合并数据
                expenseEntrys.addAll(billEntity.getDynamicObjectCollection("expenseentryentity"));
            }
        } else {
            expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        return expenseEntrys;
    }

    /**
     * 构建按计算方式+分组key分组的Map（缓存复用）
     */
    private static Map<String, Map<Object, List<DynamicObject>>> buildSumByMap(DynamicObject dataEntity, DynamicObjectCollection expenseEntrys,
            boolean bizDateQuotaDate, String groupByKey) {
        // Reached at most once per distinct grouping field through the cache in
        // validDailyReimQuota. It builds one grouping per method in CTL_METHODS, so a later lookup
        // needs only the method and the line's key.
        Map<String, Map<Object, List<DynamicObject>>> sumByMap = new HashMap<>(CTL_METHODS.length);
        for (String ctlMethod : CTL_METHODS) {
            sumByMap.put(ctlMethod,
                ExpenseGroupKeyBuilder.groupByCtlMethod(dataEntity, expenseEntrys, bizDateQuotaDate, groupByKey, ctlMethod));
        }
        return sumByMap;
    }

    /**
     * 额度校验上下文
     */
    private static class QuotaValidateContext {
        /**
         * Control currency handed to QuotaCtrlUtil for every bucket of this dimension.
         */
        private final String ctrlCurrency;
        /**
         * False makes validateQuota skip the dimension entirely.
         */
        private final boolean inCtrlScope;

        QuotaValidateContext(String ctrlCurrency, boolean inCtrlScope) {
            this.ctrlCurrency = ctrlCurrency;
            this.inCtrlScope = inCtrlScope;
        }

        boolean isInCtrlScope() {
            return inCtrlScope;
        }

        String getCtrlCurrency() {
            return ctrlCurrency;
        }
    }

    /**
     * 额度校验结果
     */
    private static class QuotaValidateResult {
        /**
         * True once any bucket of an in-scope dimension was validated.
         */
        final boolean hasQuota;
        /**
         * True when any validated bucket exceeded its quota.
         */
        final boolean isOver;

        QuotaValidateResult(boolean hasQuota, boolean isOver) {
            this.hasQuota = hasQuota;
            this.isOver = isOver;
        }
    }


}
