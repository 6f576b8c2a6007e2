// Stand-in for the platform: the editor of a date range.
package kd.bos.form.field;

public interface DateRangeEdit extends DateEdit {
}
