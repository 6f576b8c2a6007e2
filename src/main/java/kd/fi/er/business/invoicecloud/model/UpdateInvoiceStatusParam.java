/*
 * Carries the request for updating invoice status on an expense bill: bill identifiers,
 * organization, operator, a status code, invoice and company lists, bill operation details,
 * attachment ids and an optional cover document. Nearly every member is a plain bean property with
 * no validation, so callers set what the target operation needs and the rest stays null. The
 * nested CoverData holds a base64 payload and supplies a fastjson filter that replaces a cover
 * object with its toString summary during serialization. CompanyInfo is a tax-number and name pair
 * used in the company list. The whole type is marked deprecated.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.serializer.BeanContext;
import com.alibaba.fastjson.serializer.ContextValueFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;

@Deprecated
public class UpdateInvoiceStatusParam implements Serializable {

    private String billType;
    private String billNo;
    private String billId;
    private String entityId;
    private String viewPage;
    private String appId;
    /**
     * Starts as "4", so a request that never calls setResource still carries that source code;
     * setResource is the one setter here without the SDK deprecation marker.
     */
    private String resource = "4";//[SdkParam : 1.费用云同步2.针对ERS单据类型进行释放3.进项发票 4.会计月结 5.合并凭证，spi提供]
    private String orgId; //[SdkParam : 单据受账组织对应多租户内的组织ID]
    /**
     * Nothing in this class checks the value against the listed codes, so an unknown code is
     * stored and passed on unchanged.
     */
    private String status;//[SdkParam : *已认证：V，*待预认证：R，*待认证：Q，已锁定：L，*无实体票（影像确认）（报销抵扣联）提交时：Y，*无实体票（影像确认）（非报销抵扣联)提交时：填YN，*影像待认证：T，*验真失败：F，撤销预认证：C，取消认证：CC，撤销操作：CV，撤销删除：ER，保存提交时：D，审核时：S，红冲类型的后台处理接口：RU ，待抵,已抵：K，8.会计月结：SY ]
    private String billUser;//[SdkParam : 员工id]
    private String verifyFlag;//[SdkParam : 预验真标识  Y:预验真  N:非预验真]
    private List<InvoiceData> invoiceData;
    private List<CompanyInfo> companyInfo;//[SdkParam : *仅作校验时有值 ]
    private BillOperationInfo billOperation;
    private String attachmentFids;
    /**
     * Stays null unless set; under CoverData.valueFilter a null value under the "coverData" name
     * is written as an empty string.
     */
    private CoverData coverData;

    /**
     * Created eagerly and reachable only through getExtParamMap, which returns this same map;
     * callers add extra parameters by putting into it, and no code here replaces or nulls it.
     */
    private Map<String, Object> extParamMap = new HashMap();
    public java.util.Map<String, Object> getExtParamMap() {
        return extParamMap;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getBillType() {
        return billType;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setBillType(String billType) {
        this.billType = billType;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getBillNo() {
        return billNo;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getBillId() {
        return billId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setBillId(String billId) {
        this.billId = billId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getVerifyFlag() {
        return verifyFlag;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getEntityId() {
        return entityId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getViewPage() {
        return viewPage;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getResource() {
        return resource;
    }
    public void setResource(String resource) {
        this.resource = resource;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getOrgId() {
        return orgId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getStatus() {
        return status;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getBillUser() {
        return billUser;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }
    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public CoverData getCoverData() {
        return coverData;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public String getAppId() {
        return appId;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated 
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public static class CoverData implements Serializable{
        /**
         * fastjson filter that callers register when serializing: a property named "coverData", or
         * any CoverData value, is written as its toString() text, and null becomes "". Every other
         * value passes through unchanged, so the base64 content itself never reaches that JSON
         * output.
         */
        public static ContextValueFilter valueFilter = (BeanContext context, Object object, String name, Object value) -> {
            if(name.equals("coverData") || value instanceof CoverData){
                return value != null?value.toString():"";
            }
            return value;
        };
        private String base64;
        private String coveNo;
        /**
         * "pdf" unless setCoveType changes it.
         */
        private String coveType = "pdf";
        /**
         * @deprecated
         */
        @SdkDeprecated 
        public String getBase64() {
            return base64;
        }

        /**
         * @deprecated
         */
        @SdkDeprecated 
        public void setBase64(String base64) {
            this.base64 = base64;
        }

        /**
         * @deprecated
         */
        @SdkDeprecated 
        public String getCoveNo() {
            return coveNo;
        }

        /**
         * @deprecated
         */
        @SdkDeprecated 
        public void setCoveNo(String coveNo) {
            this.coveNo = coveNo;
        }

        /**
         * @deprecated
         */
        @SdkDeprecated 
        public String getCoveType() {
            return coveType;
        }

        /**
         * @deprecated
         */
        @SdkDeprecated 
        public void setCoveType(String coveType) {
            this.coveType = coveType;
        }

        @Override
        public String toString() {
            // Reports base64 only by its length, 0 when null, so logging or filtered JSON shows
            // for example base64=2048 instead of the 2048 characters themselves.
            return new ToStringBuilder(this).
                    append("base64", String.format("%d",base64 == null?0:base64.length())).
                    append("coveNo", coveNo).
                    append("coveType", coveType).
                    toString();
        }
    }

    /**
     * Tax number and company name with plain accessors; either field is null when built through
     * the no-argument constructor and not set.
     */
    public static class CompanyInfo implements Serializable{
        private String taxNo;
        private String name;

        public String getTaxNo(){ return taxNo;}

        public void setTaxNo(String taxNo){ this.taxNo = taxNo;}

        public String getName(){ return name;}

        public void setName(String name){ this.name = name;}

        /**
         * @deprecated
         */@SdkDeprecated
        public CompanyInfo(String taxNo, String name) {
            this.taxNo = taxNo;
            this.name = name;
        }
        /**
         * No-argument form lets bean-style code create an instance and fill it through the
         * setters.
         */
        public CompanyInfo() {
        }
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }
}
