/*
 * Open-API writes on the international trip request.
 */
package kd.fi.er.business.ai.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;
import kd.fi.er.business.businessutil.TripReqInterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Open-API writes on the international trip request: submit, unsubmit, invalid, and pushing an
 * audited request to a trip change or a loan bill.
 */
public class TripReqBillOpenApiService extends AbstractBillOpenApiService {

    /**
     * Target of pushLoanBill; a change bill is pushed to the request's own form id.
     */
    private static final String LOAN_BILL = "er_dailyloanbill";

    @Override
    protected String getFormId() {
        // This form id is also the source entity of every push below.
        return BillTypeRegistry.getFormId(BillTypeRegistry.TRIP_REQ_INTER);
    }

    @Override
    protected String getEntryKey() {
        // Entry key the base class uses when submitBill adds new rows.
        return "tripentry";
    }

    /** Pushes the audited request to a change bill, unless a live loan or reimbursement follows it. */
    public Map<String, Object> pushChangeBill(Long billId) {
        // Any non-empty text from existDownBill blocks the push and becomes the failure message;
        // only an empty answer lets the request be pushed to its own form.
        String blocked = TripReqInterUtil.existDownBill(getFormId(), billId);
        if (StringUtils.isNotEmpty(blocked)) {
            return fail(blocked);
        }
        return push(billId, getFormId());
    }

    /**
     * No downstream check is made here; only the status check in push applies.
     */
    public Map<String, Object> pushLoanBill(Long billId) {
        return push(billId, LOAN_BILL);
    }

    private Map<String, Object> push(Long billId, String targetEntity) {
        // Only id, billstatus and billno are read; billno is echoed back as sourceBillNo.
        DynamicObject bill = QueryServiceHelper.queryOne(getFormId(), "id,billstatus,billno",
                new QFilter[]{new QFilter("id", "=", billId)});
        if (bill == null) {
            return fail("trip request not found: " + billId);
        }
        String billStatus = bill.getString("billstatus");
        // Only status "E" may be pushed; any other value, including null, fails with the current
        // status in the message.
        if (!"E".equals(billStatus)) {
            return fail("trip request status does not allow push, current status: " + billStatus);
        }
        try {
            // Auto-save stores the target bill in the same call, and the conversion report
            // supplies the failure text read below; the single selected row is the request itself.
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(getFormId());
            pushArgs.setTargetEntityNumber(targetEntity);
            pushArgs.setAutoSave(true);
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(billId)));
            ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // A success flag with no target ids still counts as failure; the message is the first
            // bill report as text, or "push failed" when there is none.
            if (!convertResult.isSuccess() || convertResult.getTargetBillIds().isEmpty()) {
                String errMsg = convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()
                        ? convertResult.getBillReports().get(0).toString() : "push failed";
                return fail(errMsg);
            }
            // Only the first target id is used, even if the push created several bills.
            Object targetBillId = convertResult.getTargetBillIds().iterator().next();
            DynamicObject target = QueryServiceHelper.queryOne(targetEntity, "id,billno",
                    new QFilter[]{new QFilter("id", "=", targetBillId)});
            Map<String, Object> result = new HashMap<>(8);
            result.put("success", true);
            result.put("sourceBillId", String.valueOf(billId));
            result.put("sourceBillNo", bill.getString("billno"));
            result.put("targetBillId", String.valueOf(targetBillId));
            // A target that cannot be re-read gives an empty billno instead of a failure.
            result.put("targetBillNo", target != null ? target.getString("billno") : "");
            return result;
        } catch (Exception e) {
            // Exceptions from the push are logged and returned as a failure carrying the
            // exception's message.
            logger.error("push error, billId={}, target={}", billId, targetEntity, e);
            return fail(e.getMessage());
        }
    }
}
