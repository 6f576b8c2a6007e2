// Stand-in for the platform: a control on a form, named by its key (one object per key remembers what was set).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public interface Control {

    String getKey();

    IFormView getView();
}
