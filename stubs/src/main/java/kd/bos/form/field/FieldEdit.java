// Stand-in for the platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public interface FieldEdit extends Control {

    IDataEntityProperty getProperty();

    void setCaption(LocaleString caption);

    void setMustInput(boolean mustInput);

    void setEnable(String key, boolean enable, int row);
}
