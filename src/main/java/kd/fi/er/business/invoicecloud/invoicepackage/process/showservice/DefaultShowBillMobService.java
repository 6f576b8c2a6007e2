/*
 * Opens the mobile version of the bill form chosen for a quick reimbursement. It copies the form
 * id, caption, show type and custom parameters from the context's build parameters, then asks the
 * plugin's view to show the form.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.showservice;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.enums.BillAppEnum;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class DefaultShowBillMobService extends AbstractShowBillService {

    public DefaultShowBillMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        FormShowParameter showParameter = new MobileBillShowParameter(); //通过该参数控制弹出界面的风格。
        // The shown form id is the build form id with "_mob" added. The app id, set further down,
        // is looked up from the id without that suffix.
        showParameter.setFormId(context.getBuildParam().getFormId() + "_mob");//required,动态建模页面标识
        showParameter.setCaption(context.getBuildParam().getCaption());
        showParameter.getOpenStyle().setShowType(context.getBuildParam().getShowType());
        showParameter.setCustomParams(context.getBuildParam().getCustomParam());
        showParameter.setAppId(BillAppEnum.getAppKeyByEntityId(context.getBuildParam().getFormId()));
        context.getPlugin().getView().showForm(showParameter); //跳转到目标页面。

    }
}
