/*
 * Checks ErCostCenterUtil against bos_costcenter records in MemoryStore. It covers finding a
 * department's cost center, reading a cost center's accounting org, and filling the std_costcenter
 * head field of a daily reimbursement form from its cost department. The head-field test adds an
 * er_sysparam record and changes the department partway through, so its steps must run in the
 * order written.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

class ErCostCenterUtilTest {

    @BeforeEach
    void loadCostCenters() {
        MemoryStore.clear();
        // Department 11 has a disabled center (61) and an enabled one (62), so the lookup has to
        // skip enable "0". Center 63 is enabled with a boolean true rather than "1", and is still
        // picked later.
        MemoryStore.load(JSON.parseObject("{\"bos_costcenter\": ["
                + " {\"id\": 61, \"number\": \"CC-OLD\", \"department\": {\"id\": 11}, \"accountorg\": {\"id\": 10}, \"enable\": \"0\"},"
                + " {\"id\": 62, \"number\": \"CC-11\", \"department\": {\"id\": 11}, \"accountorg\": {\"id\": 10}, \"enable\": \"1\"},"
                + " {\"id\": 63, \"number\": \"CC-12\", \"department\": {\"id\": 12}, \"accountorg\": {\"id\": 20}, \"enable\": true}]}"));
    }

    private static Object pk(Object value) {
        // Returns null for a null result, so that missing results can be checked with assertNull
        // without a cast failing.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void aDepartmentsCostCenterIsItsEnabledOneAccountedByItsCompany() {
        assertEquals(62L, pk(ErCostCenterUtil.getCostCenterByCostDept(11L)));
        assertNull(ErCostCenterUtil.getCostCenterByCostDept(13L));
        assertNull(ErCostCenterUtil.getCostCenterByCostDept(null));
        // The reference holds only id 63, yet the result is its accountorg 20, so the method reads
        // the full record from the store.
        DynamicObject bareReference = MemoryStore.fromJson("bos_costcenter", JSON.parseObject("{\"id\": 63}"));
        assertEquals(20L, pk(ErCostCenterUtil.getCostCompanyByCostCenter(bareReference)));
    }

    @Test
    void theHeadCostCenterFollowsTheCostDeptOnlyInCostCenterMode() {
        FormView view = new FormView("er_dailyreimbursebill", MemoryStore.fromJson("er_dailyreimbursebill",
                JSON.parseObject("{\"company\": {\"id\": 100}, \"costdept\": {\"id\": 11}, \"std_costcenter\": null}")));
        // No er_sysparam record exists yet, so the company's cost org use mode is unset.
        ErCostCenterUtil.initHeadCostCenter(view, false);
        assertNull(view.getModel().getValue("std_costcenter"), "mode 0 (not set) keeps cost centers off");

        // load adds to the store without clearing it: the cost centers are still found afterwards.
        // Mode "1" for company 100 turns cost center filling on.
        MemoryStore.load(JSON.parseObject("{\"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"costorgusemode\": \"1\"}]}"));
        ErCostCenterUtil.initHeadCostCenter(view, false);
        assertEquals(62L, pk(view.getModel().getValue("std_costcenter")));

        // With department 12, an unforced init keeps 62; only the forced call replaces it with 63.
        view.getModel().setValue("costdept", 12L);
        ErCostCenterUtil.initHeadCostCenter(view, false);
        assertEquals(62L, pk(view.getModel().getValue("std_costcenter")), "a set cost center stays unless forced");
        ErCostCenterUtil.initHeadCostCenter(view, true);
        assertEquals(63L, pk(view.getModel().getValue("std_costcenter")));
    }
}
