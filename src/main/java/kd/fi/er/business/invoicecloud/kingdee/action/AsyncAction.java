/*
 * Resends a failed asynchronous invoice-cloud call from its log row: [id, org, invoicecloudoper,
 * param_tag]. The row's full request goes again to the API of its operation (status update or
 * delete) under the row's org, and the cloud's raw answer is returned. The caller records the
 * outcome of the row in its success or failure list.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

public class AsyncAction {

    private static final Log log = LogFactory.getLog(AsyncAction.class);

    private final String traceId;
    private final Object[] logRow;

    /**
     * @param fails the failures of the retry pass; the caller adds this row's failure to it.
     */
    public AsyncAction(String traceId, Object[] logRow, List<Object[]> fails) {
        this.traceId = traceId;
        this.logRow = logRow;
    }

    public String execute() {
        Object logId = logRow[0];
        Long orgId = ErCommonUtils.getPk(logRow[1]);
        InvoiceCloudOperEnum oper = InvoiceCloudOperEnum.of(logRow[2] == null ? null : logRow[2].toString());
        String request = logRow[3] == null ? null : logRow[3].toString();
        if (oper == null || request == null) {
            throw new InvoiceCloudException("Async log " + logId + " has no operation or request to resend.");
        }
        log.info("invoice cloud: resend async log " + logId + " (" + oper + ") in trace " + traceId);
        if (oper == InvoiceCloudOperEnum.update) {
            return new UpdateInvoiceStatusAction(orgId, request).execute();
        }
        return new DelAction(orgId, request).execute();
    }
}
