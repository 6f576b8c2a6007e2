/*
 * Checks used when write-offs are fed back against loan or prepayment bills. validateSingleBill
 * follows a source bill through the BOTP tracker to its downstream cas_paybill records and
 * requires every one of them to have a payment type flagged ispartpayment. In core-info mode it
 * also requires at least one entry to carry the source bill number and entity.
 * validateSingleBillNoConflict makes sure the write-off rows and the newly added bill numbers all
 * refer to a single bill. Both methods keep no state and return a localized message, or null when
 * the check passes.
 */
package kd.fi.er.business.pub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 反写冲销单校验工具类
 *
 */
public class WriteoffPaybillCheckUtil {

    /**
     * 单张来源单据 校验关联的付款单付款类型是否“参与应付结算”
     *
     * @param srcEntityName  来源单据实体
     * @param srcBillId      来源单据内码
     * @param srcBillNo      来源单据编号
     * @param coreInfoMode   是否核心信息模式：true-只有核心信息模式校验下游付款单是否携带了正确的核心单据信息
     * @return 错误信息（无错误返回 null）
     */
    public static String validateSingleBill(String srcEntityName, Long srcBillId, String srcBillNo,
                                            boolean coreInfoMode) {
        // 下游付款单
        DynamicObject[] paybills = new DynamicObject[0];
        // The tracker returns downstream bill ids keyed by entity name. Only the "cas_paybill" ids
        // are used.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(srcEntityName, new Long[]{srcBillId});
        HashSet<Long> paybillIds = targetBills == null ? null : targetBills.get("cas_paybill");
        if (paybillIds != null && !paybillIds.isEmpty()) {
            paybills = BusinessDataServiceHelper.load("cas_paybill",
                    "id,billno,paymenttype.ispartpayment,entry.e_corebillno,entry.e_corebilltype",
                    new QFilter[]{new QFilter("id", "in", paybillIds.toArray(new Long[0]))});
        }
        // The array stays empty when the tracker finds nothing or no cas_paybill ids. That case
        // gets the same message as a wrong payment type.
        if (paybills.length == 0) {
            return buildNoPaybillMsg(srcBillNo);
        }
        List<DynamicObject> validPaybills = new ArrayList<>(paybills.length);
        // The check fails fast: one payment bill without a payment type, or with ispartpayment
        // false, rejects the whole source bill. After the loop, validPaybills therefore holds
        // every loaded bill.
        for (DynamicObject paybill : paybills) {
            DynamicObject paymentType = paybill.getDynamicObject("paymenttype");
            if (paymentType == null || !paymentType.getBoolean("ispartpayment")) {
                return buildNoPaybillMsg(srcBillNo);
            }
            validPaybills.add(paybill);
        }
        // 核心信息模式下，检查下游付款单分录是否正确携带来源单据核心信息
        if (coreInfoMode) {
            // One matching entry on any payment bill is enough. Both loops break once it is found.
            boolean coreInfoCarried = false;
            for (DynamicObject paybill : validPaybills) {
                DynamicObjectCollection entries = paybill.getDynamicObjectCollection("entry");
                if (entries == null) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    // Both values must match. An entry that carries the right number with another
                    // bill type does not count. Because the comparison uses Objects.equals, a null
                    // number matches a null srcBillNo.
                    if (Objects.equals(entry.getString("e_corebillno"), srcBillNo)
                            && Objects.equals(entry.getString("e_corebilltype"), srcEntityName)) {
                        coreInfoCarried = true;
                        break;
                    }
                }
                if (coreInfoCarried) {
                    break;
                }
            }
            if (!coreInfoCarried) {
                return ResManager.loadKDString("借款单/预付单对应的付款单没有正确携带核心单据号、核心单据类型",
                        "WriteoffPaybillCheckUtil_1", "fi-er-business");
            }
            // Core-info mode passes here, and non-core-info mode passes at the return below after
            // only the payment-type check.
            return null;
        }
        return null;
    }

    /**
     * The message text depends on ErCommonUtils.isXkModeType. The source bill number fills the %s
     * in either text.
     */
    private static String buildNoPaybillMsg(String srcBillNo) {
        // XK模式下提示付款用途，否则提示付款类型
        if (ErCommonUtils.isXkModeType()) {
            return String.format(ResManager.loadKDString("预付单/借款单%s下游没有付款单或者付款单的付款用途没有参与应付结算",
                    "WriteoffPaybillCheckUtil_2", "fi-er-business"), srcBillNo);
        }
        return String.format(ResManager.loadKDString("预付单/借款单%s下游没有付款单或者付款单的付款类型没有参与应付结算",
                "WriteoffPaybillCheckUtil_0", "fi-er-business"), srcBillNo);
    }

    /**
     * 单张来源单据 校验冲销明细只能对应同一张借款单/预付单
     *
     * @param existingWriteoffEntries 已存在的冲销明细行
     * @param newBillNos              新增的借款单/预付单号码（同一来源单据下）
     * @return 错误信息（无错误返回 null）
     */
    public static String validateSingleBillNoConflict(DynamicObjectCollection existingWriteoffEntries,
                                                      Set<String> newBillNos) {
        // Having no new numbers is never a conflict, whatever the existing rows hold.
        if (newBillNos == null || newBillNos.isEmpty()) {
            return null;
        }
        // 新增单据号码内部不能有多个不同值
        Set<String> validNewBillNos = new HashSet<>();
        // Null and empty numbers are ignored, so {"A", ""} counts as the single number A.
        for (String billNo : newBillNos) {
            if (billNo != null && !billNo.isEmpty()) {
                validNewBillNos.add(billNo);
            }
        }
        // Two different new numbers, such as {A, B}, are rejected before the existing rows are
        // read.
        if (validNewBillNos.size() > 1) {
            return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                    "WriteoffPaybillCheckUtil_3", "fi-er-business");
        }
        // 收集已存在冲销明细中的单据号码
        Set<String> existingBillNos = new HashSet<>();
        if (existingWriteoffEntries != null && !existingWriteoffEntries.isEmpty()) {
            for (DynamicObject entry : existingWriteoffEntries) {
                // Existing rows name their bill in loanbillnov1. Empty values are skipped, as for
                // the new numbers.
                String billNo = entry.getString("loanbillnov1");
                if (billNo != null && !billNo.isEmpty()) {
                    existingBillNos.add(billNo);
                }
            }
        }
        // When no existing row names a bill, any single new number is accepted.
        if (existingBillNos.isEmpty()) {
            return null;
        }
        // 新增单据号码必须已存在于冲销明细中
        for (String newBillNo : validNewBillNos) {
            if (!existingBillNos.contains(newBillNo)) {
                return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                        "WriteoffPaybillCheckUtil_3", "fi-er-business");
            }
        }
        // 合并后只能有一个单据号码
        Set<String> allBillNos = new HashSet<>(existingBillNos);
        allBillNos.addAll(validNewBillNos);
        // This catches existing rows that already name more than one bill. Example: existing {A,
        // B} and new {A} pass the loop above, but the merged set has size 2 and is rejected.
        if (allBillNos.size() > 1) {
            return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                    "WriteoffPaybillCheckUtil_3", "fi-er-business");
        }

        return null;
    }
}
