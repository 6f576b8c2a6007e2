// Stand-in for the platform: the grid of an entry; the selected rows default to the entry's current row.
package kd.bos.form.control;

public interface EntryGrid extends Control {

    int[] getSelectRows();

    void setColumnProperty(String column, String property, Object value);
}
