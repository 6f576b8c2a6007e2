/*
 * The items mapped for one source (an invoice line's serial number, or the bill head).
 */
package kd.fi.er.common.model.invoice.mapping;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * The items mapped for one source (an invoice line's serial number, or the bill head): the ids
 * found by the primary mapping round with their item kind, and the ids found by the other rounds.
 */
public class MappingResultItem {

    private String sourceKey;
    private ItemEnum primaryItemEnum;
    private final Set<Long> primaryItemIds = new LinkedHashSet<>();
    private final Set<Long> extItemIds = new LinkedHashSet<>();

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public ItemEnum getPrimaryItemEnum() {
        return primaryItemEnum;
    }

    public void setPrimaryItemEnum(ItemEnum primaryItemEnum) {
        this.primaryItemEnum = primaryItemEnum;
    }

    public Set<Long> getPrimaryItemIds() {
        return primaryItemIds;
    }

    public void addPrimaryItemId(Long itemId) {
        primaryItemIds.add(itemId);
    }

    public Set<Long> getExtItemIds() {
        return extItemIds;
    }

    public void addExtItemId(Long itemId) {
        extItemIds.add(itemId);
    }
}
