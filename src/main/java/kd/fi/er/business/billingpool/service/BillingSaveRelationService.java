/*
 * Keeps the links between a bill and its billing pool records when the bill is saved or deleted.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.writeback.BillingSaveStatusWriteBack;
import kd.fi.er.business.log.InvoiceLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据保存/删除时维护票据池单据与单据的挂载关系：
 * 加载本次单据挂载的票据池单据及原先关联本单据的票据池单据，更新关联分录后保存，需删除的票据池单据执行删除。
 */
public class BillingSaveRelationService extends AbstractBillingWriteBackService {

    /**
     * Entity of the billing pool records that are loaded, saved and deleted here.
     */
    private static final String ENTITYNAME = "er_billingpool";

    /**
     * Only these fields are loaded, so the status write-back and the save below work on the header
     * fields, the item and the voucher entries named here.
     */
    private static final String SELECT_FIELDS = "id,billstatus,isexpensesync,ismutilreimburse,invoicefrom,"
            + "bizitem.immediatereim,relbill,relbilltype,voucherentity.relbillid,voucherentity.relentryid,"
            + "voucherentity.entityid,voucherentity.relbills,voucherentity.issmallreim";

    /**
     * Carries the arguments, the loaded pool records and, once the status write-back has run, the
     * log info and the map of records to delete.
     */
    private final SaveRelationInfo saveRelationInfo;

    public BillingSaveRelationService(BillingSaveRelationArgs args) {
        this.saveRelationInfo = new SaveRelationInfo(args);
    }

    @Override
    public void doWriteBack() {
        BillingSaveRelationArgs args = saveRelationInfo.getSaveRelationArgs();
        // A bill id of null or 0 leaves nothing to link, so nothing is loaded, logged, saved or
        // deleted.
        if (args.gettId() == null || args.gettId() == 0L) {
            return;
        }
        // The LinkedHashSet drops null, zero and duplicate ids and keeps first-seen order; for
        // example [5, null, 0, 5, 7] becomes [5, 7]. The cleaned list is set back on the arguments
        // so the status write-back sees the same ids.
        Set<Long> billingIds = new LinkedHashSet<>();
        if (args.getBillingIds() != null) {
            args.getBillingIds().stream().filter(id -> id != null && id != 0L).forEach(billingIds::add);
        }
        args.setBillingIds(new ArrayList<>(billingIds));

        // Matches records already linked to this bill through a voucher entry, or, when ids were
        // chosen, any record among them; with no chosen ids only the linked ones load.
        QFilter filter = new QFilter("voucherentity.relbillid", "=", args.gettId());
        if (!billingIds.isEmpty()) {
            filter.or(new QFilter("id", "in", billingIds));
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load(ENTITYNAME, SELECT_FIELDS, new QFilter[]{filter});
        saveRelationInfo.setDataEntity(pools);
        // The delete map and log info below are read only after this write-back has run on the
        // loaded records.
        new BillingSaveStatusWriteBack(saveRelationInfo).doWriteBack();

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE, args.getBillNo(),
                this.getClass().getSimpleName(), JSONObject.toJSONString(saveRelationInfo.getLogInfo()));

        // Only entries whose value is exactly TRUE are deleted; false or null values keep the
        // record.
        Map<Long, Boolean> needDelete = saveRelationInfo.getNeedDelete();
        List<Object> deleteIds = needDelete.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        List<DynamicObject> toSave = new ArrayList<>(pools.length);
        for (DynamicObject pool : pools) {
            // Records about to be deleted are left out of the save; contains matches because
            // getLong is boxed to Long, the same type as the map keys.
            if (!deleteIds.contains(pool.getLong("id"))) {
                toSave.add(pool);
            }
        }
        // Save and delete run in one transaction, so a failed delete also undoes the save.
        try (TXHandle h = TX.required()) {
            try {
                if (!toSave.isEmpty()) {
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                }
                if (!deleteIds.isEmpty()) {
                    // Named variables passed to the delete operation, each set to the string
                    // "true".
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    option.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult result = OperationServiceHelper.executeOperate("delete", ENTITYNAME,
                            deleteIds.toArray(), option);
                    // On failure the messages of all error and validate infos are joined with no
                    // separator; when that gives an empty string the result's own message is used,
                    // and the exception thrown here rolls back the save as well.
                    if (!result.isSuccess()) {
                        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
                        String errorMsg = infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = result.getMessage();
                        }
                        throw new KDBizException(errorMsg);
                    }
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
