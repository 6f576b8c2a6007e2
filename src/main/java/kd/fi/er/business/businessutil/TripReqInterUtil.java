/*
 * Helpers for trip request interface bills that tell original, change and record bills apart by
 * the biztype field. They query which originals still have a live change bill or a record bill,
 * and block a change while a non-voided downstream loan or card-grid trip reimbursement bill
 * exists. They also check whether the current user may change a bill and recompute header totals
 * after a change. Every method is static and keeps no state; all read through the query or
 * business-data service helpers except setHeadFieldsByChangeBILL, which only writes into the bill
 * passed in.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.BotpPO.downNodeBill;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 出差申请接口单据的工具类
 *
 */
public class TripReqInterUtil {

    /**
     * Values stored in the biztype field; matchTripReqBiztype and the queries below compare them
     * as strings.
     */
    public static final String TRIP_REQU_BIZTYPE_ORIGIN = "1"; // 原始
    public static final String TRIP_REQU_BIZTYPE_CHANGE = "2"; // 变更

    public static final String TRIP_REQU_BIZTYPE_RECORD = "3"; // 记录

    /**
     * 根据传入的值判断接口单据是否匹配单据类型标识：true 匹配视为参数类型标识一致，false：为不一致
     * @param bill 接口单据
     * @param tripreqBiztype 标识
     * @return 1. true 匹配视为参数类型标识一致，2. false：为不一致
     */
    public static boolean matchTripReqBiztype(DynamicObject bill, String tripreqBiztype) {
        // The entity type and the presence of a biztype property are checked first, so bills of
        // other types, or bills without the field, give false instead of failing in getString.
        if (ErEntityTypeUtils.isTripReqBillInter(bill.getDynamicObjectType().getName())
            && bill.getDynamicObjectType().getProperty("biztype") != null) {
            // tripreqBiztype must not be null, because equals is called on it.
            if (tripreqBiztype.equals(bill.getString("biztype")))
                return true;
        }
        return false;
    }

    /**
     * 存在生效的变更单中包含的原始单据id
     * @param entityId 实体标识
     * @param ids id集合
     * @return 匹配biz_type 为2的变更值
     */
    public static Set<Long> existsTripReqChangeIng(String entityId, List ids) {
        // Passes a null excludeId, so no bill is left out of the search.
        return existsTripReqChangeIng(entityId, ids, null);
    }

    /**
     * 匹配单据生效的变更单中包含的原始单据id集合
     * @param entityId 实体标识
     * @param ids id集合
     * @param excludeId : 要排除的id值
     * @return 匹配biz_type 为2的变更值
     */
    public static Set<Long> existsTripReqChangeIng(String entityId, List ids, Object excludeId) {
        // Ids become strings to match sourcebillid in the in filter, and duplicates collapse: ids
        // 5 and 5L both give the single key "5".
        Set pks = (Set<String>) ids.stream().map(m -> m.toString()).collect(Collectors.toSet());
        QFilter existQfilter = new QFilter("biztype", "=", TRIP_REQU_BIZTYPE_CHANGE);
        // 排除状态为D、E、H、I的变更单
        existQfilter.and(new QFilter("sourcebillid", "in", pks)).and(
            new QFilter("billstatus", "not in", Arrays.asList("D", "E", "H", "I")));
        // Passing the id of the change bill being saved stops it from counting as an existing
        // change of its own original.
        if (excludeId != null) {
            existQfilter.and(new QFilter("id", "!=", excludeId));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityId, "sourcebillid", new QFilter[] {existQfilter});
        // Returns the original ids that already have a live change bill, parsed back to Long;
        // sourcebillid must read as a number or Long.valueOf throws.
        return dynamicObjects.stream().map(m -> Long.valueOf(m.getString("sourcebillid"))).collect(Collectors.toSet());
    }

