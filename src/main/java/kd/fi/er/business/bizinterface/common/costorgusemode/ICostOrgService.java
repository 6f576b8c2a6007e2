/*
 * Default form-side behaviour for bills whose expenses are borne by a cost organization: it limits
 * the cost department picker, marks cost center, cost department and cost company controls as
 * required, fills the pay company, and keeps header and entry cost fields in step. Most methods
 * first read the applicant company ("company") and ask ErCommonUtils for its cost-org use mode and
 * its expense-assume show type, and a null company makes them do nothing. Show type 1 is header
 * entry, 2 is entry rows with department and company, and 3 is entry rows with department only.
 * Mode "0" switches the cost-center logic off. Two checks collect submit-time errors, one into a
 * CheckResult and one into a StringBuilder.
 */
package kd.fi.er.business.bizinterface.common.costorgusemode;

import java.util.Optional;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本承担单据下默认服务能力
 */
public interface ICostOrgService {
    /**
     * Fields in an interface are implicitly public static final, so every implementing class
     * shares this one logger.
     */
    Log log = LogFactory.getLog(ICostOrgService.class);

    default void setOrgMultiSelect(IFormView view) {
        BasedataEdit costDeptF7 = view.getControl("costdept");
        if (costDeptF7 != null) {
            // The listener runs each time the cost department picker is about to open and forces
            // single selection on the list it shows. Forms without a costdept control are left
            // untouched.
            costDeptF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }
    }

    /**
     * 根据费用承担模式与费用承担展示方式，设置成本中心、费用承担部门与费用承担公司等字段必录
     */
    default void setOrgMustInput(IFormView view) {
        // 1.获取 公司
        IDataModel model = view.getModel();
        // Everything below depends on the applicant company; when it is null no control is made
        // mandatory.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (null != company) {
            // 获取 承担单模式
            String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
            // 模式1（"0"）时，不用进行下面的逻辑
            if (!"0".equals(mode)) {
                // 成本中心必填
                String tips = ErStdConfig.costCenterAndCostCompanyTips();
                // Cost center controls become required unless the configured tips value is
                // "costcenter" or "all". A null tips value also makes them required. For example,
                // mode "1" with tips null marks std_costcenter, travelcostcenter and
                // std_entrycostcenter as mandatory.
                if (tips == null || (!tips.equals("costcenter") && !tips.equals("all"))) {
                    // Each control is looked up separately and null-checked, because a given bill
                    // form may have only some of these cost center fields.
                    BasedataEdit costCenter = view.getControl("std_costcenter");
                    if (costCenter != null) {
                        costCenter.setMustInput(true);
                    }
                    BasedataEdit secEntryCostCenter = view.getControl("travelcostcenter");
                    if (secEntryCostCenter != null) {
                        secEntryCostCenter.setMustInput(true);
                    }
                    BasedataEdit stdCenter = view.getControl("std_entrycostcenter");
                    if (stdCenter != null) {
                        stdCenter.setMustInput(true);
                    }
                }
            }
            // 费用承担展示方式
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());

