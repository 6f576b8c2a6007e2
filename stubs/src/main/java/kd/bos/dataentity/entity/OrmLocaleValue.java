// Stand-in for the platform: the multi-language value that a loaded entity holds for a text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }
}
