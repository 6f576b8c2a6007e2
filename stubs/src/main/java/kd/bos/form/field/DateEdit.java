// Stand-in for the platform: the editor of a date field with its allowed range.
package kd.bos.form.field;

import java.util.Date;

public interface DateEdit extends FieldEdit {

    void setMinDate(Date date);

    void setMaxDate(Date date);
}
