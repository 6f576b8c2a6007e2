/*
 * Request for the results of asynchronous AI recognitions: the task ids that the submissions
 * returned.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class GetAiRecognitionResultReqExtParam extends InvoiceExtParam {
    private List<String> taskIds;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }
}
