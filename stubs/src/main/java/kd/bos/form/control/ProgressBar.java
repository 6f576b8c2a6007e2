// Stand-in for the platform: a progress bar; while started, each client tick reaches its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressListener;

public interface ProgressBar extends Control {

    void addProgressListener(ProgressListener listener);

    void start();

    void stop();
}
