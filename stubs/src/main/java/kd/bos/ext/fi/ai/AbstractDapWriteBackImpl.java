// Stand-in for the platform: writes the voucher status of bills back to the bill table when vouchers are made or deleted.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemoryStore;

public abstract class AbstractDapWriteBackImpl {
    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();

    protected abstract void handleCreateField(Map<String, Object> params, DynamicObject dataEntity, long id);

    protected abstract void handleDeleteField(Map<String, Object> params, DynamicObject dataEntity, long id);

    /** For each bill: "update <bill table> set <status field> = ?, <fields of the handle hooks> = ? where fid = ?". */
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        String table = EntityMetadataCache.getDataEntityType(billEntityNumber).getAlias();
        boolean delete = operation == VoucherOperation.Delete;
        for (Long billId : billToVch.keySet()) {
            DynamicObject bill = MemoryStore.find(billEntityNumber, billId);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put(getVchStatusField(), delete ? getVchDisableStatus() : getVchEnableStatus());
            if (delete) {
                handleDeleteField(params, bill, billId);
            } else {
                handleCreateField(params, bill, billId);
            }
            List<Object> values = new ArrayList<>(params.values());
            values.add(billId);
            DB.execute(getDBRoute(), "update " + table + " set " + String.join(" = ?, ", params.keySet()) + " = ? where fid = ?",
                    values.toArray());
        }
    }
}