            // 根据不同的费用承担展示方式，设置可能的必录字段
            if (showType == 1) {
                // 单头录入：单头费用承担部门、费用承担公司必录
                BasedataEdit costdept = view.getControl("costdept");
                // Optional skips forms that lack the header control. A show type other than 1, 2
                // or 3 leaves every department and company control optional.
                Optional.ofNullable(costdept).ifPresent(m -> m.setMustInput(true));
                BasedataEdit costcompany = view.getControl("costcompany");
                Optional.ofNullable(costcompany).ifPresent(m -> m.setMustInput(true));
            } else if (showType == 2) {
                // 分录录入：分录费用承担部门、费用承担公司必录
                FieldEdit costDept = view.getControl("entrycostdept");
                if (costDept != null) {
                    costDept.setMustInput(true);
                }
                FieldEdit costCompany = view.getControl("entrycostcompany");
                if (costCompany != null) {
                    costCompany.setMustInput(true);
                }
            } else if (showType == 3) {
                // 分录只录部门：分录费用承担部门必录
                FieldEdit costDept = view.getControl("entrycostdept");
                if (costDept != null) {
                    costDept.setMustInput(true);
                }
            }
        }
    }

    /**
     * 单据提交前，校验单据等关键字段是否录入
     */
    default CheckResult checkOrgOnsubmit(DynamicObject bill) {
        // Both checks always run. When both fail, msg holds only the company message because the
        // second assignment overwrites the first, while fail is true either way.
        boolean fail = false;
        String msg = "";

        // A missing currency is reported as a base currency that has not been set up.
        if (bill.get("currency") == null) {
            msg = ResManager.loadKDString("请联系管理员设置本位币。", "TripBaseBillEdit_1", "fi-er-formplugin");
            fail = true;
        }

        if (bill.get("company") == null) {
            msg = ResManager.loadKDString("申请人公司不能为空。", "TripBaseBillEdit_2", "fi-er-formplugin");
            fail = true;
        }
        return new CheckResult(fail, msg);
    }

    /**
     * 初始化成本中心
     */
    default void initCostCenter(IFormView view) {
        // The second argument is always false on this default path.
        ErCostCenterUtil.initHeadCostCenter(view, false);
    }

    /**
    * @Description 设置 支付公司
    * @Param [view : 单据视图,  onlyIfAbsent: true 时仅在支付公司为空时设置，false 时直接设置]
    **/
    default void setFundingOrg(IFormView view, boolean onlyIfAbsent) {
        IDataModel model = view.getModel();

        Object costCompany = model.getValue("costcompany");
        // Without a cost company no default pay company can be derived, so paycompany stays as it
        // is.
        if (costCompany != null) {
            log.info("开始设置支付公司");
            // The default is looked up even when the existing value will be kept, and a null
            // result is still written when assignment applies.
            DynamicObject fundingCompany = CoreBaseBillServiceHelper.getDefaultPayCompany((DynamicObject)costCompany);
            Object oldValue = model.getValue("paycompany");
            // Passing onlyIfAbsent=false always overwrites paycompany. Passing true writes only
            // when paycompany is currently null, so a value the user already picked survives.
            if ((oldValue == null && onlyIfAbsent) || !onlyIfAbsent){
                model.setValue("paycompany", fundingCompany);
            }          
        }
    }

    /**
     * @description 分录上的费用承担公司值变化：展示方式为分录录入时，第一行的费用承担公司赋值给单头费用承担公司
     **/
    default void entryCostCompany(IDataModel model, DynamicObject costCompany, int rowIndex){
        // A cleared entry value is ignored, so the header cost company keeps its previous value.
        if (costCompany == null) {
            return;
        }
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            // 费用承担展示方式
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // 分录第一行的值反赋值给单头
            if (rowIndex == 0 && showType == 2) {
                // Only row 0 under show type 2 writes to the header; edits on later rows or under
                // other show types never change costcompany.
                model.setValue("costcompany", costCompany);
            }
        }
    }
   /**
    * @Description 分录上的费用承担部门值变化：第一行的费用承担部门赋值给单头费用承担部门
    **/
    default void entryCostDeptChange(IDataModel model, DynamicObject costDept, int rowIndex) {
        if (costDept == null) {
            return;
        }
        // The header is set by primary key, so the key is read as a Long before any branch runs.
        Long costDeptId = (Long) costDept.getPkValue();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // Under show type 2 the header is written in init mode, so change handlers bound to
            // costdept do not fire for this copy.
            if (rowIndex == 0 && showType == 2) {
                // 以初始化方式赋值，不触发值变化
                model.beginInit();
                model.setValue("costdept", costDeptId);
                model.endInit();
            } else  if (rowIndex == 0 && showType == 3) {
                // Under show type 3 the header is set normally, so any change handling on costdept
                // does run. Rows other than 0 never reach either branch.
                model.setValue("costdept", costDeptId);
            }
        }
    }

    // 根据分录费用承担部门设置分录费用承担公司或成本中心
    default void setEntryCostCompany(IFormView view, DynamicObject costDept, int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // isModeOne is true only when the company's cost-org use mode is "0".
            boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue()));
            // 分录录入
            if (showType == 2 && isModeOne) {
                DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany",rowIndex);
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE,costDept,costCompany,company);
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                model.setValue("entrycostcompany",costCompanyId,rowIndex);
            } else if (!isModeOne) {
                // Outside mode "0" the row's cost center is maintained instead, always on the
                // "tripentry" entity whatever entry the caller edits. Show type 3 derives it from
                // the department, and any other show type re-initializes it.
                if (showType == 3) {
                    // 按部门设置成本中心
                    ErCostCenterUtil.setCostCenterByCostDept(view, "tripentry", costDept, rowIndex, -1);
                } else {
                    ErCostCenterUtil.initEntryCostCenter(model, "tripentry", rowIndex,-1);
                }
            }
        }
    }

    /**
     * @Description 根据申请人公司设置 expensesassumeshowtypes 字段值
     * @Param [model]
     **/
    default void setExpenseAssumeShowTypes(IDataModel model) {
        DynamicObject company = (DynamicObject)model.getValue("company");
        if (company != null){
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // The show type is stored as text, so show type 2 becomes "2". A null company leaves
            // the field unchanged.
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        }    
    }

   /**
   * @Description  提交前单据费用承担单位校验
   **/
   default StringBuilder checkCostOrgBeforeSubmit(IFormView view, String entryName) {
        // An empty builder means the bill passed. Messages are appended one after another without
        // separators.
        StringBuilder sb = new StringBuilder();
        IDataModel model = view.getModel();
        DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
        // Only a show type of exactly "1" triggers the header checks; any other value, including
        // null, makes the method check every row of entryName.
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(view);
        // 当前成本公司启用了成本中心
        boolean costCenterMode = ErCostCenterUtil.checkCompanyMode(view);
        if (StringUtils.equals(costCompanyshowType, "1")){
            Object costDept = model.getValue("costdept");
            Object costCompany = model.getValue("costcompany");
            if (costDept == null) {
                sb.append(ResManager.loadKDString("请填写“费用承担部门”。", "AbstractFirstPageCostCompanyMobPlugin_6", "fi-er-formplugin"));
            }
            if (costCompany == null) {
                sb.append(ResManager.loadKDString("请填写“费用承担公司”。", "AbstractFirstPageCostCompanyMobPlugin_7", "fi-er-formplugin"));
            }
            if (costCenterMode) {
                // The third item of the "head" mapping names the header cost center field, which
                // is required only if the bill's type actually defines that property.
                ThreeTuple<String, String, String> head = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get("head");
                String item3 = head.item3;
                IDataEntityProperty std_costcenterDT = properties.get(item3);
                if (std_costcenterDT != null) {
                    if (model.getValue(item3) == null) {
                        sb.append(ResManager.loadKDString("请填写\"成本中心\";", "AbstractFirstPageCostCompanyMobPlugin_8", "fi-er-formplugin"));
                    }
                }
            }
        } else {
            // 分录行数
            int entryRowCount = model.getEntryRowCount(entryName);
            // Row numbers in messages are 1-based, so a missing department on row index 0 is
            // reported as row 1.
            for (int i = 0; i < entryRowCount; i++) {
                Object costDept = model.getValue("entrycostdept", i);
                Object costCompany = model.getValue("entrycostcompany", i);
                if (costDept == null) {
                    sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段。","AbstractFirstPageCostCompanyMobPlugin_0", "fi-er-formplugin"), i + 1,
                            ResManager.loadKDString("费用承担部门","AbstractFirstPageCostCompanyMobPlugin_4", "fi-er-formplugin")));
                }
                if (costCompany == null) {
                    sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段。","AbstractFirstPageCostCompanyMobPlugin_0", "fi-er-formplugin"), i + 1,
                            ResManager.loadKDString("费用承担公司","AbstractFirstPageCostCompanyMobPlugin_5", "fi-er-formplugin")));
                }

                if (costCenterMode) {
                    ThreeTuple<String, String, String> expenseMapping = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
                    // The entry is looked up among the bill's top-level properties and its row
                    // type is then searched for the mapped cost center field, so bills without
                    // that entry or field skip the cost center check.
                    IDataEntityProperty expenseEntryDT = properties.get(entryName);
                    if (expenseEntryDT != null) {
                        EntryProp expenseEntryPropDT = (EntryProp)expenseEntryDT;
                        DataEntityPropertyCollection expenseEntryPropProperties = expenseEntryPropDT.getDynamicCollectionItemPropertyType().getProperties();
                        IDataEntityProperty entryCostCenterDT = expenseEntryPropProperties.get(expenseMapping.item3);
                        if (entryCostCenterDT != null) {
                            if (model.getValue(expenseMapping.item3, i) == null) {
                                sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段。","AbstractFirstPageCostCompanyMobPlugin_0", "fi-er-formplugin"), i + 1,
                                        ResManager.loadKDString("成本中心","AbstractFirstPageCostCompanyMobPlugin_9", "fi-er-formplugin")));
                            }
                        }
                    }
                }
            }
        }
        // The caller receives the builder itself and decides how to show or combine the text.
        return sb;
    }
}
