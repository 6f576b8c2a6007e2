// Stand-in for the platform: a progress bar.
package kd.bos.form.control;

public interface ProgressBar extends Control {
}
