/*
 * Quota control of one control mode: a person's quota (er_reimburseamount) or a department's
 * quota (er_dept_reimctl). getQuotaAmount reads the quota of the check's month by the item's
 * control method; getReimedAmount sums what submitted bills already reimbursed in the method's
 * period; validate checks a set of new lines month by month against both.
 *
 * Reimbursed amounts come from the bill kinds in the check's list for the mode ("1" daily, "2"
 * trip, "3" public reimbursements) whose status is submitted up to paid (B, C, E, F, G), leaving
 * out the bills in notInIds. Person quotas count only bills of the quota company. A line counts
 * when its expense item, date, target and (for original-currency control) currency match:
 * daily and public bills read expenseentryentity (expenseitem, happendate, reimburser or
 * pubreimburser/applier, reimctldept, entrycurrency, expeapproveamount / expeapprovecurramount),
 * trip bills read tripentry.entryentity (travelexpenseitem, travelhappendate, the first of
 * trip2travelers, travelquotactldept, entrycurrency, orientryappamount / entryappamount).
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.quota.QuotaQueryService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

public class QuotaCtrlMode implements QuotaQueryService {

    static final List<String> COUNTED_STATUS = Arrays.asList("B", "C", "E", "F", "G");
    private static final String DAILY = "1";
    private static final String TRIP = "2";
    private static final String PUBLIC = "3";

    /**
     * True for department quotas, false for person quotas.
     */
    private final boolean dept;

    QuotaCtrlMode(boolean dept) {
        this.dept = dept;
    }

    /**
     * The quota of the check's month, or null when there is no quota record.
     */
    public BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO) {
        return dept ? getDeptQuotaAmount(quotaAmountBO) : getEmpQuotaAmount(quotaAmountBO);
    }

    /**
     * What counted bills already reimbursed from this quota in the period of the check's month.
     */
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        Map<String, LocalDate> period = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod()).genHappenDatePeriod(quotaAmountBO);
        List<String> billKinds = dept ? quotaAmountBO.getDeptCtlBill() : quotaAmountBO.getEmpCtlBill();
        BigDecimal total = BigDecimal.ZERO;
        if (billKinds.contains(DAILY)) {
            total = total.add(sumExpenseLines("er_dailyreimbursebill", false, quotaAmountBO, period));
        }
        if (billKinds.contains(PUBLIC)) {
            total = total.add(sumExpenseLines("er_publicreimbursebill", true, quotaAmountBO, period));
        }
        if (billKinds.contains(TRIP)) {
            total = total.add(sumTripLines(quotaAmountBO, period));
        }
        return total;
    }

    /**
     * Over when, in some month of the lines, the reimbursed amount plus the lines' amount of that
     * month (running within the period as the control method adds it up) exceeds the quota; no
     * quota record means a quota of zero. Lines without a date count in the current month.
     *
     * @param expItemSize the number of bill lines the amounts come from
     */
    public ReimburseAmountControlResultBO validate(List<ExpItemAmountBO> expItemAmountBOs, QuotaAmountBO quotaAmountBO, int expItemSize) {
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        if (expItemAmountBOs == null || expItemAmountBOs.isEmpty()) {
            return result;
        }
        List<ExpItemAmountBO> dated = expItemAmountBOs.stream()
                .map(bo -> bo.getHappenDate() != null ? bo
                        : new ExpItemAmountBO(LocalDate.now(), bo.getAmount(), bo.getCurrencyId(), bo.getIndex()))
                .collect(Collectors.toList());
        Map<YearMonth, BigDecimal> monthAmounts = new TreeMap<>(
                QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod()).groupAmountDataByHappendate(dated));
        Integer year = null;
        for (Map.Entry<YearMonth, BigDecimal> month : monthAmounts.entrySet()) {
            quotaAmountBO.setHappenDate(month.getKey());
            quotaAmountBO.setHappenDatePeriod(null);
            // a person's quota record is per year: read it once for each year
            if (!dept && !Objects.equals(year, month.getKey().getYear())) {
                year = month.getKey().getYear();
                quotaAmountBO.setItem(queryEmpQuotaAmount(quotaAmountBO));
            }
            BigDecimal quota = getQuotaAmount(quotaAmountBO);
            quota = quota == null ? BigDecimal.ZERO : quota;
            BigDecimal reimed = getReimedAmount(quotaAmountBO);
            BigDecimal current = month.getValue();
            if (reimed.add(current).compareTo(quota) > 0) {
                result.setOver(true);
                String desc = String.format(ResManager.loadKDString(
                        "费用项目“%1$s”%2$s的可用额度为%3$s，已报销%4$s，本次报销%5$s（%6$s条明细），超出%7$s。",
                        "QuotaCtrlMode_0", "fi-er-business"), quotaAmountBO.getExpenseItemName(), month.getKey(),
                        quota.toPlainString(), reimed.toPlainString(), current.toPlainString(), expItemSize,
                        reimed.add(current).subtract(quota).toPlainString());
                result.setOverDesc(desc);
                result.setSelfMsg(String.format(dept
                        ? ResManager.loadKDString("部门“%1$s”：%2$s", "QuotaCtrlMode_1", "fi-er-business")
                        : ResManager.loadKDString("人员“%1$s”：%2$s", "QuotaCtrlMode_2", "fi-er-business"),
                        targetName(quotaAmountBO.getUserOrDeptId()), desc));
                break;
            }
        }
        return result;
    }

    private BigDecimal sumExpenseLines(String entity, boolean publicBill, QuotaAmountBO quotaAmountBO, Map<String, LocalDate> period) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : countedBills(entity, quotaAmountBO)) {
            for (DynamicObject line : bill.getDynamicObjectCollection("expenseentryentity")) {
                Object target;
                if (dept) {
                    target = line.get("reimctldept");
                } else if (publicBill) {
                    target = line.containsProperty("pubreimburser") ? line.get("pubreimburser") : bill.get("applier");
                } else {
                    target = line.get("reimburser");
                }
                if (matches(quotaAmountBO, period, line.get("expenseitem"), line.getDate("happendate"), target, line.get("entrycurrency"))) {
                    total = total.add(line.getBigDecimal(originalCurrency(quotaAmountBO) ? "expeapproveamount" : "expeapprovecurramount"));
                }
            }
        }
        return total;
    }

    private BigDecimal sumTripLines(QuotaAmountBO quotaAmountBO, Map<String, LocalDate> period) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : countedBills("er_tripreimbursebill", quotaAmountBO)) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                for (DynamicObject line : trip.getDynamicObjectCollection("entryentity")) {
                    Object target;
                    if (dept) {
                        target = line.get("travelquotactldept");
                    } else {
                        DynamicObjectCollection travelers = line.getDynamicObjectCollection("trip2travelers");
                        target = travelers.isEmpty() ? null : travelers.get(0).get("fbasedataid");
                    }
                    if (matches(quotaAmountBO, period, line.get("travelexpenseitem"), line.getDate("travelhappendate"), target, line.get("entrycurrency"))) {
                        total = total.add(line.getBigDecimal(originalCurrency(quotaAmountBO) ? "orientryappamount" : "entryappamount"));
                    }
                }
            }
        }
        return total;
    }

    private DynamicObject[] countedBills(String entity, QuotaAmountBO quotaAmountBO) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("billstatus", QCP.in, COUNTED_STATUS));
        if (!quotaAmountBO.getNotInIds().isEmpty()) {
            filters.add(new QFilter("id", "not in", quotaAmountBO.getNotInIds()));
        }
        if (!dept && quotaAmountBO.getCompanyId() != null) {
            filters.add(new QFilter(ReimburseControlUtils.getPersonReimCtlCompanyField(), QCP.equals, quotaAmountBO.getCompanyId()));
        }
        return ErOrm.load(entity, filters.toArray(new QFilter[0]));
    }

    private static boolean matches(QuotaAmountBO quotaAmountBO, Map<String, LocalDate> period, Object item, Date date,
            Object target, Object currency) {
        if (!Objects.equals(ErCommonUtils.getPk(item), quotaAmountBO.getExpenseItemId())
                || !Objects.equals(ErCommonUtils.getPk(target), quotaAmountBO.getUserOrDeptId())) {
            return false;
        }
        if (originalCurrency(quotaAmountBO) && !Objects.equals(ErCommonUtils.getPk(currency), quotaAmountBO.getCurrencyId())) {
            return false;
        }
        if (period == null) {
            return true;
        }
        LocalDate day = ErCommonUtils.getLocalDateFromDate(date);
        return day != null && !day.isBefore(period.get("start")) && !day.isAfter(period.get("end"));
    }

    private static boolean originalCurrency(QuotaAmountBO quotaAmountBO) {
        return "0".equals(quotaAmountBO.getCtrlCurrency());
    }

    private String targetName(Long id) {
        DynamicObject target = QueryServiceHelper.queryOne(dept ? "bos_org" : "bos_user", "name",
                new QFilter[] {new QFilter("id", QCP.equals, id)});
        return target == null ? String.valueOf(id) : target.getString("name");
    }
}
