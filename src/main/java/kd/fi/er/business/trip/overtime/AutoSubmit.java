/*
 * Submits the reimbursement bills of overtime orders.
 */
package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Submits the reimbursement bills of overtime orders: each pending entry that has a reimbursement
 * bill gets it submitted once; entries without one fail. Every outcome is logged.
 */
public class AutoSubmit {

    /**
     * Every submit in this class targets this form, by primary key.
     */
    private static final String REIMBURSE_BILL = "er_tripreimbursebill";

    /**
     * Both lists only grow: submit neither clears entries nor log, so a second call logs each
     * entry again by its new status.
     */
    private final List<AutoSubmitEntry> entries = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    public void addEntry(AutoSubmitEntry entry) {
        entries.add(entry);
    }

    public List<String> getLog() {
        return log;
    }

    /**
     * The first pass screens the entries and groups the pending ones by bill; the second submits
     * each distinct bill once.
     */
    public void submit() {
        Map<Long, List<AutoSubmitEntry>> byBill = new LinkedHashMap<>();
        for (AutoSubmitEntry entry : entries) {
            // An entry that is no longer pending, whether failed or submitted, is only logged with
            // its messages.
            if (entry.getStatus() != 0) {
                log.add(entry.getOrdernum() + ": " + String.join(";", entry.getErrMsgs()));
                continue;
            }
            // A key of zero or less means the request bill has no reimbursement bill, so the entry
            // fails without a submit.
            if (entry.getReimBillPk() <= 0L) {
                entry.setStatus(1);
                entry.getErrMsgs().add(ResManager.loadKDString("未找到出差申请单关联的差旅报销单。", "AutoSubmit_0", "fi-er-business"));
                log.add(entry.getOrdernum() + ": " + String.join(";", entry.getErrMsgs()));
                continue;
            }
            // LinkedHashMap keeps first-seen order: keys 7, 9, 7 give two submits, bill 7 first,
            // carrying two entries.
            byBill.computeIfAbsent(entry.getReimBillPk(), k -> new ArrayList<>()).add(entry);
        }
        for (Map.Entry<Long, List<AutoSubmitEntry>> bill : byBill.entrySet()) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", REIMBURSE_BILL,
                    new Object[]{bill.getKey()}, OperateOption.create());
            // A null result counts as a failure and adds an empty message.
            boolean success = result != null && result.isSuccess();
            for (AutoSubmitEntry entry : bill.getValue()) {
                // All entries sharing a bill take that bill's one outcome.
                entry.setStatus(success ? 2 : 1);
                if (!success) {
                    entry.getErrMsgs().add(result == null ? "" : result.getMessage());
                }
                log.add(entry.getOrdernum() + " " + entry.getReqBillNo() + " " + entry.getReimBillNo() + ": "
                        + (success ? "submitted" : String.join(";", entry.getErrMsgs())));
            }
        }
    }
}
