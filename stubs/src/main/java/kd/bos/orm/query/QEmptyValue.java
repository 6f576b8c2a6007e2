// Stand-in for the platform: the "empty" value of a field (null, blank text or 0) in a QFilter.
package kd.bos.orm.query;

public final class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "' '";
    }
}
