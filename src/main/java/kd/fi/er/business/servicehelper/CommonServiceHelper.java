/*
 * Common look-ups of the expense app: the current user and a user's data and company, day
 * counts, exchange rates, MD5, and the pushes of apply bills to travel suppliers.
 *
 * A user's department is the "dpt" of a row of the user's bos_user "entryentity"; the main job
 * is the row that is not "ispartjob".
 *
 * Exchange rates are records of bd_exrate: "exratetable", "sourcecurrency", "targetcurrency",
 * "rate", "quotetype" ("0" direct: target = source x rate; "1" indirect: target = source / rate),
 * "effectdate" and "expirydate" (none: open). The rate table comes from the system parameter
 * "exratetable" of the cost company, else of the company; without one every table counts. Of the
 * records in force on the date, the latest one wins; a record for the opposite direction is used
 * with the opposite quote type.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.utils.MD5;

public class CommonServiceHelper {

    private static final Log log = LogFactory.getLog(CommonServiceHelper.class);
    private static final String EXRATE_ENTITY = "bd_exrate";

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's bos_user record; null when there is none. */
    public static DynamicObject getUser(Long userId) {
        return userId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    }

    /** The company of the user's main department; null when it has none. */
    public static Long getCompanyIdByUserId(Long userId) {
        DynamicObject job = jobRow(getUser(userId), null);
        DynamicObject dept = job == null ? null : job.getDynamicObject("dpt");
        return dept == null ? null : CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dept));
    }

    public static Map<String, Object> getUserMap(Long userId) {
        return getUserMap(userId, null, true);
    }

    /** See getUserMap(Long, Long, boolean, Long); the main job when the user has no row in the department. */
    public static Map<String, Object> getUserMap(Long userId, Long deptId, boolean fromCache) {
        return getUserMap(userId, deptId, fromCache, null);
    }

    /**
     * The user as a map: id, number, name (as stored), tel, email, org (the department, a DynamicObject) and
     * applierpositionstr, taken from the user's row in the department, else the row with the
     * position, else the main job. fromCache reads the user through the cache. Empty for an
     * unknown user.
     */
    public static Map<String, Object> getUserMap(Long userId, Long deptId, boolean fromCache, Long positionId) {
        Map<String, Object> map = new HashMap<>(8);
        if (userId == null) {
            return map;
        }
        DynamicObject user = fromCache ? getUser(userId) : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return map;
        }
        map.put("id", userId);
        map.put("number", user.getString("number"));
        map.put("name", user.get("name"));
        map.put("tel", user.getString("phone"));
        map.put("email", user.containsProperty("email") ? user.getString("email") : null);
        DynamicObject job = deptId == null || deptId == 0L ? null : rowWith(user, "dpt", deptId);
        job = job == null && positionId != null ? rowWith(user, "position", positionId) : job;
        job = job == null ? jobRow(user, null) : job;
        if (job != null) {
            map.put("org", job.getDynamicObject("dpt"));
            String position = job.containsProperty("position") ? job.getString("position") : null;
            map.put("applierpositionstr", position == null ? "" : position);
        }
        return map;
    }

    /** The record of the entity with the id; null when there is none. */
    public static DynamicObject getObjById(String entity, Object id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Calendar days from start to end, both counted (e.g. the 1st to the 3rd is 3); 0 without both dates. */
    public static Long calcDays(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        long days = ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end)) + 1;
        return Math.max(days, 0L);
    }

    /** Nights of a hotel stay from check-in to check-out (e.g. the 1st to the 3rd is 2); 0 without both dates. */
    public static Long calcHotelNightDays(Date checkIn, Date checkOut) {
        if (checkIn == null || checkOut == null) {
            return 0L;
        }
        return Math.max(ChronoUnit.DAYS.between(toLocalDate(checkIn), toLocalDate(checkOut)), 0L);
    }

    /** The MD5 of the UTF-8 text as upper-case hex. */
    public static String getMD5(String text) {
        return MD5.getMD5Sign(text);
    }

    /** Where the bill's company shows the cost bearers (expensesassumeshowtypes: "1" head, "2" entries, "3" by cost department). */
    public static String getBillCostOrgShowType(IFormView view) {
        IDataModel model = view.getModel();
        Long companyId = model.getProperty("company") == null ? null : ErCommonUtils.getPk(model.getValue("company"));
        return companyId == null ? null : String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(companyId));
    }

    /**
     * Fills the fields of a trip apply bill that repeat others: the approved amount from the
     * amount, and each trip row's amount from its expense rows.
     */
    public static void executeRedundancyField(DynamicObject bill) {
        if (bill.containsProperty("tripentry")) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                if (trip.containsProperty("tripamount") && trip.containsProperty("entryentity")) {
                    BigDecimal sum = BigDecimal.ZERO;
                    DynamicObjectCollection rows = trip.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : rows) {
                        BigDecimal amount = row.containsProperty("entryamount") ? row.getBigDecimal("entryamount") : null;
                        sum = amount == null ? sum : sum.add(amount);
                    }
                    trip.set("tripamount", sum);
                }
            }
        }
        if (bill.containsProperty("approveamount") && bill.containsProperty("amount")) {
            bill.set("approveamount", bill.getBigDecimal("amount"));
        }
    }

    /** The rate from the source to the target currency for the company on the date (direct quote); null when none. */
    public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long companyId, Date date) {
        Map<String, Object> map = findRate(sourceCurrencyId, targetCurrencyId, companyId, date);
        return map.isEmpty() ? null : directRate(map);
    }

    /**
     * As above, for a row of a bill (the row's own cost company, "entrycostcompany", picks the
     * rate table); type says which kind of row it is and is only logged.
     */
    public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long companyId,
            Object row, Date date, int type) {
        Long orgId = rowCostCompany(row);
        Map<String, Object> map = findRate(sourceCurrencyId, targetCurrencyId, orgId != null ? orgId : companyId, date);
        log.info("exchange rate, row type " + type + ": " + map);
        return map.isEmpty() ? null : directRate(map);
    }

    /** "exchangeRate" and "quoteType" from the source to the target currency; empty when no rate is found. */
    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Object costCompany, Long sourceCurrencyId,
            Long targetCurrencyId, Object bizDate) {
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        return findRate(sourceCurrencyId, targetCurrencyId, costCompanyId != null ? costCompanyId : companyId, toDate(bizDate));
    }

    /**
     * As above for a row of a bill: the cost company given, else the row's own
     * ("entrycostcompany"), else the company picks the rate table. type says which kind of row
     * it is (0 expense, 1 trip, 2 trip detail, 5 standard currency) and is only logged.
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long sourceCurrencyId,
            Long targetCurrencyId, DynamicObject row, Object bizDate, int type) {
        Long orgId = ErCommonUtils.getPk(costCompany);
        if (orgId == null) {
            orgId = rowCostCompany(row);
        }
        if (orgId == null) {
            orgId = ErCommonUtils.getPk(company);
        }
        Map<String, Object> map = findRate(sourceCurrencyId, targetCurrencyId, orgId, toDate(bizDate));
        log.info("exchange rate, row type " + type + ": " + map);
        return map;
    }

    /**
     * Whether the user may book travel before the apply bill is approved, under the booking
     * control type: "0" everyone may, "1" only users on the enabled white list
     * (er_businesswhitelist), anything else nobody.
     */
    public static boolean noApprovaWhiteList(Long userId, String controlType) {
        if ("0".equals(controlType)) {
            return true;
        }
        return "1".equals(controlType) && userId != null && QueryServiceHelper.exists("er_businesswhitelist",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)});
    }

    /** Pushes a submitted, not yet approved apply bill to the supplier when its applier may book without approval. */
    public static void noApprovalPush(Long userId, String billNo, String billId, String server, String syncStatus) {
        if (!mayBookBeforeApproval(userId)) {
            log.info("商旅集成,申请单" + billNo + "未审批,申请人" + userId + "不可免审批预订,不同步到" + server);
            return;
        }
        TripCommonUtil.reqPush(billNo, billId, server, syncStatus);
    }

    /** Pushes an approved or closed apply bill to the supplier. */
    public static void approvalAndCloseBillPush(Long userId, String billNo, String billId, String server, String syncStatus) {
        log.info("商旅集成,同步申请单" + billNo + ",申请人" + userId + ",服务商" + server);
        TripCommonUtil.reqPush(billNo, billId, server, syncStatus);
    }

    /**
     * Pushes a daily vehicle apply bill to a supplier that takes it through field mappings
     * (GAODE, TONGCHENG, CHENGXI). syncStatus "1" is a submitted bill, sent only when the applier
     * may book before approval; "2" an approved or changed one. A bill synced before is sent as
     * an update.
     */
    public static void dailyVehicleBillPush(Long applierId, String billNo, String billId, String server, String syncStatus) {
        if ("1".equals(syncStatus) && !mayBookBeforeApproval(applierId)) {
            log.info("商旅集成,用车申请单" + billNo + "未审批,申请人" + applierId + "不可免审批预订,不同步到" + server);
            return;
        }
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("id", billId);
        params.put("billno", billNo);
        params.put("status", syncStatus);
        if (Supplier.GAODE.name().equals(server)) {
            boolean synced = QueryServiceHelper.exists("er_tripsync_datamapping",
                    new QFilter[] {new QFilter("innerdataid", "=", Long.parseLong(billId))});
            GtripFieldMappingInvoke.syncDailyVehicleBill(null, synced ? "2" : "1", params);
        } else if (Supplier.TONGCHENG.name().equals(server)) {
            TripCommonUtil.invoke(server, "er_dailyvehiclebill", null, TripMappingNumber.DTG_SYNC_VEHICLE.getCode(), params);
        } else {
            TripCommonUtil.invoke(server, "er_dailyvehiclebill", null, null, params);
        }
    }

    /** The user's row in the department, else the main job (not part-time), else the first row; null when none. */
    static DynamicObject jobRow(DynamicObject user, Long deptId) {
        if (user == null || !user.containsProperty("entryentity")) {
            return null;
        }
        DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        if (deptId != null && deptId != 0L) {
            DynamicObject row = rowWith(user, "dpt", deptId);
            if (row != null) {
                return row;
            }
        }
        for (DynamicObject row : rows) {
            if (!row.getBoolean("ispartjob")) {
                return row;
            }
        }
        return rows.get(0);
    }

    private static DynamicObject rowWith(DynamicObject user, String field, Long id) {
        if (user == null || !user.containsProperty("entryentity")) {
            return null;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            if (id.equals(ErCommonUtils.getPk(row.get(field)))) {
                return row;
            }
        }
        return null;
    }

    private static boolean mayBookBeforeApproval(Long userId) {
        Long companyId = getCompanyIdByUserId(userId);
        return noApprovaWhiteList(userId, SystemParamterUtil.getTripReserveControlType(companyId));
    }

    private static Long rowCostCompany(Object row) {
        if (row instanceof DynamicObject && ((DynamicObject) row).containsProperty("entrycostcompany")) {
            return ErCommonUtils.getPk(((DynamicObject) row).get("entrycostcompany"));
        }
        return null;
    }

    private static Map<String, Object> findRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        Map<String, Object> result = new HashMap<>(4);
        if (sourceCurrencyId == null || targetCurrencyId == null || sourceCurrencyId == 0L || targetCurrencyId == 0L) {
            return result;
        }
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", "0");
            return result;
        }
        Long tableId = orgId == null ? null : ErCommonUtils.getPk(ErCommonUtils.getEMParameter(orgId, "exratetable"));
        DynamicObject best = null;
        boolean reversed = false;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            reversed = pass == 1;
            QFilter filter = new QFilter("sourcecurrency", "=", reversed ? targetCurrencyId : sourceCurrencyId)
                    .and(new QFilter("targetcurrency", "=", reversed ? sourceCurrencyId : targetCurrencyId));
            if (tableId != null) {
                filter.and(new QFilter("exratetable", "=", tableId));
            }
            best = latestInForce(BusinessDataServiceHelper.load(EXRATE_ENTITY,
                    "rate,quotetype,effectdate,expirydate,exratetable", new QFilter[] {filter}), date == null ? new Date() : date);
        }
        if (best == null) {
            return result;
        }
        String quoteType = "1".equals(best.getString("quotetype")) ? "1" : "0";
        if (reversed) {
            quoteType = "1".equals(quoteType) ? "0" : "1";
        }
        result.put("exchangeRate", best.getBigDecimal("rate"));
        result.put("quoteType", quoteType);
        return result;
    }

    private static DynamicObject latestInForce(DynamicObject[] rates, Date date) {
        DynamicObject best = null;
        for (DynamicObject rate : rates) {
            Date effect = rate.getDate("effectdate");
            Date expiry = rate.getDate("expirydate");
            if (rate.getBigDecimal("rate") == null || (effect != null && effect.after(date))
                    || (expiry != null && toLocalDate(expiry).isBefore(toLocalDate(date)))) {
                continue;
            }
            if (best == null || (effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
                best = rate;
            }
        }
        return best;
    }

    private static BigDecimal directRate(Map<String, Object> map) {
        BigDecimal rate = (BigDecimal) map.get("exchangeRate");
        if ("1".equals(map.get("quoteType")) && rate != null && rate.signum() != 0) {
            return BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
        }
        return rate;
    }

    private static Date toDate(Object value) {
        return value instanceof Date ? (Date) value : new Date();
    }

    private static LocalDate toLocalDate(Date date) {
        return ErCommonUtils.getLocalDateFromDate(date);
    }
}
