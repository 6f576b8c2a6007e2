// Stand-in for the platform: one type per entity name, created on first use (bd_/bos_ names are base data, the rest bills).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, name -> name.startsWith("bd_") || name.startsWith("bos_")
                ? new BasedataEntityType(name) : new BillEntityType(name));
    }

    /** Forgets every type (a new run learns and declares them again). */
    public static void clear() {
        TYPES.clear();
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return loadTableDefine(entity, entity);
    }

    /** The table of an entity or of one of its entries; its id is the same for the same names in every run. */
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        return new TableDefine((entity + "/" + entryKey).hashCode() & 0x7fffffffL, entity, entryKey);
    }
}
