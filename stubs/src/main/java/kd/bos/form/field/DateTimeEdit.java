// Stand-in for the platform: the editor of a date-time field.
package kd.bos.form.field;

public interface DateTimeEdit extends DateEdit {
}
