package kd.fi.er.business.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * FilterCondition 转 QFilter 工具类
 */
public class FilterConditionUtil {

    /**
     * Deserializes a JSON filter condition and builds it against the entity's metadata, with input
     * checking and base data id parsing turned on. It returns the FilterBuilder after buildFilter
     * has run, so callers read the result from it. An empty or null string returns null.
     */
    public static FilterBuilder convertStringToQFilter(String runcondition, String entityId)  {

        if (StringUtils.isNotEmpty(runcondition)) {
            FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(new FilterBuilderParameter(EntityMetadataCache.getDataEntityType(entityId), condition)
                    .setCheckInput(true)
                    .setFilterFields(null)
                    .setNeedParseBaseDataIds(true));

            fb.buildFilter();

            return fb;
        }

        return null;

    }


}
