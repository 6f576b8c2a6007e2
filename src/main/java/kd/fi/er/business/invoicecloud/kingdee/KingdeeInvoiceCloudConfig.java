/*
 * Supplies invoice-cloud settings to the expense module from two sources: static switches and URLs
 * read from ErStdConfig, and per-company records of the er_bd_kdinvoicecloudcfg entity. For each
 * URL pair, invoicecloud.not_prod picks the test key or the production key. Company lookups go
 * through getInvoiceConfigPattern, which chooses an org-level or group-level InvoiceConfigPattern
 * on every call. The older tax-number lookups query the entity directly and throw when no enabled
 * record exists. The boolean switches turn stored string codes into results, with fixed defaults
 * when the company or its record is absent, while getConfigValue and getMainCompanyId let
 * bill-level settings come either from the cloud record or from system parameters.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置类
 */
public class KingdeeInvoiceCloudConfig {

	/**发票云配置元数据编码*/
	public static final String METADATA_NUMBER = "er_bd_kdinvoicecloudcfg";

	/**
	 * Every member is static, so no instance is ever created.
	 */
	private KingdeeInvoiceCloudConfig() {
	}

	@SdkDeprecated
	public static String getDomain() {
		// The environment flag is read on every call rather than kept in a field; true selects the
		// test domain key, false the production one.
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.domain_test") : ErStdConfig.get("invoicecloud.domain_prod");
	}

    /**
     * 获取配置中的clientId
     * return
     */
	@Deprecated
	public static String getClientId(String taxRegNum) {
		// getConfig(String) throws KDBizException when no enabled record matches the tax number,
		// and that exception reaches the callers of this method and of the three getters below.
		InvoiceCloudCfgBO config = getConfig(taxRegNum);
		if (config == null) return null;
		return config.getClientId();
	}

	@Deprecated
	public static String getClientSecret(String taxRegNum) {
		InvoiceCloudCfgBO config = getConfig(taxRegNum);
		if (config == null) return null;
		return config.getClientSecret();
	}

	@Deprecated
	public static String getEncryptKey(String taxRegNum) {
		InvoiceCloudCfgBO config = getConfig(taxRegNum);
		if (config == null) return null;
		return config.getEncryptKey();
	}

	@Deprecated
	public static String getTicketParam(String taxRegNum) {
		InvoiceCloudCfgBO config = getConfig(taxRegNum);
		if (config == null) return null;
		return config.genTicketParam();
	}
	
	@Deprecated
	public static boolean reimed_ci(String taxRegNum) {
		InvoiceCloudCfgBO config = getConfig(taxRegNum);
		if (config == null) return false;
		// True for every stored level except StrictControl, compared ignoring letter case, so the
		// StrictControl value written in another case still yields false.
		return !config.getReimedCi().equalsIgnoreCase(CheckLevel.StrictControl.getValue());
	}

	/**
	 * Returns a Boolean so that a null company id or a company with no config yields null, kept
	 * apart from false; the level test matches the tax-number overload.
	 */
	public static Boolean reimed_ci(Long companyId) {
		InvoiceCloudCfgBO config = getConfig(companyId);
		if (config == null) {
			return null;
		}
		return !config.getReimedCi().equalsIgnoreCase(CheckLevel.StrictControl.getValue());
	}

	@SdkDeprecated
	public static String getCompanyNameBy(Long companyId) {
		InvoiceCloudCfgBO config = getConfig(companyId);
		if (config == null) return null;
		return config.getFirmname();
	}

