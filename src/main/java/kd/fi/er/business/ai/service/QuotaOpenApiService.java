/*
 * Computes how much reimbursement quota is left on one expense item for the current user or the
 * current user's department. queryQuota reads the item's control settings. If control is off, it
 * returns only the item's identity. Otherwise it fills a QuotaAmountBO with the item, the excluded
 * bills, the month of the happen date, the user or department id, the company, the currency and
 * the applicable bill types. It then lets the QuotaCtrlMode that the factory picks for that BO
 * return the quota and the reimbursed amount. Available equals quota minus reimbursed, floored at
 * zero.
 */
package kd.fi.er.business.ai.service;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 额度 OpenApi 服务
 * 封装额度查询逻辑
 */
public class QuotaOpenApiService {

    private static final Log logger = LogFactory.getLog(QuotaOpenApiService.class);

    /**
     * 查询费用项目可用额度
     *
     * 流程：
     * 1. 根据费用项目ID查询费用项目信息（控制方式、控制方法等）
     * 2. 根据控制方式构建 QuotaAmountBO
     * 3. 调用 QuotaCtrlMode 的 getQuotaAmount / getReimedAmount 查询额度
     * 4. 返回额度信息（quotaAmount, reimedAmount, availableAmount）
     *
     * @param query 额度查询请求模型
     * @return QuotaResultDTO DTO
     * @throws IllegalArgumentException 当 expenseItemId 为空或费用项目不存在时
     */
    public QuotaResultDTO queryQuota(QuotaQueryReqModel query) {
        // A null query and a null expense item id both fail here, with the same localized message,
        // before any lookup is made.
        if (query == null || query.getExpenseItemId() == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("费用项目id不能为空。", "ER-D-534224", "fi-er-business"));
        }

        Long expenseItemId = query.getExpenseItemId();
        List<Long> excludeBillIds = query.getExcludeBillIds();
        // When no happen date is given, the current time is used, so the quota month defaults to
        // the current month in the server's default time zone.
        Date happenDate = query.getHappenDate() != null ? query.getHappenDate() : new Date();

        // 1. 获取当前用户信息
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        DynamicObject dept = (DynamicObject) billMap.get("org");
        // If the default bill data carries no org, deptId becomes 0, and that 0 is what department
        // control passes on as the department id.
        Long deptId = dept != null ? (Long) dept.getPkValue() : 0L;

        Long companyId = (Long) billMap.get("company");

        logger.info("queryQuota start, userId:{}, deptId:{}, companyId:{}, expenseItemId:{}",
                userId, deptId, companyId, expenseItemId);

        // 2. 根据费用项目ID查询控制方式和控制方法
        DynamicObject expItem = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId,
                "er_expenseitemedit", "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount");
        // An unknown expense item id also raises IllegalArgumentException, but with a plain,
        // unlocalized message.
        if (expItem == null) {
            throw new IllegalArgumentException("expenseItemId " + expenseItemId + " not found");
        }

        String ctrlMode = expItem.getString("isreimburseamountctl");
        String ctrlMethod = expItem.getString("reimburseamountctlmethod");
        // The name field is cast to a multi-language value, and its default-locale text is
        // reported.
        String expenseItemName = ((OrmLocaleValue) expItem.get("name")).getDefaultItem();
        QuotaResultDTO result = new QuotaResultDTO();
        result.setExpenseItemId(expenseItemId);
        result.setExpenseItemName(expenseItemName);
        result.setCtrlMode(ctrlMode);
        result.setCtrlMethod(ctrlMethod);
        // Mode "0" returns early, and this method never sets the quota, reimbursed or available
        // fields.
        if ("0".equals(ctrlMode)) {
            // 不控制
            logger.info("queryQuota expenseItem {} has no quota control", expenseItemId);
            return result;
        }

        // 3. 构建 QuotaAmountBO
        QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
        QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expenseItemId);
        // excludeBillIds is handed over as given, including when it is null.
        quotaAmountBO.setNotInIds(excludeBillIds);
        // 发生日期按年月取值
        YearMonth yearMonth  = happenDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().query(YearMonth::from);
        // Only year and month are kept, so every day of a month selects the same quota period.
        quotaAmountBO.setHappenDate(yearMonth);
        // 设置控制方式相关参数
        if ("1".equals(ctrlMode)) {
            // 个人控制
            quotaAmountBO.setUserOrDeptId(userId);
            quotaAmountBO.setCompanyId(companyId);
            // 获取个人控制币别
            String personCtlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
            Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
            // The company's base currency is passed in both currency slots alongside the
            // configured control currency.
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtlCurrency, baseCurrencyId, baseCurrencyId);
            // 获取个人控制单据类型
            String empCtlBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
            // A missing parameter leaves the bill-type list unset. A value such as "a,b" becomes a
            // fixed-size two-element list, and spaces around the commas are not trimmed.
            if (empCtlBillStr != null) {
                List<String> empCtlBillList = Arrays.asList(empCtlBillStr.split(","));
                quotaAmountBO.setEmpCtlBill(empCtlBillList);
            }
        } else if ("2".equals(ctrlMode)) {
            // 部门控制
            quotaAmountBO.setUserOrDeptId(deptId);
            quotaAmountBO.setCompanyId(companyId);
            // 获取部门控制币别
            String deptCtlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
            Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtlCurrency, baseCurrencyId, baseCurrencyId);
            // 获取部门控制单据类型
            String deptCtlBillStr = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
            if (deptCtlBillStr != null) {
                List<String> deptCtlBillList = Arrays.asList(deptCtlBillStr.split(","));
                quotaAmountBO.setDeptCtlBill(deptCtlBillList);
            }
        }

        // 4. 获取对应的 QuotaCtrlMode 并查询额度
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
        // The factory picks the mode from the BO built above. A mode value other than "0", "1" or
        // "2" reaches this point with no user, company, currency or bill types set.
        BigDecimal quotaAmount = quotaCtrlMode.getQuotaAmount(quotaAmountBO);

        // A null quota means no quota record was found, and all three amounts are reported as zero
        // instead of null.
        if (quotaAmount == null) {
            // 没有找到额度记录
            logger.info("queryQuota no quota record found for expenseItem {}", expenseItemId);
            result.setQuotaAmount(BigDecimal.ZERO);
            result.setReimedAmount(BigDecimal.ZERO);
            result.setAvailableAmount(BigDecimal.ZERO);
            return result;
        }

        // 5. 查询已报销金额
        BigDecimal reimedAmount = quotaCtrlMode.getReimedAmount(quotaAmountBO);

        // 6. 计算可用额度 = 额度 - 已报销，最小为 0
        BigDecimal availableAmount = quotaAmount.subtract(reimedAmount).max(BigDecimal.ZERO);

        // 7. 填充结果
        result.setQuotaAmount(quotaAmount);
        result.setReimedAmount(reimedAmount);
        // Overspending shows as zero, never as a negative amount: with quota 1000 and reimbursed
        // 1200, 1000 − 1200 = −200, which max() raises to 0.
        result.setAvailableAmount(availableAmount);

        logger.info("queryQuota success, expenseItemId:{}, quota:{}, reimed:{}, available:{}",
                expenseItemId, quotaAmount, reimedAmount, availableAmount);

        return result;
    }
}
