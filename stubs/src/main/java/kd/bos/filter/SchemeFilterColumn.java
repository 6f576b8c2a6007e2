// Stand-in for the platform: a filter-scheme column with drop-down items.
package kd.bos.filter;

import java.util.List;

public class SchemeFilterColumn extends FilterColumn {

    private List<?> comboItems;

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<?> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<?> comboItems) {
        this.comboItems = comboItems;
    }
}
