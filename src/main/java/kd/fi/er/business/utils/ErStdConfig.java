/*
 * Global switches and addresses of the expense app, read from the er_stdconfig records (one
 * record per setting: "key" and "value"). A key without a record reads as null, so each getter
 * below falls back to its default.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.StringUtils;

public class ErStdConfig {

    private static final String ENTITY = "er_stdconfig";

    private ErStdConfig() {
    }

    /** The raw value of the key, or null when it is not configured. */
    public static String get(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return rows.get(0).getString("value");
    }

    /** "true" (any case) and "1" are true; anything else, or no value, is false. */
    public static boolean getBoolean(String key) {
        String value = get(key);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    public static int getIntValue(String key, int defaultValue) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String get(String key, String defaultValue) {
        String value = get(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    private static BigDecimal getDecimal(String key, BigDecimal defaultValue) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isDev() {
        return getBoolean("er.dev");
    }

    /** Production unless the invoice cloud is set to its test environment. */
    public static boolean isProduct() {
        return !getBoolean("invoicecloud.not_prod");
    }

    public static boolean isExportLog() {
        return getBoolean("er.exportlog");
    }

    /** Which cost fields the cost-org tips cover: "costcenter", "all" or not set. */
    public static String costCenterAndCostCompanyTips() {
        return get("costcenter.costcompany.tips");
    }

    /** The host app of the mobile pages, such as "dingding" or "wechat". */
    public static String getApp() {
        return get("invoicecloud.app", "");
    }

    public static String getDockingMode() {
        return get("invoicecloud.dockingmode", "");
    }

    /** "true" when the invoice package also offers the WeChat card invoices, else "false". */
    public static String includeWechatCardInInvoicePackage() {
        return String.valueOf(getBoolean("invoicecloud.wechatcard"));
    }

    /** "1" subtracts the deductible tax from the approved amount; otherwise the approved tax. */
    public static String getApproveTaxFormulaType() {
        return get("approvetax.formula.type");
    }

    /** Number of the attachment classifier used by the OCR service. */
    public static String getCLSNumber() {
        return get("ai.ocr.clsnumber");
    }

    /** "1" forecasts vehicles and amounts, "2" vehicles only, "3" amounts only. */
    public static String getCosmicTripReqForecast() {
        return get("cosmic.reqforecast");
    }

    /** JSON object: tax share type to handler class name. */
    public static String getDistributeExtService() {
        return get("tax.distribute.extservice");
    }

    /** JSON object: relation key to handler class name. */
    public static String getRelateExtService() {
        return get("invoicecloud.relate.extservice");
    }

    public static String getExtInvoiceServiceClass() {
        return get("invoicecloud.extservice.class");
    }

    public static String getImportInvoiceUrlInMobH5() {
        return get("invoicecloud.mob.h5.importurl", "");
    }

    public static String getImportInvoiceFromInvoicePackage() {
        return get("invoicecloud.mob.h5.packageurl", "");
    }

    public static String getShowInvoiceListInMobH5Url() {
        return get("invoicecloud.mob.h5.showurl", "");
    }

    public static String getShowAllInvoiceListInMobH4Url() {
        return get("invoicecloud.mob.h5.showallurl", "");
    }

    public static String getInvoiceUnbind() {
        return get("invoicecloud.unbind.url", "");
    }

    public static String getInvoiceUnbindAuthCode() {
        return get("invoicecloud.unbind.authcode.url");
    }

    public static PageSize getImportInvoicePageSize() {
        return new PageSize(getIntValue("invoicecloud.importpage.width", 1200),
                getIntValue("invoicecloud.importpage.height", 700));
    }

    /** "1" or not set: the amounts must match; other values relax the check. */
    public static String getInvoiceAmountCheck() {
        return get("tax.invoiceamount.check", "1");
    }

    /** "2" selects the group pattern of invoice cloud settings, anything else the org pattern. */
    public static String getInvoiceCloudConfigPattern() {
        return get("invoicecloud.config.pattern");
    }

    public static boolean getInvoiceCloudDeductible() {
        return getBoolean("invoicecloud.deductible");
    }

    /** True when invoice settings come from the invoice cloud settings, not system parameters. */
    public static boolean getInvoiceConfigFrom() {
        return getBoolean("invoicecloud.config.fromcloud");
    }

    public static String getInvoiceRelationItemFactor() {
        return get("invoicecloud.relation.itemfactor");
    }

    /** "new" selects the new invoice service. */
    public static String getInvoiceSwitch() {
        return get("invoicecloud.switch");
    }

    /** "0" drops invoices of zero amount instead of making rows of them. */
    public static String getInvoiceZeroAmountCreateItem() {
        return get("invoicecloud.zeroamount.createitem", "1");
    }

    /** True compares the item's own offset flag, false the invoice cloud's. */
    public static boolean getInvoicesCredits() {
        return getBoolean("invoicecloud.invoicescredits");
    }

    public static boolean isInvoiceCloudXH() {
        return getBoolean("invoicecloud.xh");
    }

    public static Boolean isInvokeMiniProgramInImportInvoice() {
        return getBoolean("invoicecloud.miniProg.invoke");
    }

    public static boolean isMergeNegtiveInvoiceItem() {
        return getBoolean("invoicecloud.merge.negativeitem");
    }

    public static boolean isShowBindingInvoice() {
        return getBoolean("invoicecloud.showbindinginvoice");
    }

    public static boolean isShowInvoiceInH5() {
        return getBoolean("invoicecloud.showinvoiceinh5");
    }

    public static boolean getShowImportInvoiceDataSimulatorPC() {
        return getBoolean("invoicecloud.simulator.pc");
    }

    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        return getBoolean("invoicecloud.simulator.mob");
    }

    /** Grid settings passed to the invoice cloud page. */
    public static String gridParam() {
        return get("invoicecloud.gridparam", "");
    }

    /**
     * The default item of the kind for invoice lines that match no item: the value of
     * "invoicecloud.othercharges.&lt;bill kind&gt;" (else "invoicecloud.othercharges") is the item number,
     * looked up among the items of the kind; null when none is configured or found.
     */
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum, Long orgId, String relType) {
        String number = get("invoicecloud.othercharges." + relType);
        if (StringUtils.isBlank(number)) {
            number = get("invoicecloud.othercharges");
        }
        if (StringUtils.isBlank(number) || itemEnum == null) {
            return null;
        }
        String numberField = StringUtils.defaultIfBlank(itemEnum.getNumberName(), "number");
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(itemEnum.getEntityName(), "id",
                new QFilter[]{new QFilter(numberField, "=", number.trim())});
        return item == null ? null : (Long) item.getPkValue();
    }

    /** Tolerance of amount differences in tax sharing and trip standards. */
    public static BigDecimal getSafeAccentryDiffRange() {
        return getDecimal("safe.accentry.diffrange", BigDecimal.ZERO);
    }

    /** Tolerance under which a computed deductible tax keeps the invoice tax amount. */
    public static BigDecimal taxDifferenceClear() {
        return getDecimal("tax.difference.clear", BigDecimal.ZERO);
    }

    /** "1" shares equal amounts, "2" part of the tax, "3" all of it. */
    public static String taxShareType() {
        return get("tax.share.type", "1");
    }

    public static boolean isSupportMultiTaxDistribution() {
        return getBoolean("tax.multidistribution");
    }

    public static boolean isTravelDailyControlled() {
        return getBoolean("trip.dailycontrol");
    }

    public static String getOutlookEmail() {
        return get("outlook.email");
    }

    public static String getOutlookAccessToken() {
        return get("outlook.access_token");
    }

    public static String getOutlookRefreshToken() {
        return get("outlook.refresh_token");
    }

    public static String getOutlookGraphBase() {
        return get("outlook.graph_base", "https://graph.microsoft.com/v1.0/me");
    }

    public static String getQqMailEmail() {
        return get("qqmail.email");
    }

    public static String getQqMailAuthCode() {
        return get("qqmail.auth_code");
    }

    /** Width and height of the invoice import page. */
    public static class PageSize {
        private final int width;
        private final int height;

        public PageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