    /**
     * 存在记录类型的出差申请
     * @param entityId 实体标识
     * @param sourceId : 原始单据id
     * @return 是否存在biz_type 为3的单据
     */
    public static boolean existsTripReqRecord(String entityId, String sourceId) {
        // True when any record-type bill points at sourceId, whatever its status.
        QFilter existQfilter = new QFilter("biztype", "=", TRIP_REQU_BIZTYPE_RECORD);
        existQfilter.and(new QFilter("sourcebillid", "=", sourceId));
        return QueryServiceHelper.exists(entityId, new QFilter[] {existQfilter});
    }

    /**
     * 存在未作废的下游借款单或差旅报销单时返回提示信息，否则返回空串
     * @param entityId 实体标识
     * @param sourceId : 原始单据id
     * @return 提示信息
     */
    public static String existDownBill(String entityId, Long sourceId) {
        // When this config switch is on the downstream check is skipped, and the empty string
        // means the change is allowed.
        boolean novalidate = ErStdConfig.getBoolean("er_tripreqbillinter_change_no_validate_downbill");
        if (novalidate) {
            return "";
        }
        // Only direct downstream links of the one source id are looked at, not further
        // generations.
        Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil.getDirectTrackDownBills(entityId, new Long[] {sourceId});
        boolean existValidRangeBill =
            directTrackDownBills.values().stream().flatMap(Collection::stream).anyMatch(downbill -> {
                String entityKey = downbill.getTableDefine().getEntityKey();
                QFilter qFilter = new QFilter("id", "=", downbill.getPk());
                // 单据不为作废
                qFilter.and(new QFilter("billstatus", "!=", ErBillStatusEnum.H.name()));
                return (ErEntityTypeUtils.isDailyLoanBill(entityKey) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityKey))
                    && QueryServiceHelper.queryOne(entityKey, "id", new QFilter[] {qFilter}) != null;
            });
        if (existValidRangeBill) {
            // A non-empty return is the message to show, while callers read an empty string as no
            // block.
            return ResManager.loadKDString("未借款或未报销的出差申请单才能进行行程变更操作。", "EM-W-377203", "fi-er-business", new Object[0]);
        }
        return "";
    }

    /**
     * 出差申请的变更权限（出行人，同行人及申请人）
     * @param id 单据id
     */
    public static boolean checkTripChangeRight(String entityId, Object id) {
        // Collects the ids of the applier, the projectower rows and the multitravelers rows into
        // one set.
        Set tripTravers = new HashSet(8);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityId, "applier, projectower, multitravelers", new QFilter[] {new QFilter("id", "=", id)});
        // When no bill matches the id the set stays empty and the method returns false.
        if (bill != null) {
            tripTravers.add(ErCommonUtils.getPk(bill.get("applier")));
            DynamicObjectCollection collection = bill.getDynamicObjectCollection("projectower");
            if (collection != null) {
                tripTravers.addAll(collection.stream().map(m -> m.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
            collection = bill.getDynamicObjectCollection("multitravelers");
            if (collection != null) {
                tripTravers.addAll(collection.stream().map(m -> m.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
        }
        // The user may change the bill only when their id is the applier or appears in either
        // multi-select collection.
        return tripTravers.contains(RequestContext.get().getCurrUserId());
    }

    /**
     * 出差总金额=entrys.amount,出差天数 = 分录的出行天数和
     * @param sourceBill 原始单据
     */
    public static void setHeadFieldsByChangeBILL(DynamicObject sourceBill) {
        // The header amount is rebuilt from the entryamount values of the entryentity rows under
        // tripentry.
        BigDecimal amount = AmountUtils.getEntryAmount(sourceBill, "tripentry", "entryentity", "entryamount");
        sourceBill.set("amount", amount);

        // 冗余字段赋值
        CommonServiceHelper.executeRedundancyField(sourceBill);

        // 出差天数
        int planDays = TripBillTravelerUtils.calPlanDaycount(sourceBill);
        // plandays is overwritten with the travel days computed from the bill's trip rows.
        sourceBill.set("plandays", planDays);

    }
}
