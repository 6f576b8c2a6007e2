// Stand-in for the platform: the default value of a field, given by a function and its parameter.
package kd.bos.entity.property;

public class FieldDefValue {

    private final String funcParameter;

    public FieldDefValue(String funcParameter) {
        this.funcParameter = funcParameter;
    }

    public String getFuncParameter() {
        return funcParameter;
    }
}
