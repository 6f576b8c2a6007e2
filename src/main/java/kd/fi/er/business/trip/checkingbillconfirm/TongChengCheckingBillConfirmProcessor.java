/*
 * Confirms checking bills with the TongCheng supplier.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 同程处理器: the same confirmation as the 美亚 one, through the "DTG_ConfirmBill" field mapping.
 */
public class TongChengCheckingBillConfirmProcessor extends MeiYaCheckingBillConfirmProcessor {

    public TongChengCheckingBillConfirmProcessor() {
        super(Supplier.TONGCHENG.name(), "DTG_ConfirmBill");
    }
}
