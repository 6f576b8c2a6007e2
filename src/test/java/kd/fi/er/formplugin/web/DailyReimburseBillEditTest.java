package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The daily bill's head: an edited expense amount is the row's approved amount, and the head's is the rows' sum. */
class DailyReimburseBillEditTest {

    @Test
    void anEditedExpenseAmountRollsUpToTheHeadsApprovedAmount() throws Exception {
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"approveamount\": 388, \"expenseentryentity\": ["
                + " {\"id\": 1, \"expenseamount\": 88, \"expeapproveamount\": 88}, {\"id\": 2, \"expenseamount\": 300, \"expeapproveamount\": 300}]},"
                + " \"events\": [{\"name\": \"setValue\", \"args\": [\"expenseamount\", 250.00, 1]}]}";
        DynamicObject bill = (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}}"), JSON.parseObject(input));

        assertEquals(0, new BigDecimal("250").compareTo(bill.getDynamicObjectCollection("expenseentryentity").get(1).getBigDecimal("expeapproveamount")));
        assertEquals(0, new BigDecimal("338").compareTo(bill.getBigDecimal("approveamount")));
    }

    /** J91: the billing-pool picker opens for the cost company's pool, and the two picked records become rows. */
    @Test
    void twoPickedBillingPoolRecordsBecomeTheBillsRows() throws Exception {
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + " \"er_bd_billingpoolcfg\": [{\"id\": 5, \"enable\": \"1\", \"createorg\": {\"id\": 100}}],"
                + " \"er_billingpool\": [{\"id\": 11, \"totalamount\": 80, \"taxamount_invoice\": 4.53}, {\"id\": 12, \"totalamount\": 20}]},"
                + " \"fields\": {\"er_dailyreimbursebill\": {\"costcompany\": {\"entity\": \"bos_org\"}, \"approveamount\": {\"type\": \"amount\"},"
                + " \"expenseentryentity.expenseamount\": {\"type\": \"amount\"}, \"expenseentryentity.expeapproveamount\": {\"type\": \"amount\"},"
                + " \"expenseentryentity.taxamount\": {\"type\": \"amount\"}}}}";
        String input = "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"costcompany\": {\"id\": 100}},"
                + " \"events\": [{\"name\": \"click\", \"args\": [\"importbilling\"]}]}";
        DynamicObject bill = (DynamicObject) HostRunner.run(DailyReimburseBillEdit.class.getName(), JSON.parseObject(data), JSON.parseObject(input));
        ListSelectedRowCollection picked = new ListSelectedRowCollection(); // the picker closes with two rows
        picked.add(new ListSelectedRow(11L));
        picked.add(new ListSelectedRow(12L));
        FormView view = HostRunner.lastView();
        view.getService(FormViewPluginProxy.class).fire(p -> p.closedCallBack(new ClosedCallBackEvent(view, "importbilling", picked)));

        Map<?, ?> picker = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("er_select_billingpool", picker.get("billFormId"));
        assertEquals(List.of("80", "20"), bill.getDynamicObjectCollection("expenseentryentity").stream()
                .map(r -> r.getBigDecimal("expenseamount").stripTrailingZeros().toPlainString()).toList());
        assertEquals("4.53", bill.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("taxamount").toPlainString());
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("approveamount")));
    }
}
