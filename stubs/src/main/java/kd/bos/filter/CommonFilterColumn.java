// Stand-in for the platform: a common filter column with drop-down items.
package kd.bos.filter;

import java.util.List;

public class CommonFilterColumn extends FilterColumn {

    private List<?> comboItems;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<?> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<?> comboItems) {
        this.comboItems = comboItems;
    }
}
