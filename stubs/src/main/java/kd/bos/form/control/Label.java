// Stand-in for the platform: a label showing a text.
package kd.bos.form.control;

public interface Label extends Control {

    void setText(String text);
}
