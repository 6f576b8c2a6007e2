// Stand-in for the platform: parameters to show a mobile form.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.MobileFormPosition;

public class MobileFormShowParameter extends FormShowParameter {

    private MobileFormPosition position;

    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = FormShowParameter.createFormShowParameter(map);
        return p instanceof MobileFormShowParameter ? p : FormShowParameter.createFormShowParameter(withoutType(map));
    }

    private static Map<String, Object> withoutType(Map<String, Object> map) {
        Map<String, Object> copy = new java.util.HashMap<>(map);
        copy.remove("type");
        return copy;
    }

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}
