/*
 * Carries the parameters of an invoice-detail query: a comma-joined serial-number string, the tax
 * number and company name taken from the invoice-cloud config, the cost company id as a string,
 * plus bxdKey and a form view. The static builders create one from a company and serial numbers,
 * and QueryInvoiceTask copies its company fields into per-range instances. The builders never fill
 * the view, and QueryInvoiceTask does not copy it.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询发票入参BO
 */
public class QueryInvoiceDetailBO {
	private static final Log log = LogFactory.getLog(QueryInvoiceDetailBO.class);

	private String serialNo;
	private String taxNo;
	private String companyName;
	private String bxdKey;
	private String costCompany;
	private IFormView view;

	public String getSerialNo() {
		return serialNo;
	}
	@SdkDeprecated
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getTaxNo() {
		return taxNo;
	}
	@SdkDeprecated
	public void setTaxNo(String taxNo) {
		this.taxNo = taxNo;
	}

	public String getCompanyName() {
		return companyName;
	}
	@SdkDeprecated
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getBxdKey() {
		return bxdKey;
	}
	@SdkDeprecated
	public void setBxdKey(String bxdKey) {
		this.bxdKey = bxdKey;
	}

	public String getCostCompany() {
		return costCompany;
	}
	@SdkDeprecated
	public void setCostCompany(String costCompany) {
		this.costCompany = costCompany;
	}

	public IFormView getView() {
		return view;
	}
	@SdkDeprecated
	public void setView(IFormView view) {
		this.view = view;
	}

	/**
	 * 构建获取发票信息 BO
	 * @param costCompany  承担公司(新)
	 * @return
	 */
	@Deprecated
	public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject costCompany, String serialNosStr) {
		QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
		queryInvoiceDetailBO.setSerialNo(serialNosStr);

		// 获取企业信息
		if (costCompany != null) {
			// Tax number and firm name come from the config that the active org or group pattern
			// returns for the company's primary key; the company id is stored in string form.
			InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
			queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
			queryInvoiceDetailBO.setCompanyName(config.getFirmname());
			queryInvoiceDetailBO.setCostCompany(ErCommonUtils.getPk(costCompany).toString());
		} else {
			// Without a company only the serial numbers are set; the company fields stay null and
			// the case is only logged.
			log.info("【发票云】costCompany is Null...");
		}

		return queryInvoiceDetailBO;
	}

	/**
	 * 构建获取发票信息 BO
	 * @param costCompanyId  承担公司(新)
	 * @return
	 */
	public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(Long costCompanyId, String serialNosStr) {
		QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
		queryInvoiceDetailBO.setSerialNo(serialNosStr);

		// 获取企业信息
		if (costCompanyId != null) {
			// Same steps as the DynamicObject overload, but starting from the company id.
			InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyId));
			queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
			queryInvoiceDetailBO.setCompanyName(config.getFirmname());
			queryInvoiceDetailBO.setCostCompany(ErCommonUtils.getPk(costCompanyId).toString());
		} else {
			log.info("【发票云】costCompany is Null...");
		}

		return queryInvoiceDetailBO;
	}


	/**
	 * Includes the view's own toString, so the log text for that part depends on the view's class.
	 */
	@Override
	public String toString() {
		return "QueryInvoiceDetailBO{" +
				"serialNo='" + serialNo + '\'' +
				", taxNo='" + taxNo + '\'' +
				", companyName='" + companyName + '\'' +
				", bxdKey='" + bxdKey + '\'' +
				", costCompany='" + costCompany + '\'' +
				", view=" + view +
				'}';
	}
}
