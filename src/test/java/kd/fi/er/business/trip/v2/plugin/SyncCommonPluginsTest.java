/*
 * Calls the shared field-mapping plugins one method at a time through HostRunner, each against the
 * same records. The records hold a server with one company entry, a field mapping pointing at that
 * server and function, id mappings for org and user, and a few bills. run wraps a context object
 * and a trace object into the method's argument list, and each test compares the returned value.
 */
package kd.fi.er.business.trip.v2.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The shared field-mapping plugins (connection settings, checking bills, id mappings), as the sync calls them. */
class SyncCommonPluginsTest {

    /**
     * Server 9 has multicompanyid set and one company entry for accounting org 100. The request
     * bill's org is 100, and both data mappings have inner id 100 with one datatype each, so the
     * lookups differ only by type.
     */
    private static final String RECORDS = "{"
            + "\"er_biz_info\": [{\"id\": 9, \"number\": \"MEIYA\", \"appkey\": \"AK\", \"multicompanyid\": true,"
            + "  \"companyinfoentity\": [{\"id\": 91, \"accountorg\": {\"id\": 100}, \"companyid\": \"C100\"}]}],"
            + "\"er_trip_fieldmapping\": [{\"id\": 1, \"number\": \"FM1\", \"server\": {\"id\": 9, \"number\": \"MEIYA\"},"
            + "  \"function\": {\"id\": 5, \"number\": \"bos_org\"}}],"
            + "\"er_tripsync_datamapping\": [{\"id\": 3, \"server\": \"MEIYA\", \"datatype\": \"bos_org\", \"innerdataid\": 100, \"outdatanumber\": \"D100\"},"
            + "  {\"id\": 4, \"server\": \"MEIYA\", \"datatype\": \"bos_user\", \"innerdataid\": 100, \"outdatanumber\": \"U100\"}],"
            + "\"er_tripreqbill\": [{\"id\": 6, \"org\": {\"id\": 100}}],"
            + "\"er_planecheckingbill\": [{\"id\": 2, \"orderamounttax\": 6.00, \"serviceamounttax\": 0.60}],"
            + "\"er_planebill\": [{\"id\": 4, \"std_project\": {\"id\": 77}}]}";

    /**
     * Leaves the params object unclosed so callers can append bill and other keys; each caller
     * closes it and then the context.
     */
    private static final String FIELDMAP = "\"params\": {\"fieldmap\": {\"$record\": \"er_trip_fieldmapping\", \"id\": 1}";

    /**
     * The second argument carries a traceid; each $record entry points at a record by entity and
     * id.
     */
    private static Object run(Class<?> plugin, String method, String context) throws Exception {
        return HostRunner.run(plugin.getName(), JSON.parseObject("{\"records\": " + RECORDS + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void connectionSettingsComeFromTheServerAndTheCompanyEntryOfTheBillOrg() throws Exception {
        // The app key is read from the server that the field mapping names.
        assertEquals("AK", run(BizInfoPlugin.class, "getAppKey", "{" + FIELDMAP + "}}"));
        // C100 comes from the company entry whose accounting org matches the bill's org 100.
        assertEquals("C100", run(BizInfoPlugin.class, "getCompanyId", "{" + FIELDMAP + "}, \"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 6}}"));
    }

    @Test
    void meiyaSettleMainIsTheLastBracketedCompanyId() throws Exception {
        // Of the bracketed groups (X1)(Y2), the content of the last one is returned.
        assertEquals("Y2", run(CheckBillPlugin.class, "getSettleMain", "{" + FIELDMAP + "}, \"jsonvalue\": \"ABC(X1)(Y2)\"}"));
    }

    @Test
    void checkingTaxesAddUpAndTheProjectComesFromTheMatchedOrder() throws Exception {
        String checking = "\"dynamicObject\": {\"$record\": \"er_planecheckingbill\", \"id\": 2}";
        // 6.00 + 0.60 = 6.60; compareTo ignores scale, so a result of 6.6 would also pass.
        assertEquals(0, new BigDecimal("6.60").compareTo((BigDecimal) run(CheckingPlugin.class, "getTotaltax", "{" + checking + "}")));
        // pkvalue O1 picks er_planebill 4 from orderMapping, and its std_project id 77 is returned
        // as a long.
        assertEquals(77L, run(CheckingPlugin.class, "getProject", "{" + checking + ", \"pkvalue\": \"O1\","
                + " \"params\": {\"orderMapping\": {\"O1\": {\"$record\": \"er_planebill\", \"id\": 4}}}}"));
    }

    @Test
    void innerIdsMapToTheSupplierNumbersOfTheFunctionOrOfUsers() throws Exception {
        String context = "{" + FIELDMAP + "}, \"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 6}, \"billValue\": 100}";
        // The field mapping's function is bos_org, so inner id 100 maps to D100 through the
        // bos_org data mapping.
        assertEquals("D100", run(DataMappingPlugin.class, "getDataMappingIdById", context));
        // The user lookup uses the bos_user data mapping for the same inner id, giving U100.
        assertEquals("U100", run(DataMappingPlugin.class, "getDataMappingIdByUserId", context));
    }
}
