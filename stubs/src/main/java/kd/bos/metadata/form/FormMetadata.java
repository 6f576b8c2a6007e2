// Stand-in for the platform: a form's metadata: its controls (a field item per field of the entity) and name.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(MainEntityType type) {
        type.getAllFields().keySet().forEach(name -> items.add(new FieldAp(name)));
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** No designer caption here: null. */
    public LocaleString getName() {
        return null;
    }
}
