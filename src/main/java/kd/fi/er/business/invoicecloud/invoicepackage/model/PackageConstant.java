/*
 * Holds the shared string keys and codes for the invoice-package flow: custom-param keys that the
 * customparam services write into the build param, form keys, entity numbers and client-type
 * codes.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.model;

public class PackageConstant {

    /**
     * Client type codes are compared as strings: "0" means mobile and "1" means PC.
     */
    public static final String CLIENT_TYPE_MOB = "0";
    public static final String CLIENT_TYPE_PC = "1";

    public static final String INVOICE_VOS = "invoicevos";

    public static final String SERIAL_NOS = "invoicevos";

    /**
     * AbstractBuildCustomParamService uses this key both to read the selected-invoice JSON from
     * the form show parameter and to write it back into the build param.
     */
    public static final String SELECTED_INVOICE_INFO_BO = "selectedInvoiceInfoBo";

    public static final String PACKAGE_IMPORT_PC = "package_import_pc";
    public static final String PACKAGE_IMPORT_MOB = "package_import_mob";
    /**
     * 各个组件param的key
     */
    public static final String PACKAGE_IMPORT = "PACKAGE_IMPORT";
    /**
     * 该sign用于查询行程承载单据的插件path
     */
    public static final String PACKAGE_PLUGIN_SIGN = "PACKAGE_SIGN";
    /**
     * 打包插件路径
     */
    public static final String PACKAGE_PLUGIN_LIST_SIGN = "PACKAGE_PLUGIN_LIST_SIGN";
    public static final String PACKAGE_CLICK_SIGN = "PACKAGE_CLICK_SIGN";
    /**
     * The mobile service uses this key to carry the operation's click sign; it is a different
     * value from PACKAGE_CLICK_SIGN.
     */
    public static final String PACKAGE_CLICK_KEY = "package_clickKey";
    /**
     * 客户端类型
     */
    public static final String PACKAGE_CLIENT_SIGN = "PACKAGE_CLIENT_SIGN";
    /**
     * 报销费用承担公司
     */
    public static final String COST_COMPANY = "costcompany";
    /**
     * 行程数据接口
     */
    public static final String META_INVOICE_PG_INFO = "er_invoicepginfo";
    /**
     * 行程校验
     */
    public static final String META_REIM_SERVICE_PG = "er_reimservicepg";

    /**
     * DefaultBuildCustomParamMobService stores the applier, org, company, cost company and
     * currency objects from the view model under these keys.
     */
    public static final String PACKAGE_APPLIER = "package_applier";
    public static final String PACKAGE_CREATOR = "package_creator";
    public static final String PACKAGE_ORG = "package_org";
    public static final String PACKAGE_COMPANY = "package_company";
    public static final String PACKAGE_COSTCOMPANY = "package_costCompany";
    public static final String PACKAGE_COSTDEPT = "package_costdept";
    public static final String PACKAGE_CURRENCY = "package_currency";
    public static final String MSCAN_TYPE = "mscantype";
    /**
     * 移动端配置参数
     */
    public static final String REIM_CONFIG = "reimconfig";

}
