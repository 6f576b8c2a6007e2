/*
 * Holds the result of a special-bill-type lookup for one business item, keyed by the item's number
 * rather than its ID. It carries the special bill type and the reimbursement-date extraction flag,
 * which defaults to false. The same facts are held under the field name specialbill in BizItemDTO.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 业务事项特殊单据类型统一查询结果
 */
public class BizItemSpecialTypeResultDTO implements Serializable {

    /** 业务事项编码 */
    private String bizItemNumber;

    /** 业务事项特殊单据类型 */
    private String specialBillType;

    /** 是否需要提取到明细「报销日期」 */
    private boolean needExtractReimDate;

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public String getSpecialBillType() {
        return specialBillType;
    }

    public void setSpecialBillType(String specialBillType) {
        this.specialBillType = specialBillType;
    }

    public boolean isNeedExtractReimDate() {
        return needExtractReimDate;
    }

    public void setNeedExtractReimDate(boolean needExtractReimDate) {
        this.needExtractReimDate = needExtractReimDate;
    }
}
