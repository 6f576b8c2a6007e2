/*
 * Checks company parameters read from er_sysparam records. A record with an org applies to that
 * org, and a record without one applies to every org. For each key, the org's own value wins, so
 * one org can take some keys from each record. Unset keys get defaults, and set ones are converted
 * to ints, enums, lists or ids. The last test works out the current user's company from bos_user
 * job entries before reading its parameter.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.MemoryStore;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;

/** Company parameters (er_sysparam) as SystemParamterUtil and ErCommonUtils read them. */
class SystemParamterUtilTest {

    @BeforeEach
    void clearStore() {
        // Clearing the store and setting a new RequestContext stops records or a current user from
        // one test leaking into the next.
        MemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    private static void load(String json) {
        MemoryStore.load(JSON.parseObject(json));
    }

    @Test
    void theOrgsOwnRecordWinsOverTheAllOrgRecordKeyByKey() {
        // Org 300 gets its own range 2. Org 200 has no range, so it takes 1 from the all-org
        // record, and so does a null org. For the trip type, 200 has its own "grid", while 300
        // falls back to "bill".
        load("{\"er_sysparam\": ["
                + " {\"id\": 1, \"org\": {\"id\": 300}, \"multravelersrange\": \"2\"},"
                + " {\"id\": 2, \"multravelersrange\": \"1\", \"tripreimbursetype\": \"bill\"},"
                + " {\"id\": 3, \"org\": {\"id\": 200}, \"tripreimbursetype\": \"grid\"}]}");
        assertEquals(2, SystemParamterUtil.getMulTravelersRange(300L));
        assertEquals(1, SystemParamterUtil.getMulTravelersRange(200L));
        assertEquals(1, SystemParamterUtil.getMulTravelersRange(null));
        assertEquals("grid", SystemParamterUtil.getTripReimburseType(200L));
        assertEquals("bill", SystemParamterUtil.getTripReimburseType(300L));
    }

    @Test
    void unsetParametersTakeTheirDefaultsAndSetOnesAreConverted() {
        Long company = 100L;
        // For the same unset key, getcheckparamDefaute defaults to 1 and getloancheckparam to 0.
        assertEquals(1, SystemParamterUtil.getcheckparamDefaute(company, "loancheck"));
        assertEquals(0, SystemParamterUtil.getloancheckparam(company, "loancheck"));
        assertEquals("0", SystemParamterUtil.getTripReserveControlType(company));
        assertEquals(ControlMethodEnum.NO_CONTROL, SystemParamterUtil.getTripStandardControlLevel(company));
        assertEquals(ApplierSelectRangeEnum.ALL, SystemParamterUtil.getApplierSlectRangeType(company));
        assertEquals("0", ErCommonUtils.getCostOrgUseMode(company));
        assertEquals(1, ErCommonUtils.getExpenseAssumeShowTypes(company));
        assertFalse(SystemParamterUtil.isEnableTripStandard(company));

        // loancheck false is read as 0. Level "2" becomes STRICT_CONTROL, while the unknown "9"
        // becomes NO_CONTROL. The bill list is split on commas, trimmed, and has its blank part
        // dropped. The currency reference gives its id, 1.
        load("{\"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"loancheck\": false, \"tripreservecontroltype\": \"1\","
                + " \"tripstandardcontrollevel\": \"2\", \"vehiclestdcontrollevel\": \"9\", \"applierselectrange\": \"2\","
                + " \"enabletripstandard\": true, \"deptquotaapplicablebill\": \"er_dailyreimbursebill, ,er_tripreimbursebill\","
                + " \"invoiceentrycurrency\": {\"id\": 1}, \"expensesassumeshowtypes\": \"3\"}]}");
        assertEquals(0, SystemParamterUtil.getcheckparamDefaute(company, "loancheck"));
        assertEquals("1", SystemParamterUtil.getTripReserveControlType(company));
        assertEquals(ControlMethodEnum.STRICT_CONTROL, SystemParamterUtil.getTripStandardControlLevel(company));
        assertEquals(ControlMethodEnum.NO_CONTROL, SystemParamterUtil.getVehicleStdControlLevel(company));
        assertEquals(ApplierSelectRangeEnum.DEPARTMENT_PLUS, SystemParamterUtil.getApplierSlectRangeType(company));
        assertTrue(SystemParamterUtil.isEnableTripStandard(company));
        assertEquals(List.of("er_dailyreimbursebill", "er_tripreimbursebill"), SystemParamterUtil.getDeptCltBillList(company));
        assertEquals(1L, SystemParamterUtil.getInvoiceEntryCurrency(company));
        assertEquals(3, ErCommonUtils.getExpenseAssumeShowTypes(company));
    }

    @Test
    void theCurrentUsersCompanyIsThatOfTheMainJob() {
        // User 1001's part-time job is in department 11 (under 10), and the main job is in 21
        // (under 20). The expected company is 20, so part-time jobs are passed over.
        load("{\"bos_org\": ["
                + " {\"id\": 10, \"number\": \"C10\", \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}},"
                + " {\"id\": 11, \"number\": \"D11\", \"parent\": {\"id\": 10}},"
                + " {\"id\": 20, \"number\": \"C20\", \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}},"
                + " {\"id\": 21, \"number\": \"D21\", \"parent\": {\"id\": 20}}],"
                + " \"bos_user\": [{\"id\": 1001, \"entryentity\": ["
                + "  {\"dpt\": {\"id\": 11}, \"ispartjob\": true}, {\"dpt\": {\"id\": 21}, \"ispartjob\": false}]}],"
                + " \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 10}, \"tripreimbursetype\": \"bill\"},"
                + "  {\"id\": 2, \"org\": {\"id\": 20}, \"tripreimbursetype\": \"grid\"}]}");
        // The "by current user" lookup reads the user from RequestContext, so the user id must be
        // set before it runs.
        RequestContext.get().setCurrUserId(1001L);
        assertEquals(20L, ErCommonUtils.getCompany(1001L));
        assertEquals("grid", SystemParamterUtil.getTripReimburseTypeByCurrentUser());
    }
}
