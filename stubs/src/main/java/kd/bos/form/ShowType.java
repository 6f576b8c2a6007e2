// Stand-in for the platform: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Default, Floating, MainNewTabPage, Modal
}
