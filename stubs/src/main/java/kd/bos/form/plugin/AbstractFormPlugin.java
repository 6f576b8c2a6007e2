// Stand-in for the platform: base of form plugins; the view is set by FormView.addPlugin.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.ControlImpl;

public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public String getPluginName() {
        return getClass().getName();
    }

    /** Clicks on these controls reach click (and beforeClick) of this plugin. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((ControlImpl) view.getControl(key)).addClickListener(this);
        }
    }

    /** Item clicks on these toolbars reach itemClick (and beforeItemClick) of this plugin. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((ControlImpl) view.getControl(key)).addItemClickListener(this);
        }
    }
}
