// Stand-in for the platform: a view of a mobile form.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {

    public MobileFormView(FormShowParameter parameter) {
        super(parameter);
    }
}
