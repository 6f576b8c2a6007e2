// Stand-in for the platform: a view of a bill on mobile.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {

    public MobileBillView(FormShowParameter parameter) {
        super(parameter);
    }
}
