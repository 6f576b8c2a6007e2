/*
 * One step of a quick reimbursement from the invoice package, run on the shared context with the
 * quick reimbursement configuration it was chosen by.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public abstract class AbstractProcessService {

    protected final QuickReimContext context;
    protected final QuickConfigBo quickConfig;

    protected AbstractProcessService(QuickReimContext context, QuickConfigBo quickConfig) {
        this.context = context;
        this.quickConfig = quickConfig;
    }

    public abstract void execute();
}
