package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.fi.er.business.utils.ErCommonUtils;

/** J97 and J98: amount roll-up and trip standards of the trip reimbursement, run on a view of the bill. */
class NewTripReimburseBillServicesTest {

    private static Object run(Class<?> service, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(service.getName(), data, JSON.parseObject(input));
    }

    @Test
    void amountSumsTheDetailsOfEveryTripCard() throws Exception {
        Object amount = run(INewTripReimburseBillService.class, "", "{\"formId\": \"er_tripreimbursebill\", \"record\": {"
                + " \"tripentry\": [{\"id\": 1, \"entryentity\": [{\"id\": 11, \"amount\": 100}, {\"id\": 12, \"amount\": 50}]},"
                + "  {\"id\": 2, \"entryentity\": [{\"id\": 21, \"amount\": 30}]}]},"
                + " \"method\": \"calcuAmount\", \"args\": [-1]}");
        assertEquals(0, new BigDecimal("180").compareTo((BigDecimal) amount));
    }

    @Test
    void standardCurrencyComesFromTheDestinationCountrysSettingPerExpenseItem() throws Exception {
        String records = "\"er_standardcurrency_set\": [{\"id\": 50, \"enable\": \"1\", \"createorg\": {\"id\": 100},"
                + " \"ctrlstrategy\": \"7\", \"country\": {\"id\": 86}, \"currency\": {\"id\": 2}, \"applytoall\": false,"
                + " \"entry\": [{\"id\": 51, \"expenseitem\": {\"id\": 7}, \"entrycurrency\": {\"id\": 3}}]}]";
        run(INewTripReimburseBillStdandService.class, records, "{\"formId\": \"er_tripreimbursebill\", \"record\": {"
                + " \"company\": {\"id\": 100}, \"currency\": {\"id\": 1}, \"tripentry\": [{\"id\": 1,"
                + "  \"to\": {\"id\": 5, \"country\": {\"id\": 86}}, \"entryentity\": ["
                + "  {\"id\": 11, \"expenseitem\": {\"id\": 7}, \"stdentrycurrency\": null},"
                + "  {\"id\": 12, \"expenseitem\": {\"id\": 8}, \"stdentrycurrency\": null}]}]},"
                + " \"method\": \"setStdentryCurrency\", \"args\": [-1, 0]}");
        IDataModel model = HostRunner.lastView().getModel();
        assertEquals(List.of(3L, 1L), List.of(ErCommonUtils.getPk(model.getValue("stdentrycurrency", 0, 0)),
                ErCommonUtils.getPk(model.getValue("stdentrycurrency", 1, 0))));
    }
}
