/*
 * Runs the daily reimbursement bill plugins through HostRunner with a JSON record, an optional
 * record store and a list of events, then checks the view model, control states and sent messages.
 * The cost department picker must be single-select after binding. A new bill must take applier,
 * phone and position from current user 1001. A picked applier must fill applier, phone, org and
 * company, and a later submit must give the bill a number.
 */
package kd.fi.er.business.bizinterface.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.mvc.form.ControlImpl;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.CoreBaseBillEdit;
import kd.fi.er.formplugin.web.DailyReimburseBillEdit;

/** Cost-org and user service interfaces of default methods, run on a view of the bill. */
class CostOrgAndUserServicesTest {

    /**
     * Records are spliced into the store under context user 1001.
     */
    private static Object run(Class<?> service, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(service.getName(), data, JSON.parseObject(input));
    }

    @Test
    void costDeptPickerOpensForOneDepartmentOnly() throws Exception {
        // Only afterBindData is fired, on a record whose costdept is null.
        run(DailyReimburseBillEdit.class, "", "{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"costdept\": null},"
                + " \"events\": [{\"name\": \"afterBindData\"}]}");
        ControlImpl costDept = HostRunner.lastView().getControl("costdept");
        // beforeF7Select describes the picker the control would open, and its options must hold
        // multiSelect false and nothing else.
        assertEquals(Map.of("multiSelect", false), costDept.beforeF7Select().describe().get("options"));
    }

    @Test
    void newBillGetsTheUsersApplierAndPhone() throws Exception {
        // User 1001 is both the context user and the only bos_user record, so the new bill takes
        // applier, phone and the entry's position from it.
        HostRunner.run(CoreBaseBillEdit.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}},"
                + " \"records\": {\"bos_user\": [{\"id\": 1001, \"phone\": \"13800000000\", \"entryentity\": [{\"id\": 5, \"position\": \"Clerk\"}]}]}}"),
                JSON.parseObject("{\"formId\": \"er_dailyreimbursebill\", \"record\": {\"tel\": null, \"applierpositionstr\": \"\"},"
                + " \"events\": [{\"name\": \"afterCreateNewData\"}, {\"name\": \"afterBindData\"}]}"));
        FormView view = HostRunner.lastView();
        assertEquals(1001L, ErCommonUtils.getPk(view.getModel().getValue("applier")));
        assertEquals("13800000000", view.getModel().getValue("tel"));
        // The position reaches the applierpositionv text after binding, even though
        // applierpositionstr starts empty.
        assertEquals(Map.of("text", "Clerk"), view.controlStates().get("applierpositionv"), "the bound bill shows the position");
    }

    @Test
    void pickedApplierFillsTheNewBillWhichIsNumberedOnSubmit() throws Exception {
        // User 1002 belongs through entry 22 to department 300, whose parent org 100 has pattern
        // type 1. Page home-1 is registered as showing this same bill form.
        HostRunner.run(CoreBaseBillEdit.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}},"
                + " \"records\": {\"bos_user\": [{\"id\": 1002, \"phone\": \"139\", \"entryentity\": [{\"id\": 22, \"dpt\": {\"id\": 300}}]}],"
                + " \"bos_org\": [{\"id\": 100, \"orgpattern\": {\"patterntype\": \"1\"}}, {\"id\": 300, \"parent\": 100}]},"
                + " \"pages\": {\"home-1\": \"er_dailyreimbursebill\"}}"),
                JSON.parseObject("{\"formId\": \"er_dailyreimbursebill\", \"parentPageId\": \"home-1\", \"record\": {\"tel\": null},"
                + " \"events\": [{\"name\": \"f7\", \"args\": [\"applier\"]}, {\"name\": \"select\", \"args\": [\"er_changeapplier\","
                + " [{\"primaryKeyValue\": 1002, \"entryPrimaryKeyValue\": 22}]]}, {\"name\": \"invokeOperation\", \"args\": [\"submit\"]}]}"));
        Map<?, ?> picker = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        // The applier picker, the first message sent, carries the single filter id != 0.
        assertEquals("[id != 0]", picker.get("filters"));
        DynamicObject bill = HostRunner.lastView().getModel().getDataEntity();
        assertEquals(1002L, ErCommonUtils.getPk(bill.get("applier")));
        assertEquals("139", bill.get("tel"));
        // Org comes from the picked entry's department 300, and company from that department's
        // parent 100.
        assertEquals(300L, ErCommonUtils.getPk(bill.get("org")));
        assertEquals(100L, ErCommonUtils.getPk(bill.get("company")));
        // Submit numbers the bill as the form id, a dash and the bill's primary key.
        assertEquals("er_dailyreimbursebill-" + bill.getPkValue(), bill.get("billno"));
    }
}
