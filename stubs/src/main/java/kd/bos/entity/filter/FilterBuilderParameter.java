// Stand-in for the platform: what a filter builder builds from: the entity and the condition.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {

    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    /** Input is always taken as given here. */
    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        return this;
    }

    /** All fields may be filtered here. */
    public FilterBuilderParameter setFilterFields(List<String> filterFields) {
        return this;
    }

    /** Basedata ids of a row are always used for its ".id" field here. */
    public FilterBuilderParameter setNeedParseBaseDataIds(boolean needParse) {
        return this;
    }
}
