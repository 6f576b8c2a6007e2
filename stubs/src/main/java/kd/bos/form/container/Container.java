// Stand-in for the platform: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public interface Container extends Control {

    void setCollapse(boolean collapse);
}
