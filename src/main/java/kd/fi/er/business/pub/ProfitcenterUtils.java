/*
 * Decides which profit-center fields a form shows. It reads the cost company, the company's
 * cost-org use mode, the cost company's global configuration and an expense-management parameter
 * of the company from the data model, then switches the visibility of the header fields
 * (head_profitcenter, head_cprofitcenter), the expense entry fields (expprofitcenter,
 * expcprofitcenter) and the sdprofitcenter, loanprofitcenter and applyprofitcenter fields on the
 * view. Only visibility changes; no model value is written.
 */
package kd.fi.er.business.pub;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.ErCommonUtils;

public class ProfitcenterUtils {


    private static final Log logger = LogFactory.getLog(ProfitcenterUtils.class);


    /**
     * Ends in one of four layouts: everything hidden, header plus sd/loan/apply fields shown with
     * the expense entry fields hidden, or header hidden with all the other fields shown.
     */
    public static void showProfitcenter( IFormView view_p, IDataModel model_p,Boolean isPC) {

        // Forms without a costcompany property are left as they are, with no field hidden or
        // shown.
        if (model_p.getProperty("costcompany")==null ){
            return;
        }

        Long costCompanyId = ErCommonUtils.getPk(model_p.getValue("costcompany"));

        Long companyId = ErCommonUtils.getPk(model_p.getValue("company"));

        // The use mode is read for the company, not the cost company.
        String costMode = ErCommonUtils.getCostOrgUseMode(companyId);

        // A missing configuration for the cost company or a mode of "0" hides all seven fields and
        // stops. getConfigBO below is therefore only reached when hasConfig was true.
        if (!ErWorldConfig.hasConfig(costCompanyId )||"0".equals(costMode)){
            logger.info(">>>>>>>>判断该组织是否有可用的全球配置>>>>>>>>>>>未开启利润中心 都不显示 ");
            view_p.setVisible(Boolean.FALSE, new String[]{"head_profitcenter", "head_cprofitcenter"});
            view_p.setVisible(Boolean.FALSE, new String[]{"expprofitcenter", "expcprofitcenter","sdprofitcenter","loanprofitcenter","applyprofitcenter"});
            return;
        }

        WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
        if (configBO.enableisprofitcenter()) {
            //获取分摊字段的配置
            String expensesAssumeShowTypes = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model_p.getValue("company")),
                    "expensesassumeshowtypes").toString();
            logger.info(">>>>>>>>>>>>>>>>>>>>>ProfitcenterUtils-costCompanyId: " + costCompanyId + ">>>>>开启利润中心>"
                    + configBO.enableisprofitcenter() + ">expensesAssumeShowTypes>>>>" + expensesAssumeShowTypes);

            // Only the exact value "1" shows the header fields. Any other value, including an
            // empty string, takes the else branch, which hides the header and shows the
            // entry-level fields.
            if (expensesAssumeShowTypes != null && expensesAssumeShowTypes.equals("1")) {
                // Both branches show the same fields. They differ only in how the expense entry
                // fields are hidden: through the view's setVisible, or row by row through
                // ErCommonUtils.setAllRowFieldVisible.
                if (isPC) {
                    view_p.setVisible(Boolean.TRUE, new String[]{"head_profitcenter", "head_cprofitcenter","sdprofitcenter","loanprofitcenter","applyprofitcenter"});
                    view_p.setVisible(Boolean.FALSE, new String[]{"expprofitcenter", "expcprofitcenter"});
                } else {
                    view_p.setVisible(Boolean.TRUE, new String[]{"head_profitcenter", "head_cprofitcenter","sdprofitcenter","loanprofitcenter","applyprofitcenter"});
                    ErCommonUtils.setAllRowFieldVisible(view_p, Boolean.FALSE, "expprofitcenter", "expcprofitcenter");
                }
            } else {
                view_p.setVisible(Boolean.FALSE, new String[]{"head_profitcenter", "head_cprofitcenter"});
                view_p.setVisible(Boolean.TRUE, new String[]{"expprofitcenter", "expcprofitcenter","sdprofitcenter","loanprofitcenter","applyprofitcenter"});
            }
        } else {
            // A configuration exists but profit center is disabled, so the layout matches the
            // early return above.
            logger.info(">>>>>>>>>>>>>>>>>>>未开启利润中心 都不显示 ");
            view_p.setVisible(Boolean.FALSE, new String[]{"head_profitcenter", "head_cprofitcenter"});
            view_p.setVisible(Boolean.FALSE, new String[]{"expprofitcenter", "expcprofitcenter","sdprofitcenter","loanprofitcenter","applyprofitcenter"});
        }
    }
}
