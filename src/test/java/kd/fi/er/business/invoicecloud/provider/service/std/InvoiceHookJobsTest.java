/*
 * Calls each std invoice-import hook by class name through HostRunner and reads back the argument
 * list as it stands after the call, so a hook's changes to its arguments or to the form record can
 * be asserted. Arguments given as JSON arrive as the hook's parameter objects, and null and index
 * values pass through as given. One test instead runs the AI daily-reimbursement generate action
 * end to end, with the after-expense hook registered on the provider, and reads the stored bill.
 * The store, the journal and the request context are reset before each test.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.ai.cosmic.action.CosmicDailyReimburseBillGenerateAction;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/** The standard invoice-import hooks, called as the import calls them (void: the arguments after the call). */
class InvoiceHookJobsTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        // A fresh RequestContext per test keeps one test's context from reaching the next.
        RequestContext.set(new RequestContext());
    }

    /**
     * Returns the argument list after the call. The records seed only the entity rows a hook looks
     * up, and most tests pass none.
     */
    private static List<?> run(Class<?> hook, String records, String input) throws Exception {
        return (List<?>) HostRunner.run(hook.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": " + records + "}"), JSON.parseObject(input));
    }

    @Test
    void beforeCreateInvoiceEntryTurnsOffOffsetWhenEveryLineIsFruitAndTraffic() throws Exception {
        // Both goods names contain fruit and traffic, and isOffset starts true; the test expects
        // it to be false afterwards.
        List<?> given = run(BeforeCreateInvoiceEntryServiceImpl.class, "{}", "{\"method\": \"beforeCreateInvoiceEntry\", \"args\": [null, null,"
                + " {\"isOffset\": true, \"invoiceItemEntryBOs\": [{\"goodsName\": \"fruit for traffic staff\"}, {\"goodsName\": \"traffic fruit\"}]}, 0]}");
        assertFalse(((InvoiceEntryBO) given.get(2)).getIsOffset());
    }

    @Test
    void afterCreateInvoiceEntryTicksIstransForTrainTickets() throws Exception {
        // A public reimbursement bill with one invoice row whose istrans is 0, and an invoice of
        // type 9.
        List<?> given = run(IAfterCreateInvoiceInfoServiceImpl.class, "{}", "{\"method\": \"afterCreateInvoiceEntry\","
                + " \"formId\": \"er_publicreimbursebill\", \"record\": {\"id\": 1, \"invoiceentry\": [{\"id\": 11, \"istrans\": \"0\"}]},"
                + " \"args\": [null, {\"invoiceType\": \"9\"}, 0]}");
        DynamicObject bill = (DynamicObject) given.get(1);
        // Index 1 of the returned list is read as the bill, and its first invoice row is expected
        // to hold istrans 1 after the call.
        assertEquals("1", bill.getDynamicObjectCollection("invoiceentry").get(0).getString("istrans"));
    }

    @Test
    void beforeCreateTripExpenseEntryPutsTheRowCommentIntoTheRemark() throws Exception {
        // Trip row 11 holds one expense detail whose comment is taxi to airport. The
        // ExpenseEntryBO is the fourth argument, with remark old.
        List<?> given = run(BeforeCreateExpenseItemEntryServiceImpl.class, "{}", "{\"method\": \"beforeCreateExpenseItemEntryForTrip\","
                + " \"formId\": \"er_tripreimbursebill\", \"record\": {\"id\": 1, \"tripentry\": [{\"id\": 11,"
                + " \"entryentity\": [{\"id\": 111, \"comment\": \"taxi to airport\"}]}]}, \"args\": [null, {\"remark\": \"old\"}, 0, 0]}");
        // The expected remark replaces old entirely with a fixed text that quotes the detail's
        // comment between book-title marks.
        assertEquals("调用前置服务为comment字段赋值，该明细comment旧值为：《taxi to airport》", ((ExpenseEntryBO) given.get(3)).getRemark());
    }

    @Test
    void afterCreateExpenseEntryTicksIstransWhenAnInvoiceIsAVehicleTicket() throws Exception {
        // Invoice type number 10 is marked isvehicle, and the hook is expected to find this row
        // from the invoice's type.
        String records = "{\"er_invoicetype\": [{\"id\": 3, \"number\": \"10\", \"enable\": \"1\", \"isvehicle\": true}]}";
        List<?> given = run(AfterCreateExpenseItemEntryServiceImpl.class, records, "{\"method\": \"afterCreateExpenseItemEntry\","
                + " \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"expenseentryentity\": [{\"id\": 11, \"istrans\": false}]},"
                + " \"args\": [null, {\"invoiceItemEntryVOs\": [{\"invoiceEntryBO\": {\"invoiceType\": \"10\"}}]}, 0]}");
        DynamicObject bill = (DynamicObject) given.get(1);
        // istrans goes from false to true because invoice type 10 is a vehicle type.
        assertTrue(bill.getDynamicObjectCollection("expenseentryentity").get(0).getBoolean("istrans"));
    }

    @Test
    void registeredAfterCreateExpenseEntryTicksTheVehicleRowOfANewDailyBill() throws Exception {
        // billInfo names business item expense, and invoiceJson carries one type-10 invoice, S2,
        // as a JSON string.
        JSONObject billParam = JSON.parseObject("{\"billInfo\": {\"bizitem.number\": \"expense\", \"existInvoice\": \"1\"}}");
        billParam.put("invoiceJson", "{\"invoiceVOs\": [{\"serialNo\": \"S2\", \"invoiceType\": \"10\", \"invoiceDate\": \"2025-04-12\", \"totalAmount\": 106}]}");
        JSONObject input = JSON.parseObject("{\"action\": \"generate\", \"params\": {\"entityId\": \"er_dailyreimbursebill\"}}");
        // aiBillInput is a JSON array of JSON strings: each bill parameter is serialised, and then
        // the list is serialised again.
        input.getJSONObject("params").put("aiBillInput", JSON.toJSONString(List.of(billParam.toJSONString())));
        // fields declares expenseentryentity.istrans as boolean on the daily bill. The records
        // seed the user's department in org 100, a bill setting and invoice page info for business
        // item 7 and bill group 3, the registered after-expense hook, vehicle type 10 with its
        // merge rule, and the default field mapping.
        JSONObject data = JSON.parseObject("{\"fields\": {\"er_dailyreimbursebill\": {\"expenseentryentity.istrans\": {\"type\": \"boolean\"}}},"
                + " \"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + " \"bos_org\": [{\"id\": 100, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}}],"
                + " \"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"id\": 5, \"dpt\": {\"id\": 100}}]}],"
                + " \"er_bill_setting\": [{\"id\": 1, \"group\": {\"id\": 3, \"number\": \"er_dailyreimbursebill\"}, \"bizitem\": {\"id\": 7,"
                + "  \"number\": \"expense\"}, \"fastreimburse\": true, \"enable\": \"1\", \"createorg\": {\"id\": 100}}],"
                + " \"er_invoicepginfo\": [{\"id\": 9, \"clienttype\": \"0\", \"bizitem\": {\"id\": 7}, \"billgroup\": {\"id\": 3},"
                + "  \"isdefault\": true, \"enable\": \"1\", \"pluginpath\": \"kd.fi.er.formplugin.web.CoreBaseBillEdit\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": [{\"id\": 12,"
                + "  \"servicename\": \"" + IAfterCreateExpenseItemEntryService.class.getName() + "\","
                + "  \"serviceclass\": \"" + AfterCreateExpenseItemEntryServiceImpl.class.getName() + "\"}]}],"
                + " \"er_invoicetype\": [{\"id\": 10, \"number\": \"10\", \"enable\": \"1\", \"isvehicle\": true}],"
                + " \"er_invoicemergerule\": [{\"id\": 1, \"invoicetype\": \"10\", \"invoicetypef7\": {\"id\": 10, \"number\": \"10\"}, \"mergetype\": \"1\"}],"
                + " \"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\", \"entryentity\": []}]}}");

        HostRunner.run(CosmicDailyReimburseBillGenerateAction.class.getName(), data, input);

        // The generated bill is the first stored daily bill, and its first expense row must carry
        // istrans true.
        DynamicObject bill = MemoryStore.records("er_dailyreimbursebill").get(0);
        assertTrue(bill.getDynamicObjectCollection("expenseentryentity").get(0).getBoolean("istrans"));
    }

    @Test
    void beforeNotifyImageLeavesBillAndImageAsTheyAre() throws Exception {
        List<?> given = run(ImageExtServiceImpl.class, "{}", "{\"method\": \"beforeNotifyImage\","
                + " \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"billno\": \"FY-1\"}, \"args\": [{}]}");
        // The bill number stays FY-1 and every journal list stays empty, so nothing was logged
        // through the journal.
        assertEquals("FY-1", ((DynamicObject) given.get(0)).getString("billno"));
        assertTrue(Journal.snapshot().values().stream().allMatch(List::isEmpty));
    }
}
