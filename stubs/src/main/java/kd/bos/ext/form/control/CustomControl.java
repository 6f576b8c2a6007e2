// Stand-in for the platform: a custom client control fed with data.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public interface CustomControl extends Control {

    void setData(Object data);
}
