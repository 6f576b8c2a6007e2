// Stand-in for the platform: a view of a bill list.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    /** The bill form listed (from the list parameter, else the list's own form id). */
    public String getBillFormId() {
        String billFormId = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return billFormId != null ? billFormId : getFormShowParameter().getFormId();
    }

    public ListModel getListModel() {
        return new ListModel(getBillFormId());
    }

    /** The model of a list: the entity listed. */
    public static class ListModel {

        private final String entityId;

        ListModel(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }
    }
}
