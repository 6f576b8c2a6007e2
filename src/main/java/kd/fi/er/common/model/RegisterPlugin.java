/*
 * A plugin registered on a one-click reimbursement operation.
 */
package kd.fi.er.common.model;

/**
 * A plugin registered on a one-click reimbursement operation: the invoice plugin class it runs,
 * its click key, how it is invoked and whether it is enabled.
 */
public class RegisterPlugin {

    private String invoicePluginPath;
    private String invoiceClickSign;
    private String invokeMethod;
    private String invokeType;
    private boolean pluginEnable;

    public String getInvoicePluginPath() {
        return invoicePluginPath;
    }

    public void setInvoicePluginPath(String invoicePluginPath) {
        this.invoicePluginPath = invoicePluginPath;
    }

    public String getInvoiceClickSign() {
        return invoiceClickSign;
    }

    public void setInvoiceClickSign(String invoiceClickSign) {
        this.invoiceClickSign = invoiceClickSign;
    }

    public String getInvokeMethod() {
        return invokeMethod;
    }

    public void setInvokeMethod(String invokeMethod) {
        this.invokeMethod = invokeMethod;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public boolean isPluginEnable() {
        return pluginEnable;
    }

    public void setPluginEnable(Boolean pluginEnable) {
        this.pluginEnable = Boolean.TRUE.equals(pluginEnable);
    }
}
