/*
 * The form view that invoice cloud services work on, handed to them in place of the view itself.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * The form view that invoice cloud services work on, handed to them in place of the view itself.
 */
public class InvoiceServiceProxyView {

    private final IFormView view;

    public InvoiceServiceProxyView(IFormView view) {
        this.view = view;
    }

    public InvoiceServiceProxyModel getModel() {
        return new InvoiceServiceProxyModel(view.getModel());
    }

    public String getPageId() {
        return view.getPageId();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public <T> T getService(Class<T> serviceClass) {
        return view.getService(serviceClass);
    }

    public void showErrorNotification(String message) {
        view.showErrorNotification(message);
    }

    public void showForm(FormShowParameter parameter) {
        view.showForm(parameter);
    }
}
