// Stand-in for the platform: a list box of items.
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public interface Listbox extends Control {

    void addItems(List<ListboxItem> items);

    void addListboxClickListener(ListboxClickListener listener);
}
