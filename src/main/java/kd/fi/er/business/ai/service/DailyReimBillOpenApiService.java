package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;

/**
 * Open-API writes on the daily reimbursement bill: submit with optional new expense rows and head values;
 * unsubmit and invalid are the base class's.
 */
public class DailyReimBillOpenApiService extends AbstractBillOpenApiService {

    @Override
    protected String getFormId() {
        return BillTypeRegistry.getFormId(BillTypeRegistry.DAILY_REIMBURSE);
    }

    @Override
    protected String getEntryKey() {
        return "expenseentryentity";
    }

    @Override
    protected void initEntryDefaults(IDataModel model, int row, Object costDept, Object costCompany, Object currency) {
        model.setValue("entrycostdept", costDept, row);
        model.setValue("entrycostcompany", costCompany, row);
        model.setValue("entrycurrency", currency, row);
    }

    /** Sets the head values, adds the expense rows (each a map of entry fields), then saves and submits. */
    public Map<String, Object> submitBill(Long billId, List<Map<String, Object>> entryRows, JSONObject headValues) {
        Map<String, Object> values = new HashMap<>();
        if (headValues != null) {
            values.putAll(headValues);
        }
        if (entryRows != null && !entryRows.isEmpty()) {
            values.put(getEntryKey(), entryRows);
        }
        return submitBill(billId, values);
    }
}
