// Stand-in for the platform: a button.
package kd.bos.form.control;

public interface Button extends Control {
}
