/*
 * Fills in the daily expense application bill's form id, entry key and entry field setup for
 * AbstractBillOpenApiService, and adds pushing an approved bill to a daily reimbursement bill.
 * pushToReimburse checks that the application bill exists and has status E or G, runs the
 * conversion with auto-save, then re-queries the new bill for its number. Every outcome, including
 * exceptions, is returned as a map with a success flag and either the ids and numbers of both
 * bills or a message.
 */
package kd.fi.er.business.ai.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class DailyApplyBillOpenApiService extends AbstractBillOpenApiService {

    @Override
    protected String getFormId() {
        return "er_dailyapplybill";
    }

    @Override
    protected String getEntryKey() {
        return "expenseentryentity";
    }

    /**
     * 日常申请单分录字段：entrycostdept, entrycostcompany, entrycurrency（带 entry 前缀）
     */
    @Override
    protected void initEntryDefaults(IDataModel model, int row, Object costDept, Object costCompany, Object currency) {
        // Sets cost department, cost company and currency on the given entry row, using this
        // form's entry-prefixed field names.
        model.setValue("entrycostdept", costDept, row);
        model.setValue("entrycostcompany", costCompany, row);
        model.setValue("entrycurrency", currency, row);
    }

    /**
     * 下推日常报销单
     */
    public Map<String, Object> pushToReimburse(Long applyBillId) {
        Map<String, Object> result = new HashMap<>(8);

        // Reads only id, status and bill number, which is all the status check and result need.
        DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill",
                "id,billstatus,billno",
                new QFilter[]{new QFilter("id", "=", applyBillId)});
        if (bill == null) {
            result.put("success", false);
            result.put("message", "apply bill not found: " + applyBillId);
            return result;
        }
        String billStatus = bill.getString("billstatus");
        // Only status E or G may be pushed; any other value, including null, is rejected before
        // conversion.
        if (!"E".equals(billStatus) && !"G".equals(billStatus)) {
            result.put("success", false);
            result.put("message", "apply bill status does not allow push, current status: " + billStatus);
            return result;
        }

        try {
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("er_dailyapplybill");
            pushArgs.setTargetEntityNumber("er_dailyreimbursebill");
            // Auto-save stores the target bill in the same call, and the conversion report
            // supplies the error text used below.
            pushArgs.setAutoSave(true);
            pushArgs.setBuildConvReport(true);
            // Pushes exactly this one source bill.
            pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(applyBillId)));

            ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // A conversion that reports success but yields no target bill is treated as a failure.
            if (!convertResult.isSuccess() || convertResult.getTargetBillIds().isEmpty()) {
                // Uses the first bill report as the message when there is one, otherwise a fixed
                // text.
                String errMsg = convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()
                        ? convertResult.getBillReports().get(0).toString() : "push to reimburse failed";
                result.put("success", false);
                result.put("message", errMsg);
                return result;
            }

            // If several target bills were produced, only the first one is reported.
            Object targetBillId = convertResult.getTargetBillIds().iterator().next();
            DynamicObject reimBill = QueryServiceHelper.queryOne("er_dailyreimbursebill",
                    "id,billno",
                    new QFilter[]{new QFilter("id", "=", targetBillId)});

            result.put("success", true);
            result.put("applyBillId", String.valueOf(applyBillId));
            result.put("applyBillNo", bill.getString("billno"));
            result.put("reimBillId", String.valueOf(targetBillId));
            // An empty bill number is returned when the new bill cannot be read back.
            result.put("reimBillNo", reimBill != null ? reimBill.getString("billno") : "");
        } catch (Exception e) {
            logger.error("pushToReimburse error, applyBillId={}", applyBillId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
