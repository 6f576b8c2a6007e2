// Stand-in for the platform: receives the ticks of a running progress bar.
package kd.bos.form.control.events;

public interface ProgressListener {

    void onProgress(ProgressEvent e);
}
