/*
 * Chooses which reimbursement bill form ("grid" or not) travel bills use, based on a per-company
 * system parameter read through SystemParamterUtil, and keeps stored choices in step with it. One
 * method reloads travel request bills, recomputes each bill's type from its company and saves,
 * inside one transaction, only the bills that changed. Another maps the selected request bills to
 * the entity id of the reimbursement form for desktop or mobile. The companyIsSame overloads count
 * the distinct companies of the selected bills and report true whenever there is not exactly one.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 提供差旅卡片和报表获取当前组织单据类型，
 * 差旅报销单和差旅报销报表关联差旅申请单和通用申请单获取最新报销单类型
 */
public class TripReimburseTypeControlUtils {

    /**
     *
     * @param reqBillBillIds
     * 按申请单所属公司的参数刷新差旅申请单的报销单类型
     *
     */
    @SdkDeprecated
    public static void setTripReqBillReimType(List<Long> reqBillBillIds) {
        // An empty list loads and saves nothing.
        if (!reqBillBillIds.isEmpty()) {
            String entityId = "er_tripreqbill";
            DynamicObject[] selectedBills = BusinessDataServiceHelper.load(entityId, "company,tripreimbursetype", new QFilter[]{new QFilter("id", "in", reqBillBillIds)});
            // Maps each bill id to the type that its company's parameter currently gives.
            Map<Long, String> maps = Maps.newHashMapWithExpectedSize(selectedBills.length);
            for (DynamicObject bill : selectedBills) {
                maps.put((Long) bill.getPkValue(),
                        SystemParamterUtil.getTripReimburseType((Long) bill.getDynamicObject("company").getPkValue()));
            }
            // Only bills whose stored type differs from the computed one are changed and saved, so
            // repeated calls with unchanged parameters write nothing.
            List<DynamicObject> needUpdateBills = Arrays.stream(selectedBills).filter(entry -> !StringUtils
                    .equals(entry.getString("tripreimbursetype"),
                            maps.get(entry.getPkValue()))).collect(Collectors.toList());
            if (!needUpdateBills.isEmpty()) {
                needUpdateBills.forEach(bill -> {
                    bill.set("tripreimbursetype", maps.get(bill.getPkValue()));
                });
                try {
                    // The update runs in a required transaction. An update failure marks it for
                    // rollback and is rethrown wrapped, and the finally block always closes the
                    // handle, adding any close failure to the original error as a suppressed
                    // exception.
                    TXHandle txHandle = TX.required();
                    Throwable e = null;
                    try {
                        try {
                            SaveServiceHelper.update(needUpdateBills.toArray(new DynamicObject[0]));
                        } catch (Exception updateException) {
                            txHandle.markRollback();
                            throw new RuntimeException(updateException);
                        }
                    } catch (Throwable thrown) {
                        e = thrown;
                        throw thrown;
                    } finally {
                        if ((txHandle == null) || (e == null)) {
                            if (txHandle != null)
                            {
                                txHandle.close();
                            }
                        }
                        else {
                            try {
                                txHandle.close();
                            } catch (Throwable closeException) {
                                e.addSuppressed(closeException);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every failure reaches the caller as a RuntimeException, so an update error
                    // arrives wrapped twice.
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * @param selectedIds
     * @return
     * 校验差旅报销单批量联查差旅申请单列表，是否存在申请单公司不一致情况
     */
    @SdkDeprecated
    public static boolean companyIsSame(List<Long> selectedIds) {
        // Returns true when the selected request bills have zero distinct companies or more than
        // one, and false only when they all share one. For example, companies 1, 1 and 2 give {1,
        // 2} and true.
        QFilter qFilter = new QFilter("id", "in", selectedIds);
        DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_tripreqbill", "company", new QFilter[]{qFilter});
        Set<Long> companyIdSet = selectedBills.stream().map(v -> ErCommonUtils.getPk(v.getLong("company"))).collect(Collectors.toSet());
        if (companyIdSet != null && companyIdSet.size() != 1) {
            return true;
        }
        return false;
    }

    /**
     * 校验指定实体的所选单据是否存在公司不一致情况
     *
     * @param selectedIds 单据ID
     * @param entityId 实体标识
     * @return 公司不唯一时为 true
     */
    public static boolean companyIsSame(List<Long> selectedIds, String entityId) {
        // Applies the same rule as the other overload, but on the given entity; an id list that
        // matches no bills also returns true.
        QFilter qFilter = new QFilter("id", "in", selectedIds);
        DynamicObjectCollection selectedBills = QueryServiceHelper.query(entityId, "company", new QFilter[]{qFilter});
        Set<Long> companyIdSet = selectedBills.stream().map(v -> ErCommonUtils.getPk(v.getLong("company"))).collect(Collectors.toSet());
        if (companyIdSet != null && companyIdSet.size() != 1) {
            return true;
        }
        return false;
    }

    /**
     * 提供差旅申请单获取当前选择单据类型
     * @param selectedIds 差旅申请单ID
     * @param isMob 是否移动端
     * @return 报销单实体标识
     */
    @SdkDeprecated
    public static String getTripReqBillReimType(List<Long> selectedIds, boolean isMob) {

        //1 过滤单据集合预处理
        QFilter qFilter = new QFilter("id", "in", selectedIds);
        // Only when no domestic travel request matches are the ids tried against the international
        // entity. Any match there returns the card-grid reimbursement form, whatever isMob is.
        DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_tripreqbill", "company", new QFilter[]{qFilter});


        //1.1 未查到差旅申请单时，查国际差旅申请单
        if (selectedBills.isEmpty()) {
            selectedBills = QueryServiceHelper.query("er_tripreqbill_inter", "company", new QFilter[]{qFilter});
            if (!selectedBills.isEmpty()) {
                return "er_tripreimburse_cardgrid";
            }
        }
        String type = "";
        // Several bills use the current user's setting instead of any one company's; a single bill
        // uses its company's setting. If nothing matched, type keeps its initial value and the
        // non-grid forms below are chosen.
        if (selectedBills != null && !selectedBills.isEmpty())
            if (selectedBills.size() > 1) {
                type = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
            } else {
                Long companyId = selectedBills.get(0).getLong("company");
                type = SystemParamterUtil.getTripReimburseType(companyId);
            }
        //2 过滤返回
        if (!isMob) {
            // Only the exact value "grid" selects a grid form; every other value selects the
            // standard bill form.
            if (StringUtils.equals(type, "grid")) {
                return "er_tripreimbill_grid";
            } else {
                return "er_tripreimbursebill";
            }
        } else {
            if (StringUtils.equals(type, "grid")) {
                return "er_tripreim_grid_mb";
            } else {
                return "er_tripreimbursebill_mob";
            }
        }
    }
}
