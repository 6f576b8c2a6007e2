/*
 * Plug-in hook for base data: an implementation says through supports whether it handles a given
 * form key, and if so fillExtFields copies extra values from the entity into the DTO.
 */
package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

public interface BaseDataFieldCustomizer {

    /**
     * 判断该自定义器是否处理当前基础资料（基于formId识别）
     * @param key 基础资料表单标识
     */
    boolean supports(String key);

    /**
     * 自定义值
     * @param dataEntity 当前基础资料实体对象
     * @param dto 需要返回的数据对象
     */
    void fillExtFields(DynamicObject dataEntity, BaseDataDTO dto);

}
