/*
 * Runs the quota service and the user service through the host runner on a shared set of
 * organisations and one user with two department posts. The quota test seeds a system parameter
 * for company 100, an expense item 50 under quota control, an audited quota of 500 in month3, and
 * three reimbursement bills. It then asks for item 50's quota on a March date, excluding bill 901.
 * The user test asks for user 1001's departments and checks each one's company and cost company.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.ai.service.dto.UserDTO;

/** The quota and user open API services, run as the platform calls them. */
class QuotaAndUserOpenApiServiceTest {

    /** Company 100 (base currency 1) holds dept 200 and accounting org 150, which holds dept 300. */
    private static final String ORGS = "\"bos_org\": ["
            + " {\"id\": 100, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}, \"basecurrency\": {\"id\": 1}},"
            + " {\"id\": 150, \"parent\": {\"id\": 100}, \"fisaccounting\": true},"
            + " {\"id\": 200, \"parent\": {\"id\": 100}},"
            + " {\"id\": 300, \"parent\": {\"id\": 150}}],"
            + "\"bos_user\": [{\"id\": 1001, \"entryentity\": ["
            + " {\"id\": 1, \"dpt\": {\"id\": 200}, \"ispartjob\": false},"
            + " {\"id\": 2, \"dpt\": {\"id\": 300}, \"ispartjob\": true}]}]";

    /**
     * Records are spliced into a records object, so callers pass bare key-value pairs without
     * braces.
     */
    private static Object run(Class<?> service, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(service.getName(), data, JSON.parseObject(input));
    }

    @Test
    void quotaOfAPersonIsTheMonthQuotaLessTheCountedBills() throws Exception {
        // Of the four expense rows, only the March row of bill 900 is expected to count. The other
        // row of bill 900 falls in February, bill 901 is excluded by the request, and bill 902 has
        // status A. That gives a reimbursed amount of 120, and an available amount of 500 minus
        // 120, which is 380.
        String records = ORGS + ","
                + "\"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"personctlcurrency\": \"1\","
                + "  \"empquotaapplicablebill\": \"1\"}],"
                + "\"er_expenseitemedit\": [{\"id\": 50, \"name\": {\"zh_CN\": \"Taxi\"}, \"isreimburseamountctl\": \"1\","
                + "  \"reimburseamountctlmethod\": \"B\"}],"
                + "\"er_reimburseamount\": [{\"id\": 60, \"company\": {\"id\": 100}, \"employee\": {\"id\": 1001},"
                + "  \"expenseitem\": {\"id\": 50}, \"currency\": {\"id\": 1}, \"dateyear\": \"2024\", \"auditstatus\": \"1\","
                + "  \"month3\": 500}],"
                + "\"er_dailyreimbursebill\": ["
                + " {\"id\": 900, \"billstatus\": \"C\", \"company\": {\"id\": 100}, \"expenseentryentity\": ["
                + "  {\"id\": 1, \"expenseitem\": {\"id\": 50}, \"happendate\": \"2024-03-10\", \"reimburser\": {\"id\": 1001},"
                + "   \"expeapprovecurramount\": 120},"
                + "  {\"id\": 2, \"expenseitem\": {\"id\": 50}, \"happendate\": \"2024-02-28\", \"reimburser\": {\"id\": 1001},"
                + "   \"expeapprovecurramount\": 70}]},"
                + " {\"id\": 901, \"billstatus\": \"C\", \"company\": {\"id\": 100}, \"expenseentryentity\": ["
                + "  {\"id\": 3, \"expenseitem\": {\"id\": 50}, \"happendate\": \"2024-03-11\", \"reimburser\": {\"id\": 1001},"
                + "   \"expeapprovecurramount\": 1000}]},"
                + " {\"id\": 902, \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"expenseentryentity\": ["
                + "  {\"id\": 4, \"expenseitem\": {\"id\": 50}, \"happendate\": \"2024-03-12\", \"reimburser\": {\"id\": 1001},"
                + "   \"expeapprovecurramount\": 30}]}]";
        // The request names the expense item, the happen date and the bills to leave out, but no
        // person. The quota row's employee 1001 matches the context user.
        QuotaResultDTO result = (QuotaResultDTO) run(QuotaOpenApiService.class, records, "{\"method\": \"queryQuota\", "
                + "\"args\": [{\"expenseItemId\": 50, \"happenDate\": \"2024-03-20\", \"excludeBillIds\": [901]}]}");
        // The name is expected from the zh_CN entry of the item's localised name.
        assertEquals("Taxi", result.getExpenseItemName());
        assertEquals("1", result.getCtrlMode());
        // Amounts are compared with compareTo so that a different scale, such as 500.00, still
        // matches.
        assertEquals(0, new BigDecimal("500").compareTo(result.getQuotaAmount()));
        assertEquals(0, new BigDecimal("120").compareTo(result.getReimedAmount()));
        assertEquals(0, new BigDecimal("380").compareTo(result.getAvailableAmount()));
    }

    @Test
    void departmentsOfAUserComeWithTheirCompanyAndCostCompany() throws Exception {
        @SuppressWarnings("unchecked")
        List<UserDTO> result = (List<UserDTO>) run(UserOpenApiService.class, ORGS,
                "{\"method\": \"queryDeptByUserId\", \"args\": [1001]}");
        // One result is expected for each entry row of the user, in row order.
        assertEquals(2, result.size());
        // Dept 200 sits straight under company 100, so both its company and its cost company are
        // 100.
        assertEquals(List.of("200", "100", "100", "false"), List.of(result.get(0).getDeptId(), result.get(0).getCompany(),
                result.get(0).getCostCompany(), String.valueOf(result.get(0).isPartJob())));
        // Dept 300 sits under accounting org 150, which sits under company 100. Its company is
        // still 100, but its cost company is the nearer accounting org, 150. The part-time flag
        // follows the entry row.
        assertEquals(List.of("300", "100", "150", "true"), List.of(result.get(1).getDeptId(), result.get(1).getCompany(),
                result.get(1).getCostCompany(), String.valueOf(result.get(1).isPartJob())));
    }
}
