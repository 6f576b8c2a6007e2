// Stand-in for the platform: receives list box item clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent e);
}
