/*
 * Data-log snapshot of trip and card-grid trip reimbursement bills: amounts, each trip with its
 * expense lines, payee lines and loan write-offs.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

/**
 * Reuses the base snapshot and adds the nested trip entry itself.
 */
public class TripReimburseBillDataLogHandle extends ErDataLogHandle {

    private static final String TRIP_ENTRY = "tripentry";

    @Override
    protected String[] headFields() {
        return new String[] {"tripamount", "approveamount", "encashamount"};
    }

    @Override
    protected Map<String, String[]> entryFields() {
        // The expense lines sit under each trip row, so they are not listed here but in
        // getbillJsonObj.
        return entries("accountentry", new String[] {"payer", "payeraccount", "orireceiveamount", "receiveamount"},
            "writeoffmoney", new String[] {"loanbillno", "loanamount", "orideductamount", "deductamount"});
    }

    @Override
    public JSONObject getbillJsonObj(DynamicObject bill) {
        // The base first writes the head, payee and write-off parts. entries() maps a name to one
        // flat array, so it cannot describe a nested entry.
        JSONObject json = super.getbillJsonObj(bill);
        if (bill.containsProperty(TRIP_ENTRY)) {
            // The extra name and field set describe the entryentity rows under each trip row, all
            // stored under the tripentry key.
            json.put(TRIP_ENTRY, LogUtils.getEntryJsonObj(bill, TRIP_ENTRY, fields("from", "to", "tripamount"),
                    "entryentity", fields("travelexpenseitem", "entrycurrency", "orientryamount", "entryamount",
                            "orientryappamount", "entryappamount", "taxamount")));
        }
        return json;
    }
}
