// Stand-in for the platform: marks a view of a mobile form.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
