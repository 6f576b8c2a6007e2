/*
 * Looks up the audited reimbursement quota record for an employee or a department, matched on
 * expense item, currency and the year of the happen date. The record is turned either into one
 * amount or into a twelve-month map. The query methods build a QFilter from the QuotaAmountBO and
 * load one cached row. The amount getters hand that row to the QuotaCtlMethodService that
 * QuotaCtlMethodFactory picks for the BO's control method. The monthly getters read the month
 * columns directly.
 */
package kd.fi.er.business.reimamountctl.quota;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 配额查询
 *
 */
public interface QuotaQueryService {

    /**
     * 部门配额过滤条件
     */
    String DEPT_FILTER = "dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'";
    String EMP_TABLE = "er_reimburseamount";
    String DEPT_TABLE = "er_dept_reimctl";

    /**
     * Both the employee and the department tables are loaded with this one column list, so both
     * must carry every field named here; queryQuotaMonthAmountMap reads month1 to month12 from it.
     */
    String SELECT_FIELDS = "month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4,totalamount";

    default DynamicObject queryEmpQuotaAmount(QuotaAmountBO reimAmountBO) {
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        // The company column name comes from ReimburseControlUtils, so this filter is built on
        // each call rather than held as a constant like DEPT_FILTER.
        String EMP_FILTER = companyField + "=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'";
        // Parameters must follow the placeholder order: company, employee, expense item, currency,
        // then the happen-date year as a string.
        QFilter qFilter = QFilter.of(EMP_FILTER,
                new Object[]{reimAmountBO.getCompanyId(),reimAmountBO.getUserOrDeptId(), reimAmountBO.getExpenseItemId(), reimAmountBO.getCurrencyId(),
                String.valueOf(reimAmountBO.getHappenDate().getYear())});
        // Callers treat a null result as no audited quota for this combination.
        return BusinessDataServiceHelper.loadSingleFromCache(EMP_TABLE, SELECT_FIELDS, new QFilter[]{qFilter});
    }


    default DynamicObject queryDeptQuotaAmount(QuotaAmountBO reimAmountBO) {
        QFilter qFilter = QFilter.of(DEPT_FILTER,
                new Object[]{reimAmountBO.getUserOrDeptId(), reimAmountBO.getExpenseItemId(), reimAmountBO.getCurrencyId(),
                        String.valueOf(reimAmountBO.getHappenDate().getYear())});
        return BusinessDataServiceHelper.loadSingleFromCache(DEPT_TABLE, SELECT_FIELDS, new QFilter[]{qFilter});
    }


    /**
     * 获取人员专项配额
     */
    @SdkDeprecated
    default BigDecimal getEmpQuotaAmount(QuotaAmountBO reimAmountBO) {
        DynamicObject quota=null;
        // A record already attached to the BO is used as is and skips the cached query.
        if (reimAmountBO.getItem()==null){
             quota = queryEmpQuotaAmount(reimAmountBO);
        }else {
            quota=reimAmountBO.getItem();
        }
        // Null means no quota was found, which callers can tell apart from a zero quota.
        if (quota == null) {
            return null;
        }

        // The control method decides which columns of the record give the amount.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(reimAmountBO.getCtrlMethod());
        return quotaCtlMethodService.getEmpQuotaAmountByCltMethod(quota, reimAmountBO);
    }


    /**
     * 获取部门配额
     */
    @SdkDeprecated
    default BigDecimal getDeptQuotaAmount(QuotaAmountBO reimAmountBO) {
        // Unlike the employee getter, this getter always queries and never uses a record held on
        // the BO.
        DynamicObject quota = queryDeptQuotaAmount(reimAmountBO);
        if (quota == null) {
            return null;
        }
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(reimAmountBO.getCtrlMethod());
        return quotaCtlMethodService.getDeptQuotaAmountByCltMethod(quota, reimAmountBO);
    }





    /**
     * 获取人员专项配额（按月）
     */
    @SdkDeprecated
    default Map<Month, BigDecimal> getEmpMonthQuotaAmount(QuotaAmountBO reimAmountBO) {
        // A control method other than Monthly returns null before any query is run.
        if (!ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimAmountBO.getCtrlMethod())) {
            return null;
        }
        DynamicObject quota = queryEmpQuotaAmount(reimAmountBO);

        return queryQuotaMonthAmountMap(quota);

    }

    /**
     * 获取部门配额（按月）
     */
    @SdkDeprecated
    default Map<Month, BigDecimal> getDeptMonthQuotaAmount(QuotaAmountBO reimAmountBO) {
        if (!ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimAmountBO.getCtrlMethod())) {
            return null;
        }
        DynamicObject quota = queryDeptQuotaAmount(reimAmountBO);

        return queryQuotaMonthAmountMap(quota);
    }


    default Map<Month, BigDecimal> queryQuotaMonthAmountMap(DynamicObject quota) {
        if (quota == null) {
            return null;
        }
        // EnumMap keeps the keys in calendar order from JANUARY to DECEMBER.
        Map<Month, BigDecimal> quotaMonthAmount = new EnumMap<>(Month.class);

        Arrays.stream(Month.values()).forEach(month -> {
            quotaMonthAmount.put(month, new BigDecimal("0"));
        });
        // For example, i = 3 reads "month3" into MARCH. A null column becomes zero, so the map
        // always has all twelve months, and every value put in by the stream above is replaced.
        for (int i = 1; i < 13; i++) {
            BigDecimal amount = quota.getBigDecimal("month" + i);
            amount = amount == null ? BigDecimal.ZERO : amount;
            quotaMonthAmount.put(Month.of(i), amount);
        }
        return quotaMonthAmount;
    }

}