    /**
     * 根据taxRegNum获取配置项
     * @param taxRegNum
     * @return
     */
	@Deprecated
	public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
		// Only enabled records match; the record is read through the platform cache and converted
		// to InvoiceCloudCfgBO by ErCacheUtils.
		QFilter filter[] = { new QFilter("taxregnum", "=", taxRegNum), new QFilter("enable", "=", true) };
		DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(METADATA_NUMBER, filter);
		if (config == null) {
			// A missing or disabled record raises KDBizException, with the tax number in its
			// localized message, instead of returning null.
			throw new KDBizException(String.format(ResManager.loadKDString("企业税号“%s”的发票云配置不存在或未启用，请检查。", "KingdeeInvoiceCloudConfig_0", "fi-er-business", new Object[0]), taxRegNum));
		}
		InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
		return invoiceCloudCfgBO;
	}

	@SdkDeprecated
	public static InvoiceCloudCfgBO getConfig(Long companyId) {
		if (companyId == null) {
			return null;
		}
		// The pattern is chosen again on each call, so switching the configured pattern between
		// org and group changes which record is found for the same company id.
		return getInvoiceConfigPattern().getConfig(companyId);
	}

	/*
	 * 是否存在配置
	 */
	public static boolean existConfig() {
		return getInvoiceConfigPattern().existConfig();
	}

	@SdkDeprecated
	public static boolean checkHttpsCertificate() {
		// An absent key means no certificate check; Boolean.parseBoolean is true only for "true"
		// in any letter case, so values like "1" or "yes" also give false.
		String value = ErStdConfig.get("invoicecloud.check_https_certificate");
		if ( value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}

    /**
     * PC地址
     * @return
     */
	public static String getInvoiceURL_PC() {
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_vurl_test") : ErStdConfig.get("invoicecloud.pc_vurl_prod");
	}

	/**
	 * 移动地址
	 * @return
	 */
	public static String getInvoiceURL_mobile() {
		// Both this mobile URL and the mobile list URL below resolve to the mobile select URL
		// pair.
		return getInvoiceSelectURL_mobile();
	}
	
	/**
	 * PC地址
	 * @return
	 */
	public static String getInvoiceListURL_PC() {
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_vlisturl_test") : ErStdConfig.get("invoicecloud.pc_vlisturl_prod");
	}

	/**
	 * 移动地址
	 * @return
	 */
	public static String getInvoiceListURL_mobile() {
		return getInvoiceSelectURL_mobile();
	}
	
    /**
     * PC地址
     * @return
     */
	public static String getInvoiceSelectURL_PC() {
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_surl_test") : ErStdConfig.get("invoicecloud.pc_surl_prod");
	}
	
	 /**
     * 新PC地址
     * @return
     */
	public static String getNewInvoiceSelectURL_PC() {
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.new_pc_surl_test") : ErStdConfig.get("invoicecloud.new_pc_surl_prod");
	}
	
	/**
     * 新PC地址启用标识
     * @return
     */
	public static boolean enableNewInvoiceSelectURL_PC() {
		return ErStdConfig.getBoolean("invoicecloud.enable_new_pc_surl");
	}

	/**
	 * 移动地址
	 * @return
	 */
	public static String getInvoiceSelectURL_mobile() {
		final boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.mobile_surl_test") : ErStdConfig.get("invoicecloud.mobile_surl_prod");
	}
	
	 /**
     * 附件API
     * @return
     */
	public static String getInvoiceAttachmentAPIURL() {
		final boolean notProd = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return notProd ? ErStdConfig.get("invoicecloud.attachmentapi_test") : ErStdConfig.get("invoicecloud.attachmentapi_prod");
	}

	/**
	 * 同步附件到单据的开关
	 * @return
	 */
	@SdkDeprecated
	public static boolean syncInvoiceAttachmentToBill() {
		return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
	}

    /**
     * 判断某企业税号下是否启用
     * @param taxRegNum
     * @return
     */
	@Deprecated
	public static boolean isEnabled(String taxRegNum) {
		// Existence query only: unlike getConfig(String), a missing or disabled record gives false
		// instead of an exception.
		QFilter filter[] = { new QFilter("taxregnum", "=", taxRegNum), new QFilter("enable", "=", true) };
		return QueryServiceHelper.exists(METADATA_NUMBER, filter);
	}

	@SdkDeprecated
	public static boolean isEnabled(long orgid) {
		// The org is enabled when the active config pattern returns a config for it; the long is
		// boxed, so the null-id branch of getConfig(Long) is never taken here.
		return getConfig(orgid) != null;
	}

	@SdkDeprecated
	public static String getTaxRegNum(long orgId) {
		InvoiceCloudCfgBO config = null;
		// A KDBizException raised during the lookup is treated as no config, so the method returns
		// null instead of passing the error on.
		try {
			config = getConfig(orgId);
		} catch (KDBizException e) {
			//这里忽略未启用
			config = null;
		}
		if ( config != null){
			return config.getTaxRegnum();
		}
		return null;
	}

    /**
     * 查询组织已启用配置的sumexpnull标识
     * @param orgid
     * @return
     */
	@Deprecated
	public static boolean sumExpNull(long orgid) {
		// Matches the organisation id and the enabled flag and reads only the sumexpnull field; no
		// matching record gives false.
		QFilter filter[] = { new QFilter("org.id", "=", orgid), new QFilter("enable", "=", true) };
		DynamicObject obj = QueryServiceHelper.queryOne(METADATA_NUMBER, "sumexpnull", filter);
		if(obj == null) {
			return false;
		}
		return obj.getBoolean("sumexpnull");
	}

	public static String getEditInvoiceUrlPc() {
		return AllInvoiceUrl.getEditInvoiceUrlPc();
	}

	public static InvoiceConfigPattern getInvoiceConfigPattern() {
		String result = ErStdConfig.getInvoiceCloudConfigPattern();
		// Only "2" after trimming selects the group pattern; null, empty or any other value, such
		// as "1", falls back to the org pattern. Example: " 2 " trims to "2" and selects
		// groupPattern.
		if (StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2")) {
			return InvoiceConfigPattern.groupPattern;
		}
		return InvoiceConfigPattern.orgPattern;
	}

	@SdkDeprecated
	public static boolean isEnableXhInvoiceCloud(){
		return ErStdConfig.isInvoiceCloudXH();
	}

	@SdkDeprecated
	public static boolean isEnableXhInvoiceCloudInMob(){
		// Always true; no setting is read.
		boolean isEnable = true;
		return isEnable;
	}

	/**
	 * 计算可抵扣税额的时候，是否取发票上的可抵扣标识，默认为true；
	 * 配置值为"0"时返回false。
	 * */
	public static boolean getDeductibleOfTaxPayer(Long companyId){

		if(companyId == null){
			return true;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null){
			return true;
		}
		// Only the exact code "0" gives false; a null code, "1" or any other value keeps the
		// default true, as do a null company and a missing config above.
		if(StringUtils.equals(cfgBO.getDeductibleoftaxpayer(),"0"))
			return false;
		return true;
	}


	public static boolean isNonoffsetComputOutAount(Long companyId) {
		if (companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if (cfgBO == null) {
			return false;
		}
		// Only the exact code "1" gives true; a null company, a missing config or any other code
		// gives false. The two switches below follow the same rule for their own fields.
		if (StringUtils.equals(cfgBO.getNonOffsetComputOutAount(), "1")) {
			return true;
		}
		return false;
	}


	@Deprecated
	@SdkDeprecated
	public static boolean isNonOffsetImportTaxAmout(Long companyId) {
		// Delegates unchanged to the method with the corrected spelling.
		return isNonOffsetImportTaxAmount(companyId);
	}

	public static boolean isNonOffsetImportTaxAmount(Long companyId) {
		if (companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if (cfgBO == null) {
			return false;
		}
		if (StringUtils.equals(cfgBO.getNonOffsetImportTaxAmount(), "1")) {
			return true;
		}
		return false;
	}

	public static boolean isOffsetOnlyFromInvoice(Long companyId) {
		if (companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if (cfgBO == null) {
			return false;
		}
		if (StringUtils.equals(cfgBO.getOffsetOnlyFromInvoice(), "1")) {
			return true;
		}
		return false;
	}


	/**
	 * 获取承担单位id, 对公付款类单据取company，其余取costcompany；单据不包含该字段时返回null
	 * @param d
	 * @return
	 */
	public static Long getCostCompanyId(DynamicObject d) {
		String entityId = d.getDynamicObjectType().getName();
		String costCompanyFieldName = "costcompany";
		if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
			costCompanyFieldName = "company";
		}
		// The entity type is checked for the field before it is read, so bills whose type lacks
		// the field return null.
		if (d.getDynamicObjectType().getProperty(costCompanyFieldName) == null) {
			return null;
		}
		Long costCompany = ErCommonUtils.getPk(d.get(costCompanyFieldName));
		return costCompany;
	}

	public static String getIsSameWLUnitInvoice(DynamicObject bill) {
		// The cloud getter maps the stored code, while the system getter reads the
		// issamewlunitinvoice EM parameter for the company and uses it as returned. Either result
		// is turned into a string, and an empty Optional (no company, no config or a null value)
		// becomes "0".
		return getConfigValue(bill, config -> {
			String value = config.getIsSameWLUnitInvoice();
			if (StringUtils.isBlank(value)) {
				return "0";
			}
			// 0和2语义相反,需要转换一下
			// 1不变
			// 0 -> 2
			// 2 -> 0
			return "0".equals(value)? "2": "2".equals(value) ? "0": value;
		}, companyId -> ErCommonUtils.getEMParameter(companyId, "issamewlunitinvoice"))
				.map(Object::toString)
				.orElse("0");
	}

	public static Long getInvoiceCurrency(DynamicObject bill) {
		// A config with no currency maps to 1L, and 1L is also used when no company or config is
		// found; the system path reads the invoice entry currency parameter for the company.
		return getConfigValue(bill, config -> Optional.ofNullable(config.getInvoiceCurrency()).orElse(1L),
				SystemParamterUtil::getInvoiceEntryCurrency)
				.orElse(1L);
	}

	/**
	 * 获取配置项的值，根据配置来源从发票云配置或系统配置中获取
	 * @param bill
	 * @param cloudConfigGetter 发票云配置项的获取方法
	 * @param systemConfigGetter 系统配置项的获取方法
	 * @return
	 * @param <T>
	 */
	private static <T> Optional<T> getConfigValue(DynamicObject bill, Function<InvoiceCloudCfgBO, T> cloudConfigGetter,
												  Function<Long, T> systemConfigGetter) {
		// The source switch decides both the company field and the getter applied: cloud settings
		// are keyed by the cost-bearing company, system parameters by the bill's company.
		boolean fromCloud = ErStdConfig.getInvoiceConfigFrom();
		Long companyId = getMainCompanyId(bill, fromCloud);
		if (companyId == null) {
			return Optional.empty();
		}
		if (fromCloud) {
			InvoiceCloudCfgBO config = getInvoiceConfigPattern().getConfig(companyId);
			// Optional.map turns a null config or a null getter result into an empty Optional,
			// which callers replace with their own default.
			return Optional.ofNullable(config)
					.map(cloudConfigGetter);
		} else {
			return Optional.ofNullable(systemConfigGetter.apply(companyId));
		}
	}

	/**
	 * 获取主要的承担单位
	 * @param bill
	 * @param fromCloud
	 * @return
	 */
	private static Long getMainCompanyId(DynamicObject bill, boolean fromCloud) {
		// The bill's entity name selects a mapping type that may rename the company fields; a
		// missing type or a blank key falls back to "costcompany" and "company".
		InvoiceBillMappingType type = ErEntityTypeUtils.getInvoiceMappingType(bill.getDataEntityType().getName());
		String costcompany = "", company = "";
		if(null != type) {
			costcompany = type.costCompanyKey;
			company = type.companyKey;
		}
		if (StringUtils.isBlank(costcompany)) {
			costcompany = "costcompany";
		}
		if (StringUtils.isBlank(company)) {
			company = "company";
		}
		// Example: with fromCloud true and no mapping type, the id comes from the bill's
		// "costcompany" object.
		String companyField = fromCloud ? costcompany : company;
		return ErCommonUtils.getPk(bill.getDynamicObject(companyField));
	}
}
