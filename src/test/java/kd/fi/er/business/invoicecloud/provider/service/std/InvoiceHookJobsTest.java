package kd.fi.er.business.invoicecloud.provider.service.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/** J100-J103 and J108: the standard invoice-import hooks, called as the import calls them (void: the arguments after the call). */
class InvoiceHookJobsTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    private static List<?> run(Class<?> hook, String records, String input) throws Exception {
        return (List<?>) HostRunner.run(hook.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": " + records + "}"), JSON.parseObject(input));
    }

    @Test
    void beforeCreateInvoiceEntryTurnsOffOffsetWhenEveryLineIsFruitAndTraffic() throws Exception {
        List<?> given = run(BeforeCreateInvoiceEntryServiceImpl.class, "{}", "{\"method\": \"beforeCreateInvoiceEntry\", \"args\": [null, null,"
                + " {\"isOffset\": true, \"invoiceItemEntryBOs\": [{\"goodsName\": \"fruit for traffic staff\"}, {\"goodsName\": \"traffic fruit\"}]}, 0]}");
        assertFalse(((InvoiceEntryBO) given.get(2)).getIsOffset());
    }

    @Test
    void afterCreateInvoiceEntryTicksIstransForTrainTickets() throws Exception {
        List<?> given = run(IAfterCreateInvoiceInfoServiceImpl.class, "{}", "{\"method\": \"afterCreateInvoiceEntry\","
                + " \"formId\": \"er_publicreimbursebill\", \"record\": {\"id\": 1, \"invoiceentry\": [{\"id\": 11, \"istrans\": \"0\"}]},"
                + " \"args\": [null, {\"invoiceType\": \"9\"}, 0]}");
        DynamicObject bill = (DynamicObject) given.get(1);
        assertEquals("1", bill.getDynamicObjectCollection("invoiceentry").get(0).getString("istrans"));
    }

    @Test
    void beforeCreateTripExpenseEntryPutsTheRowCommentIntoTheRemark() throws Exception {
        List<?> given = run(BeforeCreateExpenseItemEntryServiceImpl.class, "{}", "{\"method\": \"beforeCreateExpenseItemEntryForTrip\","
                + " \"formId\": \"er_tripreimbursebill\", \"record\": {\"id\": 1, \"tripentry\": [{\"id\": 11,"
                + " \"entryentity\": [{\"id\": 111, \"comment\": \"taxi to airport\"}]}]}, \"args\": [null, {\"remark\": \"old\"}, 0, 0]}");
        assertEquals("调用前置服务为comment字段赋值，该明细comment旧值为：《taxi to airport》", ((ExpenseEntryBO) given.get(3)).getRemark());
    }

    @Test
    void afterCreateExpenseEntryTicksIstransWhenAnInvoiceIsAVehicleTicket() throws Exception {
        String records = "{\"er_invoicetype\": [{\"id\": 3, \"number\": \"10\", \"enable\": \"1\", \"isvehicle\": true}]}";
        List<?> given = run(AfterCreateExpenseItemEntryServiceImpl.class, records, "{\"method\": \"afterCreateExpenseItemEntry\","
                + " \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"expenseentryentity\": [{\"id\": 11, \"istrans\": false}]},"
                + " \"args\": [null, {\"invoiceItemEntryVOs\": [{\"invoiceEntryBO\": {\"invoiceType\": \"10\"}}]}, 0]}");
        DynamicObject bill = (DynamicObject) given.get(1);
        assertTrue(bill.getDynamicObjectCollection("expenseentryentity").get(0).getBoolean("istrans"));
    }

    @Test
    void beforeNotifyImageLeavesBillAndImageAsTheyAre() throws Exception {
        List<?> given = run(ImageExtServiceImpl.class, "{}", "{\"method\": \"beforeNotifyImage\","
                + " \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"billno\": \"FY-1\"}, \"args\": [{}]}");
        assertEquals("FY-1", ((DynamicObject) given.get(0)).getString("billno"));
        assertTrue(Journal.snapshot().values().stream().allMatch(List::isEmpty));
    }
}
