/*
 * Prepares the custom parameters for invoice packaging. It takes the selected-invoice payload from
 * the view's form show parameter, or a fixed JSON payload when the dev mobile simulator switch is
 * on. It round-trips that payload through SelectedInvoiceInfoBO and stores the resulting JSON
 * under SELECTED_INVOICE_INFO_BO in the context's build param. It then resolves the configured
 * bizItem id to its er_standard_type number and stores that under "bizitem". The mobile subclass
 * calls this execute first and then adds its own keys.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 构建发票打包的CustomParam的抽象父类
 */
public abstract class AbstractBuildCustomParamService extends AbstractProcessService {

    /**
     * Everything execute needs is reached through the inherited context and quickConfig fields:
     * the context supplies the plugin view and the build param, and quickConfig supplies the
     * bizItem id.
     */
    public AbstractBuildCustomParamService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        // 设置customPram
        FormShowParameter parameter = context.getPlugin().getView().getFormShowParameter();
        // The value may be null. When it is null outside the dev simulator branch, the parsed bean
        // stays null.
        Object customParam = parameter.getCustomParam(PackageConstant.SELECTED_INVOICE_INFO_BO);
        SelectedInvoiceInfoBO selectedInvoiceInfoBO;
        // dev开关 showImportInvoiceDataSimulator 仅在手机端生效打开 可以不传递任何数据
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) { // dev开关打开 使用仿真数据
            // Fixed payload shaped like the real parameter: an invoiceVOs array holding one
            // invoice, plus errorCode and success fields.
            String jsonStr =
                    "{\"invoiceVOs\":[{\"orgId\":1439200195165290496,\"xbrlName\":\"atr_issuer_20251002_58969444ba92429a8d0b901cb7a05a280.xml\",\"fileName\":\"\",\"specialTypeMark\":\"25\",\"internationalFlag\":\"1\",\"downloadUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/\u7535\u5b50发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"personFlag\":false,\"authenticateFlag\":1,\"isElectricInvoice\":\"1\",\"payee\":\"\",\"trip\":\"SZX 深圳 - CGQ 长春\",\"orgNumber\":\"Org01355\",\"receiver\":\"李四\",\"buyerTaxNo\":\"910000000000000000\",\"ticketPrice\":\"3724.77\",\"originalState\":\"1\",\"customerName\":\"张三\",\"xmlUrl\":\"\",\"checkFlag\":1,\"errorLevel\":\"3\",\"receiverNumber\":\"user01\",\"seatGrade\":\"H\",\"customerIdentityNum\":\"110101******000000\",\"checkTime\":\"\",\"recordedPurpose\":\"\",\"destinationPosition\":{\"province\":\"吉林省\",\"city\":\"长春市\"},\"recordedTime\":\"\",\"uploadSeq\":1760511556295000000,\"orgId\":1439199924271972352,\"departurePosition\":{\"province\":\"广东省\",\"city\":\"深圳市\"},\"electronicTicketNum\":\"7842238529807\",\"originalTime\":\"2025-10-15 14:59:18\",\"invoice_info\":\"ty_28,vc_1,st_0,ex_1,ch_1,or_1,au_0,\",\"recordedPeriod\":\"\",\"originalFileName\":\"电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"originalGraphUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"insurancePremium\":\"0\",\"validateMessage\":\"合规性校验通过。\",\"updateTime\":\"2025-10-15 14:59:20\",\"buyerName\":\"示例软件有限公司\",\"salelistComplete\":\"1\",\"purUnifiedCreCode\":\"910000000000000000\",\"rotationAngle\":\"0\",\"recordedStatus\":\"01\",\"expendStatus\":\"1\",\"endorsement\":\"\",\"invoiceAmount\":\"3861.47\",\"needCheck\":\"1\",\"placeOfDeparture\":\"SZX 深圳\",\"flightNum\":\"CZ6610\",\"purchaserUnifiedSocialCreditCode\":\"910000000000000000\",\"taxOfdUrl\":\"\",\"salerTaxNo\":\"\",\"invoiceType\":\"28\",\"airportConstructionFee\":\"100\",\"invoiceNo\":\"25448784110003709371\",\"area\":\"\",\"orgName\":\"大买卖公司\",\"resource\":\"发票助手\",\"selectTime\":\"\",\"remitter\":\"\",\"companySeal\":\"0\",\"xbrlType\":\"airele\",\"purchaserName\":\"示例软件有限公司\",\"serialNo\":\"58969444ba92429a8d0b901cb7a05a280\",\"fillingUnit\":\"\",\"taxRate\":\"0.09\",\"totalAmount\":\"4200\",\"xbrlUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/15/convert/a0848e297ed29e1e17961eb0b36c7351556b1cecfb3ce10ab1c83e7617d51e95.xml\",\"authenticateTime\":\"\",\"salelistSum\":0,\"isRevise\":\"1\",\"totalTaxAmount\":\"338.53\",\"region\":\"\",\"taxAmount\":\"338.53\",\"passengerName\":\"张三\",\"salerName\":\"中国南方航空股份有限公司\",\"deductionFlag\":\"1\",\"taxPeriod\":\"\",\"destArea\":\"吉林省_长春市_\",\"destination\":\"CGQ 长春\",\"seatGradeName\":\"经济舱\",\"delete\":\"1\",\"billCreateTime\":\"2025-10-03 15:51:42\",\"totalTaxInclAmount\":\"4100\",\"checkStatus\":\"1\",\"availableAmount\":\"4200\",\"freeBaggageAllowance\":\"\",\"imageUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"gpOrderNo\":\"\",\"invoiceTag\":\"\",\"taxPdfUrl\":\"\",\"issueDate\":\"2025-10-02\",\"pixel\":\"\",\"effectiveTaxAmount\":\"338.53\",\"airTime\":\"17:55\",\"amount\":\"3861.47\",\"fileIndex\":\"\",\"otherTotalTaxAmount\":\"0\",\"drawer\":\"\",\"verifyResult\":[],\"invoiceDate\":\"2025-10-02\",\"pdfurl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.pdf\",\"verificationCode\":\"9371\",\"sourceArea\":\"广东省_深圳市_\",\"carrier\":\"南航\",\"ofdUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"carrierDate\":\"2025-01-18\",\"fareBasis\":\"\",\"snapshotUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"invoiceStatus\":\"0\",\"isModify\":\"0\",\"deductionPurpose\":\"\",\"fuelSurcharge\":\"36.7\",\"fileType\":\"4\",\"expenseStatus\":\"1\",\"taxXmlUrl\":\"\"}],\"errorCode\":\"0000\",\"success\":\"true\"}";
            selectedInvoiceInfoBO = JSONObject.parseObject(jsonStr, SelectedInvoiceInfoBO.class);
        } else {
            // fastjson maps JSON fields to bean properties by name and skips any field the bean
            // does not declare.
            selectedInvoiceInfoBO = customParam == null ? null
                    : JSONObject.parseObject(customParam.toString(), SelectedInvoiceInfoBO.class);
        }

        // The parsed bean is serialised instead of forwarding the raw string, so downstream
        // readers receive only the properties SelectedInvoiceInfoBO declares, in fastjson's output
        // form.
        context.getBuildParam().putCustomParam(PackageConstant.SELECTED_INVOICE_INFO_BO,
                JSON.toJSONString(selectedInvoiceInfoBO));

        // putBizitem
        Long bizItemId = quickConfig.getBizItem();
        // Matches the standard-type record by primary key; the lookup goes through the cache and
        // fetches only id and number.
        QFilter filter = new QFilter("id", "=", bizItemId);
        DynamicObject setting =
                BusinessDataServiceHelper.loadSingleFromCache("er_standard_type", "id,number",
                        new QFilter[] {filter});
        // Defaults to an empty string so the "bizitem" key is always written, even when no record
        // matches the id.
        String bizItemNumber = "";
        if (setting != null) {
            bizItemNumber = setting.getString("number");
        }
        // The number is stored rather than the id, so consumers of the build param see the
        // business code.
        context.getBuildParam().putCustomParam("bizitem", bizItemNumber);
    }
}
