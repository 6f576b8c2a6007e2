/*
 * Supplies expense-item names from fullname: supports matches only the field named expenseitem,
 * and fillExtFields replaces the DTO's name with the source's non-blank fullname, leaving it
 * unchanged when the metadata lacks that property or the value is blank.
 */
package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目字段补充器
 * <p>
 * 费用项目（expenseitem）取名称时使用 fullname。
 */
public class ExpenseItemFieldCustomizer implements BaseDataFieldCustomizer {

    private static final Log logger = LogFactory.getLog(ExpenseItemFieldCustomizer.class);
    private static final String FULL_NAME = "fullname";

    @Override
    public boolean supports(String f7FieldName) {
        return "expenseitem".equals(f7FieldName);
    }

    @Override
    public void fillExtFields(DynamicObject source, BaseDataDTO target) {
        // 兜底：元数据不存在 fullname 字段时，保留已设置的 name，不视为异常
        if (!source.getDataEntityType().getProperties().containsKey(FULL_NAME)) {
            logger.info("费用项目元数据不存在 fullname 字段, id={}, 保留原 name", target.getId());
            return;
        }

        // fullname 非空时覆盖 name
        String fullName = source.getString(FULL_NAME);
        // A null, empty or whitespace-only fullname keeps the existing name.
        if (StringUtils.isNotBlank(fullName)) {
            target.setName(fullName);
        }
    }
}
