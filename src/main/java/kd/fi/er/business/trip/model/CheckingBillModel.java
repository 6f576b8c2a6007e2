/*
 * A supplier checking bill: its head and its detail rows.
 */
package kd.fi.er.business.trip.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A supplier checking bill: its head and its detail rows.
 */
public class CheckingBillModel {

    private CheckingBillHeaderModel checkingBillHeaderModel;
    private List<AbstractCheckingBillDetailModel> checkingBillDetailModels = new ArrayList<>();

    public CheckingBillHeaderModel getCheckingBillHeaderModel() {
        return checkingBillHeaderModel;
    }

    public void setCheckingBillHeaderModel(CheckingBillHeaderModel checkingBillHeaderModel) {
        this.checkingBillHeaderModel = checkingBillHeaderModel;
    }

    public List<AbstractCheckingBillDetailModel> getCheckingBillDetailModels() {
        return checkingBillDetailModels;
    }

    public void setCheckingBillDetailModels(List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        this.checkingBillDetailModels = checkingBillDetailModels;
    }
}
