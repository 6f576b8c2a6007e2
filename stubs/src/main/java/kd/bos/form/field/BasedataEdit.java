// Stand-in for the platform: the editor of a basedata field with its picker (F7).
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public interface BasedataEdit extends FieldEdit {

    void addBeforeF7SelectListener(BeforeF7SelectListener listener);
}
