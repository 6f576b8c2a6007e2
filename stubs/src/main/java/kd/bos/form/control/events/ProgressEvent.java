// Stand-in for the platform: a progress bar ticked; the source is the bar.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    public ProgressEvent(Object source) {
        super(source);
    }
}
