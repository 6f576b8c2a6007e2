// Stand-in for the platform: the editor of a drop-down field.
package kd.bos.form.field;

import java.util.List;

public interface ComboEdit extends FieldEdit {

    void setComboItems(List<ComboItem> items);
}
