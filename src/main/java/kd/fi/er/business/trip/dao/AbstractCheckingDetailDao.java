/*
 * Builds checking detail rows.
 */
package kd.fi.er.business.trip.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * Builds checking detail rows: the row already loaded for the order number is reused, else a new
 * row takes the next id reserved for its form. The model's fields are copied onto it, the tax and
 * deduction rate come from the invoice settings of the detail's operation type, and the subclass
 * completes the rest. The rows stay in the checking data, whose save writes them.
 */
public abstract class AbstractCheckingDetailDao implements IDataHandleDao {

    protected CheckingBillExistDataModel existData;

    @Override
    public void setExistDataModel(ExistDataModel existData) {
        this.existData = (CheckingBillExistDataModel) existData;
    }

    @Override
    public void generateData(IDataModel model) throws TripException {
        AbstractCheckingBillDetailModel checkingModel = (AbstractCheckingBillDetailModel) model;
        String formId = AbstractOrderDao.formId(checkingModel, checkingModel.getBillFormId());
        String orderNum = checkingModel.getOrderNum();
        if (orderNum == null || orderNum.isEmpty()) {
            throw new TripException("order number is empty: " + formId);
        }
        Map<String, DynamicObject> rows = existData.getCheckingbillDetailMapping();
        DynamicObject checkingDynamic = rows.get(orderNum);
        if (checkingDynamic == null) {
            checkingDynamic = BusinessDataServiceHelper.newDynamicObject(formId);
            long[] ids = existData.idsMap.get(formId);
            Integer index = existData.idIndexMap.get(formId);
            if (ids != null && index != null && index < ids.length) {
                checkingDynamic.set("id", ids[index]);
                existData.idIndexMap.put(formId, index + 1);
            }
            rows.put(orderNum, checkingDynamic);
        }
        AbstractOrderDao.copyFields(checkingModel, checkingDynamic);
        calcCheckingTaxAndRate(checkingDynamic, checkingModel, invoiceSettingOf(checkingModel));
        handleIndividrualData(checkingModel, checkingDynamic);
    }

    /** The invoice settings of the detail's operation type. */
    private List<Map<String, String>> invoiceSettingOf(AbstractCheckingBillDetailModel checkingModel) {
        List<Map<String, String>> settings = existData.getInvoiceSetting();
        if (settings == null || checkingModel.getOperationType() == null) {
            return Collections.emptyList();
        }
        String operationType = checkingModel.getOperationType().getKey();
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> setting : settings) {
            if (operationType.equals(setting.get("operationtype"))) {
                result.add(setting);
            }
        }
        return result;
    }

    /** Sets the tax amount and deduction rate of the row; by default nothing is derived. */
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingModel,
                                          List<Map<String, String>> invoiceSetByOperation) {
    }

    /** Completes what the detail's form needs beyond the copied fields. */
    protected abstract void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic);

    /** Sets the cost-bearing department and company from the user, as for orders. */
    protected void handleAccountOrg(DynamicObject user, DynamicObject checkingDynamic) {
        AbstractOrderDao.setAccountOrg(user, checkingDynamic);
    }
}
