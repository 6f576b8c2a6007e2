/*
 * The last step of a quick reimbursement from the invoice package: showing the bill form that the
 * earlier steps prepared in the context.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.showservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public abstract class AbstractShowBillService extends AbstractProcessService {

    protected AbstractShowBillService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }
}
