// Stand-in for the platform: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public interface CardEntry extends EntryGrid {

    void setChildVisible(boolean visible, int row, String... keys);

    void setCustomProperties(String key, int row, Map<String, Object> properties);
}
