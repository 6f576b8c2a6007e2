/*
 * Fills a new expense bill with user data, shows that user's department, phone, position and
 * credit level in labels, restricts the applier picker, and applies the picked applier back onto
 * the bill. It does this through default methods that a form plugin mixes in. setUserInfo builds a
 * field map and writes it into the model. setUserLabel then reads those model fields into labels
 * and calls setUserCreditLevel. beforeShowApplier makes the picker close with action id
 * er_changeapplier on the given plugin, and that plugin is expected to pass the close event to
 * chooseApplierCloseCallBack, which rewrites the applier, department, company and cost fields and
 * refreshes the view.
 */
package kd.fi.er.business.bizinterface.common.user;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

/**
 * 新建报销单具有获取用户信息、设置信用额度、设置用户可见字段的接口
 */
public interface IUserInfoService {
	
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Log log = LogFactory.getLog(IUserInfoService.class);

    //新建单据时初始化用户信息
    default void setUserInfo(IFormView view, Long currentUserID){

        //报销申请单pc端导入专用
        Map<String,Object> billMap;
        // A non-empty package_import_pc custom parameter builds the map from all the form's custom
        // parameters; otherwise the map is built from the current user id alone.
        if (StringUtils.isNotEmpty((String) view.getFormShowParameter().getCustomParam("package_import_pc"))) {
            billMap = InvoicePackageUtil.createNewData(view.getFormShowParameter().getCustomParams());
        } else
            billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        //传入userInfo时按其用户和部门重新生成数据
        Map<String,Object> custom = view.getFormShowParameter().getCustomParams();
        // A non-blank userInfo parameter replaces whichever map was built above, even the import
        // one: it is parsed from JSON and the map is rebuilt from its user and department ids.
        Object parameterStr = custom.get("userInfo");
        if (parameterStr != null && StringUtils.isNotBlank(parameterStr.toString())){
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(),
                    UserCurrentDeptInfo.class);
            log.info("CoreBaseBillEdit>>>获取到的userInfo为："+parameterStr.toString());
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()),
                    Long.valueOf(userInfo.getDeptId()));
            log.info("CoreBaseBillEdit>>>根据userInfo生成的billmap为："+billMap.toString());
        }
        //默认值
        CoreBaseBillServiceHelper.extService(view, billMap);
        CoreBaseBillServiceHelper.initObjByMap(view.getModel(), billMap);
    }
    /**
     * Copies the org name, tel and applierpositionstr values already in the model into the orgv,
     * telv and applierpositionv labels, so the model must be filled first, e.g. by setUserInfo.
     */
    default void setUserLabel(IFormView view) {
        IDataModel model = view.getModel();
        String deptStr = null;
        String positionStr = null;
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");
        positionStr = model.getValue("applierpositionstr").toString();
        String telStr= (String) model.getValue("tel");
        // With no org the department label is set to null text; otherwise it gets the org name in
        // the current locale.
        if (dept != null)
            deptStr = dept.getLocaleString("name").getLocaleValue();
        //设置可见信息
        ((Label) (view.getControl("orgv"))).setText(deptStr);
        ((Label) (view.getControl("telv"))).setText(telStr);
        ((Label) (view.getControl("applierpositionv"))).setText(positionStr);
        // The credit level is refreshed from the same applier that the labels describe.
        setUserCreditLevel(view);

    }

    /**
     * 信用额度
     * @param view
     */
    default void setUserCreditLevel(IFormView view) {
        // The credit level text is looked up from the applier's primary key and the view; an empty
        // result hides the creditlevel control, while any text shows it and puts the text in its
        // label.
        DynamicObject applier = (DynamicObject)view.getModel().getValue("applier");
        String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(
                ErCommonUtils.getPk(applier),view);
        if (StringUtils.isEmpty(creditlevelStr)){
            view.setVisible(false,"creditlevel");
        }else {
            view.setVisible(true,"creditlevel");
            final Label label = ((Label) (view.getControl("creditlevel")));
            Optional.of(label).ifPresent(m -> m.setText(creditlevelStr));
        }
    }

    /**
     * 设置f7展示过滤字段
     * @param view
     */
    default void beforeShowApplier(IFormView view, AbstractFormPlugin callBackPlugin) {
        // Without an applier control nothing is registered; otherwise the picker also lists users
        // of sub-organizations.
        UserEdit applierF7 = (UserEdit) view.getControl("applier");
        if (applierF7 == null) return;
        applierF7.setIsIncludeAllSub(true);
        IDataModel model = view.getModel();
        // The listener runs each time before the picker opens, so the department and bill type are
        // read from the model at that moment.
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter listShowParameter =
                    (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            //动态库卡片面板选人单独处理
            Long deptId = 0l;
            String billtype = "";
            // Card-grid trip reimbursement and trip request bills take the department from this
            // form's own org field.
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())||ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())){
                deptId = ErCommonUtils.getPk(model.getValue("org"));
                billtype = (String)model.getValue("formid");
            } else {
                // Other bills read the department from the parent page's data: org first, then
                // applierdept, and 0 when both are absent.
                final DynamicObject dept = view.getViewNoPlugin(
                        view.getFormShowParameter().getParentPageId())
                        .getModel().getDataEntity()
                        .getDynamicObject("org");

                //流程单据选人
                if (dept != null){
                    deptId = (Long) dept.getPkValue();
                } else {
                    final DynamicObject dept1 = view.getViewNoPlugin(
                            view.getFormShowParameter().getParentPageId())
                            .getModel().getDataEntity()
                            .getDynamicObject("applierdept");
                    deptId = dept1 != null ? (Long)dept1.getPkValue() : 0l;
                }
                billtype = (String)model.getValue("formid");

                // A trip request with isloan set is filtered as er_loanbill; the property check
                // keeps forms without an isloan field out of this branch.
                if (model.getProperty("isloan")!=null && (Boolean)model.getValue("isloan") && ErEntityTypeUtils.isTripReqBill(billtype)) {
                    billtype = "er_loanbill";
                }
            }

            // The applier filter depends only on the department id and bill type chosen above.
            QFilter qFilterApplierF7 =
                    CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId,billtype);

            if (qFilterApplierF7 != null){
                //设置申请人可以选择多个部门兼职人员带出其他兼职部门
                listShowParameter.getListFilterParameter().getQFilters().add(qFilterApplierF7);
                // Of the filter's nested parts, the last one whose property names, joined as text,
                // contain id is kept; its value is read as the set of candidate user ids.
                final List<QFilter.QFilterNest> nests = qFilterApplierF7.getNests(true);
                if (nests.size() != 0) {
                    QFilter idFilter = null;
                    for (QFilter.QFilterNest nest : nests) {
                        if(Arrays.toString(nest.getFilter().getProperties()).contains("id")) {
                            idFilter = nest.getFilter();
                        }
                    }
                    if (idFilter != null){
                        Set<Long> applierIds = (Set) idFilter.getValue();
                        // The id filter is extended to require that dpt be among all departments
                        // of the candidate users, read from cached bos_user records; e.g. users 1
                        // and 2 with departments A, B and B give dpt in (A, B), so part-time
                        // departments also appear. The extended filter then becomes the list's
                        // filter.
                        idFilter.and(new QFilter("entryentity.dpt", "in", BusinessDataServiceHelper
                                .loadFromCache("bos_user", new QFilter[]{new QFilter("id", "in", applierIds)}).values()
                                .stream().flatMap(e -> e.getDynamicObjectCollection("entryentity").stream())
                                .map(r -> ErCommonUtils.getPk(r.get("dpt"))).distinct().toArray())
                        );
                        listShowParameter.getListFilterParameter().setFilter(idFilter);
                    }
                }
            }

            // The picker calls back the given plugin with action id er_changeapplier, and the list
            // is shown with ismergerows false.
            listShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "er_changeapplier"));
            listShowParameter.setCustomParam("ismergerows", false);
        });
    }

    /**
     * 选人后赋值
     * @param view
     * @param e
     */
    default void chooseApplierCloseCallBack(IFormView view,AbstractFormPlugin plugin,ClosedCallBackEvent e){

        // 获取用户选择的data
        if(e.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if(returnData.size()<1) {
            return;
        }

        // Only the first selected row is used; a null return or an empty selection has already
        // returned without changing anything.
        ListSelectedRow selectedRow = returnData.get(0);
        Long userId = (Long)selectedRow.getPrimaryKeyValue();
        Long entryPkValue = (Long)selectedRow.getEntryPrimaryKeyValue();

        // 选人时，认带出的岗位是主岗，首要提示和效验都应该是主岗
        DynamicObject user = CommonServiceHelper.getUser(userId);
        String tel = (String)user.get("phone");
        //部门
        DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
        DynamicObject deptEntry = null;
        // With no entry key the first department entry not marked ispartjob is used; with a key,
        // the entry with that key is used, which selects a part-time department. No match leaves
        // department 0 and an empty position.
        if (entryPkValue == null) {
            deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
        } else {
            deptEntry = deptEntrys.stream().filter(deptE-> Objects.equals(entryPkValue,deptE.getPkValue())).findAny().orElse(null);
        }
        Long deptId = 0l;
        String position = "";
        if (deptEntry != null) {
            deptId = ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt"));
            position = deptEntry.getString("position");
        }
        IDataModel model = view.getModel();

        // Extensions under FI_ER_SUPERCLOSEDCALLBACK run before and after the default handling.
        // The before hook gets true as default, true for non-mobile views, and the returned data.
        // Its result decides whether the assignments below run, and b stays true when no extension
        // is called.
        PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null,
                ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK",null);
        AtomicBoolean b = new AtomicBoolean(true);
        pluginProxy.callReplace(given -> {
                    b.set(given.beforeClosedCallBack(plugin.getClass(), e.getActionId(),
                            true, new Object[]{view instanceof IMobileView?false:true, e.getReturnData()}));
                    return null;
                }
        );

        if (b.get()) {
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            // applierId starts at 0L so the comparison below has a value even when there is no
            // applier.
            Object applierId = 0L;
            if (applier != null) {
                applierId = applier.getPkValue();
            }
            IPageCache pageCache = view.getPageCache();
            // Applier, tel, the telv label and the consignorId cache entry change only for a
            // different user. Position, company and departments are always rewritten, because the
            // same user can be picked again with another department entry.
            if (applier == null || !(applierId.equals(userId))) {
                model.setValue("applier", userId);
                model.setValue("tel", tel);
                if (view.getControl("telv") != null) {
                    ((Label) (view.getControl("telv"))).setText(tel);
                }
                pageCache.put("consignorId", String.valueOf(userId));

            }
            //根据带过来的部分主岗，获取他兼职部门的对应岗位
            //用户部门岗位
            model.setValue("applierpositionstr", position);
            if (view.getControl("applierpositionv") != null) {
                ((Label) (view.getControl("applierpositionv"))).setText(position);
            }
            //默认带出归属公司/报销部门/费用承担部门/费用承担公司
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            model.setValue("company", companyId);
            model.setValue("org", deptId);
            model.setValue("costdept", deptId);

            //费用承担公司按照设置处理,选人不触发事件，此处手动处理
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            if ((view instanceof IMobileView) || (!(view instanceof IMobileView) && showType == 3)) {
                //公司为报销部门所属账套
                Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                model.setValue("costcompany", costCompany);
            }
            // With show type 2, only the first tripentry row gets the department and its
            // accounting org, and only if such a row exists.
            if (2 == showType) {
                if (model.getEntryRowCount("tripentry") > 0) {
                    model.setValue("entrycostdept", deptId, 0);
                    model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(deptId), 0);
                }
            }
        }
        // The after hook runs whether or not the default assignments ran, and it receives the view
        // and the returned data.
        pluginProxy.callReplace(given -> {
                    given.afterClosedCallBack(plugin.getClass(), e.getActionId(),
                            view instanceof IMobileView?false:true, new Object[]{view, e.getReturnData()});
                    return null;
                }
        );

        // The header fields changed above are pushed to the client so it shows the new values.
        for (String f:Arrays.asList("applier","applierpositionstr","company",
                "org","costdept","costcompany")) {
            view.updateView(f);
        }
    }
}
