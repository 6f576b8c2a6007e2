// Stand-in for the platform: a field control of a form's metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

    public FieldAp(String key) {
        super(key);
    }
}
