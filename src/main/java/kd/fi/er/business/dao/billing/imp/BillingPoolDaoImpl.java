/*
 * Data access of billing pool records on the store.
 */
package kd.fi.er.business.dao.billing.imp;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.billing.IBillingPoolDao;

/**
 * 票据池数据访问实现
 */
public class BillingPoolDaoImpl implements IBillingPoolDao {

    /**
     * Entity of the write-off history records read by queryHistoryWriteOffRecord.
     */
    private static final String WRITEOFF_RECORD = "er_billing_writeoff_rec";

    /**
     * Entity the pool records are loaded from, fixed per instance by the constructor.
     */
    private final String entityName;

    public BillingPoolDaoImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // A null key returns null without a query.
        if (pk == null) {
            return null;
        }
        // Loads the one record whose id matches, with only the selected fields.
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties,
                new QFilter[]{new QFilter("id", "=", pk)});
    }

    @Override
    public List<DynamicObject> queryHistoryWriteOffRecord(Long billingId, Long tEntryId) {
        // Both conditions must hold: the record belongs to the billing pool record and to the
        // given bill entry.
        QFilter filter = new QFilter("billingid", "=", billingId);
        filter.and(new QFilter("tEntryid", "=", tEntryId));
        DynamicObject[] records = BusinessDataServiceHelper.load(WRITEOFF_RECORD,
                "id,billingid,tEntryid,tid,operateType,execAmount,execinoutamount,execoffsetamount",
                new QFilter[]{filter});
        // Arrays.asList wraps the loaded array as a fixed-size list: set works, while add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(records);
    }
}
