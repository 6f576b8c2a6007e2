/*
 * Mobile variant of the custom-param build. After the base class stores the selected invoices and
 * the bizitem number, it adds the operation's effective plugin path, registered plugins, client
 * type and click sign from quickConfig. It then copies the applier, org, company, costCompany and
 * currency values from the view's data model into the build param.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 构建发票打包的CustomParam
 */
public class DefaultBuildCustomParamMobService extends AbstractBuildCustomParamService {

    public DefaultBuildCustomParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        // Runs first so the selected-invoice JSON and bizitem entries are present; none of the
        // keys written below overlap them.
        super.execute();
        // put 插件标识
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_PLUGIN_SIGN,
                quickConfig.getOperation().getEffectivePluginPath());
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_PLUGIN_LIST_SIGN,
                quickConfig.getOperation().getRegisterPlugins());
        // put 客户端标识
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CLIENT_SIGN,
                quickConfig.getOperation().getClientType());
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CLICK_KEY,
                quickConfig.getOperation().getClickSign());
        IDataModel model = context.getPlugin().getView().getModel();
        // Each field must hold a DynamicObject or null; any other value makes the cast throw
        // ClassCastException.
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        DynamicObject org = (DynamicObject)model.getValue("org");
        DynamicObject company = (DynamicObject)model.getValue("company");
        DynamicObject costCompany = (DynamicObject)model.getValue("costCompany");
        DynamicObject currency = (DynamicObject)model.getValue("currency");

        // The whole DynamicObjects are stored, not their ids, and null values are passed through
        // unchanged.
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_APPLIER, applier);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_ORG, org);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_COMPANY, company);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_COSTCOMPANY, costCompany);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CURRENCY, currency);

    }

}
