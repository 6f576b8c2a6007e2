/*
 * What one invoice import step did: the step's class name and its messages in order. Each step
 * keeps one in the context's result map under its class name.
 */
package kd.fi.er.common.model.invoice;

import java.util.ArrayList;
import java.util.List;

public class InvoiceProcessResult {

    private String serviceName;
    private final List<InvoiceProcessMessage> processResult = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }

    @Override
    public String toString() {
        return serviceName + processResult;
    }
}
