// Stand-in for the platform: form metadata, derived from the entity type (no designer metadata here).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The id of a form's metadata: its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form: a field item for each field the entity type knows; no name. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
