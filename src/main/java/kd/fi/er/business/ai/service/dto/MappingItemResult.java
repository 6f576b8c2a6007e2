/*
 * Immutable pair of mapping item results and an external service error message, both fixed at
 * construction and never changed.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

/**
 * @description 映射结果
 */
public class MappingItemResult {

    private final List<InvoiceMappingItemResultDTO> resultList;
    private final String extServiceErrorMsg;

    /**
     * Stores both arguments as given; either may be null.
     */
    public MappingItemResult(List<InvoiceMappingItemResultDTO> resultList, String extServiceErrorMsg) {
        this.resultList = resultList;
        this.extServiceErrorMsg = extServiceErrorMsg;
    }

    public List<InvoiceMappingItemResultDTO> getResultList() {
        return resultList;
    }

    public String getExtServiceErrorMsg() {
        return extServiceErrorMsg;
    }
}
