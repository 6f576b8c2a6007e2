/*
 * Collects the mapping results of one invoice import, grouped by source type, in the order they were added.
 */
package kd.fi.er.common.model.invoice.mapping;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Collects the mapping results of one invoice import, grouped by source type, in the order they
 * were added.
 */
public class MappingResultContainer {

    private final Map<MappingSourceType, List<MappingResultItem>> results = new EnumMap<>(MappingSourceType.class);

    public void addResult(MappingSourceType sourceType, MappingResultItem item) {
        results.computeIfAbsent(sourceType, k -> new ArrayList<>()).add(item);
    }

    /**
     * The results of one source type; empty when there are none.
     */
    public List<MappingResultItem> getResults(MappingSourceType sourceType) {
        List<MappingResultItem> items = results.get(sourceType);
        return items == null ? new ArrayList<>(0) : items;
    }

    /**
     * The first result of the given type whose source key equals the key, or null.
     */
    public MappingResultItem findBySourceKey(MappingSourceType sourceType, String sourceKey) {
        for (MappingResultItem item : getResults(sourceType)) {
            if (Objects.equals(item.getSourceKey(), sourceKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The bill head result, or null before one was added.
     */
    public MappingResultItem getBillHeadResult() {
        List<MappingResultItem> items = getResults(MappingSourceType.BILL_HEAD);
        return items.isEmpty() ? null : items.get(0);
    }

    public String toJsonString() {
        return JSON.toJSONString(results);
    }
}
