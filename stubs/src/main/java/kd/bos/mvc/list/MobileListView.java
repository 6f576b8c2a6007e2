// Stand-in for the platform: a view of a bill list on mobile.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class MobileListView extends FormView implements IMobileListView {

    public MobileListView(FormShowParameter parameter) {
        super(parameter);
    }

    /** The bill form listed (from the list parameter, else the list's own form id). */
    public String getBillFormId() {
        String billFormId = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return billFormId != null ? billFormId : getFormShowParameter().getFormId();
    }
}
