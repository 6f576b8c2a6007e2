// Stand-in for the platform: loads a view's data (a new bill, or the bill its parameter names).
package kd.bos.mvc.form;

public interface IFormController {

    void loadData();
}
