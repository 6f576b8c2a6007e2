/*
 * Projects toll invoices, reusing the from, to and carrierDate keys for entry, exit and passage
 * time, and adding the vehicle plate.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 过路费发票投影器。
 * 差异字段：from / to / carrierDate / vehPlate。
 */
public class TollInvoiceResponseProjector extends AbstractInvoiceResponseProjector {

    /**
     * Every value passes through putIfNotEmpty, so a missing plate just drops the vehPlate key.
     */
    @Override
    protected void projectSpecificFields(InvoiceEntryBO bo, Map<String, Object> result) {
        // from/to：入口/出口
        putIfNotEmpty(result, "from", bo.getFrom());
        putIfNotEmpty(result, "to", bo.getTo());
        // carrierDate：通行时间
        putIfNotEmpty(result, "carrierDate", bo.getCarrierDate());
        // vehPlate：车牌号
        putIfNotEmpty(result, "vehPlate", bo.getVehPlate());
    }
}
