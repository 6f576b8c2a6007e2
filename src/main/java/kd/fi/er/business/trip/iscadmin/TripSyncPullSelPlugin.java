/*
 * Drives a travel-integration tool dialog. The supplier number and operation code arrive in the
 * form's custom parameters; they are copied into the model and also decide whether the three
 * organisation pickers are shown and how their selection lists are filtered. When OK is clicked,
 * the active tab key selects a processor from a strategy factory, and one parameter object is
 * built from every model field. The validators for that tab then run, the tab's organisation is
 * attached, and the processor is called. A success message appears only when the processor returns
 * true.
 */
package kd.fi.er.business.trip.iscadmin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.iscadmin.integratedtool.factory.IntegratedToolStrategyFactory;
import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.IntegratedToolStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.validator.IntegratedToolEventValidator;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class TripSyncPullSelPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripSyncPullSelPlugin.class);

    SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
        // Each of the three organisation pickers gets the same filter setup; setOrgFunc skips a
        // control that getControl did not return.
        setOrgFunc((OrgEdit) this.getControl("dateorg"));
        setOrgFunc((OrgEdit) this.getControl("ordernumorg"));
        setOrgFunc((OrgEdit) this.getControl("batchnoorg"));
    }

    /**
     *  携程或TRIPBIZ按公司维护账号时，组织F7按职能"01"过滤
     * @param accountEntity
     */
    private void setOrgFunc(OrgEdit accountEntity){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(accountEntity != null  ){
            // Only the XIECHENG and TRIPBIZ suppliers get a listener, so other suppliers keep an
            // unfiltered organisation picker.
            if(Supplier.XIECHENG.getValue().equals(customParams.get("number").toString())
                    || Supplier.TRIPBIZ.getValue().equals(customParams.get("number").toString())){
                // The context is built once, at listener registration, and the lambda below
                // captures it for every later picker open.
                CtripContext context = CtripContext.getInstance(false, customParams.get("number").toString());
                accountEntity.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    // The account mode is read each time the picker opens, not when the listener
                    // is registered.
                    String companyMode = context.getAccountUphold();
                    // When accounts are kept per company, the F7 list receives orgFuncId "01", so
                    // the choice is narrowed to organisations with that function.
                    if(StringUtils.isNotBlank(companyMode) && "company".equals(companyMode)){
                        beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgFuncId","01");
                    }
                });
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(Supplier.XIECHENG.getValue().equals(customParams.get("number").toString())
                || Supplier.TRIPBIZ.getValue().equals(customParams.get("number").toString())){
            // 如果只有一个主体，则不显示组织字段
            CtripContext context = CtripContext.getInstance(true,
                    customParams.get("number").toString());
            // For XIECHENG or TRIPBIZ the organisation fields stay visible only when the context
            // reports more than one company id; every other supplier hides them through the else
            // branch.
            if(!context.isMultiCompanyId()){
                this.getView().setVisible(false, new String[]{"dateorg","ordernumorg","batchnoorg"});
            }
        }else {
            this.getView().setVisible(false, new String[]{"dateorg","ordernumorg","batchnoorg"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the model keeps its defaults and no supplier-specific defaults
        // are set.
        if (null == customParams || customParams.isEmpty()) {
            return;
        }
        if (null != customParams.get("number")) {
            model.setValue("number", customParams.get("number"));
        }
        if (null != customParams.get("opcode")) {
            model.setValue("opcode", customParams.get("opcode"));
            // 高德操作时设置默认业务类型为用车
            if (Supplier.GAODE.name().equals(customParams.get("number").toString())) {
                // Sets both the general business type and the order-number tab's business type to
                // CAR; the batch-number tab's type2 is left unchanged.
                model.setValue("type", "CAR");
                model.setValue("type1", "CAR");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTN_OK)) {
            // 获取当前激活的标签key
            Tab tab = (Tab)this.getControl("tabap");
            // The tab key chooses both the processor and the validation branch below.
            String tabkey = tab.getCurrentTab();
            
            // 使用策略模式获取处理器
            IntegratedToolStrategy processor = IntegratedToolStrategyFactory.getProcessor(tabkey);
            // An unsupported tab is only logged; the user sees no message.
            if (processor == null) {
                logger.info("不支持的标签key:{}", tabkey);
                return;
            }
            
            String opcode = this.getModel().getDataEntity(true).getString("opcode");
            logger.info("商旅集成，工具，页签：{} ，操作：{}", tabkey, opcode);
            
            boolean success = false;
            // The parameter object holds every field no matter which tab is active; each branch
            // validates only the fields its tab uses.
            IntegratedToolParam param = getIntegratedToolParam();
            IntegratedToolEventValidator validator = new IntegratedToolEventValidator(this.getView());
            
            // 针对不同标签做特殊处理
            switch (tabkey) {
                // In every branch a failed validator ends the click at once, so integrate is never
                // called and no success message is shown.
                case "datetab":
                    // 选择的是时间参数
                    if (!validator.validateTime(param)) {
                        return;
                    }
                    // The organisation is read and checked only after the date range has passed
                    // validation. It is placed on the parameter only after validateOrg accepts it.
                    DynamicObject dateOrg = this.getModel().getDataEntity(true).getDynamicObject("dateorg");
                    if (!validator.validateOrg(param, dateOrg)) {
                        return;
                    }
                    param.setDateOrg(dateOrg);
                    success = processor.integrate(param);
                    break;
                    
                case "ordernumtab":
                    // 选择的是订单号参数
                    if (!validator.validateOrder(param)) {
                        return;
                    }
                    DynamicObject orderNumOrg = this.getModel().getDataEntity(true).getDynamicObject("ordernumorg");
                    if (!validator.validateOrg(param, orderNumOrg)) {
                        return;
                    }
                    param.setOrderNumOrg(orderNumOrg);
                    success = processor.integrate(param);
                    break;
                    
                // The request-number and meal-number tabs have no organisation step and go
                // straight to integrate after their own check.
                case "reqnumtab":
                    // 选择的是申请单号
                    if (!validator.validateReqNum(param)) {
                        return;
                    }
                    success = processor.integrate(param);
                    break;
                    
                case "checkingbillnumtab":
                    // 根据批次号集成
                    if (!validator.validateBatchNo(param)) {
                        return;
                    }
                    DynamicObject batchNoOrg = this.getModel().getDataEntity(true).getDynamicObject("batchnoorg");
                    if (!validator.validateOrg(param, batchNoOrg)) {
                        return;
                    }
                    param.setBatchNoOrg(batchNoOrg);
                    success = processor.integrate(param);
                    break;
                    
                case "mealnumtab":
                    // 根据用餐单号集成
                    if (!validator.validateMealNum(param)) {
                        return;
                    }
                    success = processor.integrate(param);
                    break;
            }
            
            // success stays false when a validator fails, when the processor returns false, or
            // when the factory gives a processor for a tab key that no case handles.
            if (success) {
                // The message tells the user to confirm the final result in the travel integration
                // log.
                this.getView().showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPullSelPlugin_0", "fi-er-business", new Object[0]));
            }
        }
    }
    

    /**
     * Builds one parameter object for any tab. It reads every dialog field from the current data
     * entity and resolves the trip service in two steps: the supplier number maps to a service
     * name through TripCommonUtil.getStandtripname, and that name is passed to TripServiceFactory.
     */
    private IntegratedToolParam getIntegratedToolParam() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String number = dataEntity.getString("number");
        String service =  TripCommonUtil.getStandtripname().get(number);		// 获得商旅集成的服务名
        ITripService tripService = TripServiceFactory.getTripService(service);		// 根据商旅服务的 service 在服务工厂实例化对象。
        String opcode = dataEntity.getString("opcode");
        String type = dataEntity.getString("type");
        String type1 = dataEntity.getString("type1");
        String type2 = dataEntity.getString("type2");
        Date startdate = dataEntity.getDate("startdate");
        Date enddate = dataEntity.getDate("enddate");
        String ordernums = dataEntity.getString("ordernums");
        String reqnums = dataEntity.getString("reqnums");
        String mealnums = dataEntity.getString("mealnums");
        String checkingbillnums = dataEntity.getString("checkingbillnums");

        IntegratedToolParam param = new IntegratedToolParam();
        param.setServer(number);
        param.setTripService(tripService);
        param.setOpCode(opcode);
        param.setBusinessType(type);
        // type1 and type2 are the business types chosen on the order-number and batch-number tabs;
        // type is the general one.
        param.setOrderNumTabBusinessType(type1);
        param.setBatchNoTabBusinessType(type2);
        param.setStartDate(startdate);
        param.setEndDate(enddate);
        param.setOrderNum(ordernums);
        param.setReqNum(reqnums);
        param.setMealNum(mealnums);
        param.setCheckingBillNum(checkingbillnums);
        // The view goes into the parameter object along with the data, so the strategy receives it
        // together with the field values.
        param.setView(this.getView());
        return param;
    }
}
