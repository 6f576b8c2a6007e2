/*
 * Fires the daily reimbursement bill's events through HostRunner and checks the loan fields that a
 * new or changed bill shows. A new bill for company 100 must take the loan check type from that
 * org's system parameter and show the applier's unpaid loan balance. An applier switched later by
 * setValue, followed by another afterBindData, must make the unpaid-loan panel visible.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.mvc.form.ControlImpl;
import kd.fi.er.formplugin.web.DailyReimburseBillEdit;

/** The reimbursement service interface of default methods, run from the daily bill form's events. */
class ReimburseServiceTest {

    @Test
    void aNewBillGetsItsCompanysLoanCheckTypeAndShowsTheAppliersUnpaidLoans() throws Exception {
        // Loan 7 with status E counts toward the unpaid amount while loan 8 with status A does
        // not, so the expected text shows 500 rather than 599.
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"loanchecktype\": \"2\"}],"
                + " \"er_dailyloanbill\": [{\"id\": 7, \"applier\": {\"id\": 1001}, \"currency\": {\"id\": 1}, \"billstatus\": \"E\", \"balanceamount\": 500},"
                + "  {\"id\": 8, \"applier\": {\"id\": 1001}, \"currency\": {\"id\": 1}, \"billstatus\": \"A\", \"balanceamount\": 99}]}}";
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"company\": {\"id\": 100}, \"applier\": {\"id\": 1001},"
                + " \"currency\": {\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2}},"
                + " \"events\": [{\"name\": \"afterCreateNewData\"}, {\"name\": \"afterBindData\"}]}";
        HostRunner.run(DailyReimburseBillEdit.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        assertEquals("2", HostRunner.lastView().getModel().getValue("loanchecktype"));
        // The amount carries the currency sign and its precision of 2, giving ¥500.00.
        assertEquals("¥500.00", ((ControlImpl) HostRunner.lastView().getControl("norepayamount")).getState().get("text"));
    }

    @Test
    void anApplierWithUnpaidLoansPickedLaterShowsThem() throws Exception {
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"er_dailyloanbill\": [{\"id\": 7, \"applier\": {\"id\": 1002}, \"currency\": {\"id\": 1}, \"billstatus\": \"E\", \"balanceamount\": 300}]}}";
        // Applier 1001 has no loans. Only after the switch to 1002, whose loan 7 holds 300, does
        // the second afterBindData run.
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"applier\": {\"id\": 1001},"
                + " \"currency\": {\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2}},"
                + " \"events\": [{\"name\": \"afterBindData\"}, {\"name\": \"setValue\", \"args\": [\"applier\", 1002]}, {\"name\": \"afterBindData\"}]}";
        HostRunner.run(DailyReimburseBillEdit.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        assertEquals(true, ((ControlImpl) HostRunner.lastView().getControl("flex_norepay")).getState().get("visible"));
    }
}
