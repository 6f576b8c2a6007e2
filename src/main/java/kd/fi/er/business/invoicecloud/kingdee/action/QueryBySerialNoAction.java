/*
 * Reads the details of invoices from the invoice cloud by their serial numbers (comma separated).
 * The body holds serialNos, the buyer (tin, ghf_mc; the settings' own when not given), the bill
 * (bxd_key), the ticket and the extra parameters. The settings are those of the invoice org, or
 * of the tax number when no org is given. The answer is {"errcode", "description", "data": [invoice]}.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.StringUtils;

public class QueryBySerialNoAction extends InvoiceCloudAction {

    static final String PATH = "/api/invoice/query";

    private final String serialNos;
    private String taxNo;
    private String companyName;
    private String bxdKey;
    private final Map<String, Object> extParamMap = new LinkedHashMap<>();

    public QueryBySerialNoAction(String serialNos) {
        super(null, null);
        this.serialNos = serialNos;
    }

    @Override
    protected String path() {
        return PATH;
    }

    @Override
    protected InvoiceCloudCfgBO config() {
        if (orgId != null || StringUtils.isBlank(taxNo)) {
            return super.config();
        }
        return requireConfig(KingdeeInvoiceCloudConfig.getConfig(taxNo), taxNo);
    }

    @Override
    protected String body(InvoiceCloudCfgBO config) {
        JSONObject request = new JSONObject(true);
        request.put("serialNos", serialNos);
        request.put("tin", StringUtils.defaultIfBlank(taxNo, config.getTaxRegnum()));
        request.put("ghf_mc", StringUtils.defaultIfBlank(companyName, config.getFirmname()));
        request.put("bxd_key", bxdKey);
        request.put("ticketParam", config.genTicketParam());
        request.putAll(extParamMap);
        return request.toJSONString();
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.orgId = invoiceOrgId;
    }

    /** Extra body parameters; callers add to this map. */
    public Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
