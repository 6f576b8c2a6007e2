// Stand-in for the platform: the target objects of a conversion, by entity.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byEntity = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        byEntity.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byEntity.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
