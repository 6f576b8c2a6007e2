/*
 * Lets a user pick people, organisations, accounting entities or bill numbers on a form and push
 * them on demand to the travel supplier named in the form's "number" field, with the "opcode"
 * field choosing which kind of data is sent. afterCreateNewData fills number and opcode from the
 * parameters the form was opened with. registerListener narrows the user and organisation pickers.
 * click on the confirm button then branches first by opcode and then by supplier, sending the data
 * through TripCommonUtil.invoke, GtripFieldMappingInvoke or the supplier's ITripService. Any
 * handled failure shows a tip and stops, while a full pass ends with a message that points the
 * user to the integration log.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

public class TripSyncPushSelPlugin extends AbstractFormPlugin{

    private static final Log logger = LogFactory.getLog(TripSyncPushSelPlugin.class);
    /**
     * Key of the confirm button; click starts a push only when this control is the source.
     */
    private static final String BTN_OK = "btnok";

    /**
     * Registers the confirm-button click and adds pre-open hooks to the "users" and "orgs"
     * basedata pickers, changing the list parameters before the selection list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        BasedataEdit basedataEdit = (BasedataEdit)getControl("users");
        // For every supplier, the user picker list is opened with both ShowUsed and ShowApproved
        // switched off.
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowUsed(false);
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowApproved(false);
                }
            }
        });
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        BasedataEdit orgEdit = (BasedataEdit)getControl("orgs");
        // The supplier number is read once here and captured by the listeners below, so they check
        // the value the model held when listeners were registered, not a later edit.
        String number = dataEntity.getString("number");
        // orgEdit is null-checked because the form may lack an "orgs" control, and only DIDI, ALI
        // and CHENGXI get this listener.
        if(orgEdit != null && ( Supplier.DIDI.getValue().equals(number) || Supplier.ALI.getValue().equals(number) || Supplier.CHENGXI.getValue().equals(number))){
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // Read on every picker open with a default of 1; for DIDI the custom parameter
                    // is set only when the value is 3, while ALI and CHENGXI always get it, e.g.
                    // DIDI with the default 1 opens the list with no orgFuncId.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if(3 == paramValue  || Supplier.ALI.getValue().equals(number)
                            || Supplier.CHENGXI.getValue().equals(number)){
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    }
                }
            });
        }
        // ALIQIYEMA always gets orgFuncId "10" on the organisation picker, with no config lookup.
        if(orgEdit != null && Supplier.ALIQIYEMA.getValue().equals(number) ){
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                }
            });
        }
    }

    /**
     * Copies "number" and "opcode" from the show parameters into the model; click relies on both
     * being set, since it calls equals on opcode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ( null != customParams && !customParams.isEmpty() ) {
            if ( null != customParams.get("number") ) {
                model.setValue("number", customParams.get("number") );
            }
            if ( null != customParams.get("opcode") ) {
                model.setValue("opcode",customParams.get("opcode"));
            }
            // Marks the model unchanged so these prefilled values are not counted as user edits of
            // the form.
            model.setDataChanged(false);
        }
    }

    /**
     * Runs the push for the confirm button; each opcode group checks its inputs first and returns
     * on the first problem, so later groups and the final success message are skipped.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        String number = dataEntity.getString("number");
        if (key.equals(BTN_OK)) {
            // The supplier number is mapped to a service name, and the resolved ITripService is
            // the fallback for suppliers that have no dedicated mapping call below.
            String service = TripCommonUtil.getStandtripname().get(number);
            ITripService tripService = TripServiceFactory.getTripService(service);

            //人员或组织按钮点击处理
            String opcode = dataEntity.getString("opcode");
            // user, org and accountentity share one id list, but each try block below tests its
            // own opcode, so only one of them does work.
            if (opcode.equals("user") || opcode.equals("org") || opcode.equals("accountentity")) {
                List<Long> ids = new ArrayList<>();
                // The selections sit in a collection named after the opcode plus "s", i.e. users,
                // orgs or accountentitys.
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode + "s");
                if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。", "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                // Each row holds the chosen record in fbasedataid, and its primary key is turned
                // into a Long through its string form.
                ids  = (List)dynamicObjects.stream().map( v -> Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString() )).collect(Collectors.toList());
                // One params map is shared by the user, org and accountentity steps and is printed
                // as JSON in their error tips.
                Map<String, Object> params = new HashMap<>(1);
                try {
                    if (opcode.equals("user")) {
                        // Mapping-based user syncs receive the selection as an "id in" filter
                        // under "qall".
                        QFilter qall = new QFilter("id","in", ids);
                        params.put("qall",qall);
                        if(Supplier.TONGCHENG.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.DTG_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.ALIQIYEMA.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.ALIQYM_SYNCUSER_NEW.getCode(), params) ;
                        }else if(Supplier.ALI.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.ALI_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.QICHENG.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.Q_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.FANJIA.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.FJ_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.MEITUAN_NEW.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.MT_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.MEIYA.name().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.M_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.GAODE.name().equals(number)){
                            // Gaode is called through its own helper with istool set, not through
                            // TripCommonUtil.invoke.
                            params.put("istool",true);
                            GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert",params);
                        }else if(Supplier.TRIPBIZ.getValue().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.TripBiz_SYNC_USER.getCode(), params) ;
                        }else if(Supplier.CHENGXI.getValue().equals(number)){
                            TripCommonUtil.invoke(number, "bos_user" , null , TripMappingNumber.CX_SYNC_USER.getCode(), params) ;
                        }else{
                            // Every supplier not matched above, DIDI included, goes to the service
                            // with the raw id list under "userList" and a "didi" flag of "1".
                            params.put("didi", "1");
                            params.put("userList", ids);
                            tripService.synUserToTrip(params);
                        }

                    }
                } catch (KDBizException e) {
                    logger.info("商旅集成，人员同步异常 ：{} ", ThrowableHelper.toString(e));
                    // The tip shows the params map as JSON, so it holds the filter and flags
                    // rather than user names.
                    view.showTipNotification( String.format(ResManager.loadKDString("人员“%s”同步异常。", "TripSyncPushSelPlugin_2", "fi-er-business"), JSON.toJSONString(params)) );
                    return;
                }

                try {
                    if (opcode.equals("org")) {
                        Set<Long> parentIdSet = new HashSet<>();
                        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                        // The org view used to look up superiors is "01" unless DIDI has config
                        // value 3 or the supplier is ALI or CHENGXI, which use "10"; e.g. DIDI
                        // with value 1 stays on "01".
                        String budgetId = "01";
                        if( (Supplier.DIDI.getValue().equals(number) && 3 == paramValue)
                                || Supplier.ALI.getValue().equals(number) || Supplier.CHENGXI.getValue().equals(number)){
                            budgetId = "10";
                        }
                        // Superior orgs of every selected org are collected into a set so that
                        // ancestors shared by several selections are added once; e.g. selecting 5
                        // with superiors 1 and 2 gives [1, 2, 5] after the sort.
                        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(budgetId, ids);
                        for (List<Long> value : allSuperiorOrgs.values()) {
                            parentIdSet.addAll(value);
                        }
                        List<Long> selectedIds = new ArrayList<>(ids);
                        ids.addAll(new ArrayList<>(parentIdSet));
                        Collections.sort(ids, Long::compareTo);
                        // orgList holds the same list object as ids, so changes made to ids below
                        // also show in orgList.
                        params.put("orgList", ids);
                        if(Supplier.ALIQIYEMA.name().equals(number)){
                            // For ALIQIYEMA the added superiors are taken out again, so its filter
                            // covers the selected orgs that are flagged fisaccounting.
                            ids.retainAll(selectedIds);
                            QFilter qall = new QFilter("id","in", ids);
                            qall.and(new QFilter("fisaccounting","=","1"));
                            params.put("qall",qall);
                            TripCommonUtil.invoke(number, null , null , TripMappingNumber.ALIQYM_SYNCORGTITLE.getCode(), params) ;
                        }else if (Supplier.ALI.name().equals(number)){
                            // ALI filters org-structure rows by org id, structure view 10 and the
                            // isbizunit flag, and passes no mapping number.
                            QFilter qall = new QFilter("org.id","in", ids);
                            qall.and(new QFilter("view.id","=",10L));
                            qall.and(new QFilter("isbizunit","=", '1'));
                            params.put("qall",qall);
                            TripCommonUtil.invoke(number, "bos_org_structure" , null , null, params) ;
                        }else if (Supplier.QICHENG.name().equals(number)){
                            // QICHENG and MEITUAN_NEW use the same org-structure filter on view 1.
                            QFilter qall = new QFilter("org.id","in", ids);
                            qall.and(new QFilter("view.id","=",1L));
                            params.put("qall",qall);
                            TripCommonUtil.invoke(number, "bos_org_structure" , null , null, params) ;
                        }else if (Supplier.MEITUAN_NEW.name().equals(number)){
                            QFilter qall = new QFilter("org.id","in", ids);
                            qall.and(new QFilter("view.id","=",1L));
                            params.put("qall",qall);
                            TripCommonUtil.invoke(number, "bos_org_structure" , null , null, params) ;
                        }else if(Supplier.GAODE.name().equals(number)){
                            QFilter qall = new QFilter("org.id","in", ids);
                            params.put("qall",qall);
                            GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New",params);
                        }else if(Supplier.DIDI.name().equals(number)){
                            // When a DIDI service plugin for orgInvoke exists, the whole org push
                            // goes to the service and the mapping call is skipped.
                            if(TripCommonUtil.existsTripServicePlugin(Supplier.DIDI.name(), "orgInvoke")) {
                                tripService.synOrgToTrip(params);
                            } else {
                                // isScheduledTask is false because this push is started by hand
                                // from the form.
                                params.put("isScheduledTask",false);
                                QFilter qall = new QFilter("org.id","in", ids);
                                // The structure view follows the same config as the picker: 10
                                // when the value is 3, otherwise 1.
                                Long budget_center_id = 1L;
                                if(paramValue == 3){
                                    budget_center_id = 10L;
                                }
                                qall.and(new QFilter("view.id","=",budget_center_id));
                                params.put("qall",qall);
                                Object list = TripCommonUtil.invoke(Supplier.DIDI.name(), "bos_org_structure", null, TripMappingNumber.D_SYNC_ORG_NEW.getCode(), params);
                                // The service fallback runs only when the mapping call returns a
                                // List whose first entry is null or lacks a true "success"; a null
                                // or non-list result leads to no fallback.
                                if(null != list && list instanceof List){
                                    List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
                                    Map<String, Object> result = ls.get(0);
                                    if(null == result || !(Boolean)result.getOrDefault("success",Boolean.FALSE) ){
                                        tripService.synOrgToTrip(params);
                                    }
                                }
                            }
                        }else if(Supplier.CHENGXI.name().equals(number)){
                            QFilter qall = new QFilter("org.id","in", ids);
                            qall.and(new QFilter("view.id","=",10L));
                            params.put("qall",qall);
                            TripCommonUtil.invoke(number, "bos_org_structure" , null , null, params) ;
                        } else {
                            // Suppliers without a branch of their own send orgList to the service.
                            tripService.synOrgToTrip(params);
                        }
                    }
                } catch (KDBizException e) {
                    logger.info("商旅集成，组织同步异常 ：{}", ThrowableHelper.toString(e));
                    view.showTipNotification( String.format(ResManager.loadKDString("组织“%s”同步异常。", "TripSyncPushSelPlugin_3", "fi-er-business"), JSON.toJSONString(params)) );
                    return;
                }
                // 核算组织同步
                try{
                    if (opcode.equals("accountentity") && Supplier.DIDI.name().equals(number)) {
                        QFilter qall = new QFilter("id", "in", ids);
                        params.put("qall", qall);
                        TripCommonUtil.invoke(Supplier.DIDI.name(), "bos_org", null, TripMappingNumber.D_SYNC_ACCOUNTORG_NEW.getCode(), params);
                    }
                } catch (Exception e) {
                    logger.info("商旅集成，核算主体同步异常 ：{} ", ThrowableHelper.toString(e));
                    view.showTipNotification( String.format(ResManager.loadKDString("组织“%s”同步异常。", "TripSyncPushSelPlugin_3", "fi-er-business"), JSON.toJSONString(params)) );
                    return;
                }
            }

            //申请单单据按钮点击处理
            if (opcode.equals("req") || opcode.equals("reqinter") || opcode.equals("dailyvehicle") || opcode.equals("mealapply")) {
                // Bill numbers are entered as one comma-separated string in the field named after
                // the opcode plus "s", e.g. "reqs".
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。", "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                String[] billArr = billnos.split(",");
                // At most ten bills per run; e.g. "A,B,C" splits into three and passes, while
                // eleven numbers are rejected before any push.
                if (billArr.length > 10) {
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。", "TripSyncPushSelPlugin_1", "fi-er-business"));
                    return;
                }
                for (String billno : billArr) {
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // The opcode picks the bill form to load; the groups above ensure it is one of
                    // the four cases, so formid is never left empty.
                    String formid = "";
                    if (opcode.equals("req")) {
                        formid = "er_tripreqbill";
                    }
                    if (opcode.equals("reqinter")) {
                        formid = "er_tripreqbill_inter";
                    }
                    if (opcode.equals("dailyvehicle")) {
                        formid = "er_dailyvehiclebill";
                    }
                    if (opcode.equals("mealapply")) {
                        formid = "er_mealapplication_bill";
                    }
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(formid, "id,billstatus,applier,org", new QFilter[]{qFilter});
                    // A missing bill stops the loop, but bills earlier in the list have already
                    // been pushed.
                    if (null == bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("添加同步单据编号“%s”不存在。", "TripSyncPushSelPlugin_4", "fi-er-business"), billno));
                        return;
                    }

                    try {
                        if (opcode.equals("req") || opcode.equals("reqinter")) {
                            // For trip requests the shared helper does the push, and a true result
                            // skips the rest of this bill's handling.
                            boolean isContinue = TripCommonUtil.reqBillPush(billno, bill, number, tripService);
                            if (isContinue) {
                                continue;
                            }
                        }

                        if (opcode.equals("dailyvehicle")) {
                            // syncstatus is "1" for bill status "B" or "E" and "2" for anything
                            // else, e.g. status "C" gives "2".
                            String syncstatus = "1";
                            String billstatus = bill.getString("billstatus");
                            if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
                                syncstatus = "2";
                            }
                            // TONGCHENG, GAODE and CHENGXI go through the common helper with the
                            // applier's key and the bill id as a string; every other supplier uses
                            // the service.
                            if( !Supplier.TONGCHENG.name().equals(number) && !Supplier.GAODE.name().equals(number) && !Supplier.CHENGXI.name().equals(number) ){
                                tripService.synDilyVehicleToTrip(bill.getLong("id"), syncstatus);
                            } else {
                                CommonServiceHelper.dailyVehicleBillPush(ErCommonUtils.getPk(bill.get("applier")),
                                        billno, String.valueOf(bill.getLong("id")), number, syncstatus);
                            }
                        }
                        if (opcode.equals("mealapply")) {
                            if(Supplier.MEITUAN_NEW.name().equals(number)){
                                // MEITUAN_NEW meal applications are sent by bill number through
                                // the mapping call, and other suppliers get the bill id with
                                // status "1" from the service.
                                Map<String, Object> params = new HashMap<>(2);
                                params.put("billno", billno);
                                params.put("istool",true);
                                TripCommonUtil.invoke(number, "er_mealapplication_bill" , null , null, params) ;
                            }else{
                                tripService.synMealApplicationBillToTrip(bill.getLong("id"), "1");
                            }
                        }
                    } catch (KDBizException e) {
                        logger.info("商旅集成，出差申请单同步异常 ：{} {}", billno, ThrowableHelper.toString(e) );
                        view.showTipNotification(String.format(ResManager.loadKDString("申请单“%s”同步异常。", "TripSyncPushSelPlugin_5", "fi-er-business"), billno) );
                        return;
                    }
                }
            }

//          日常费用申请单同步
            if (opcode.equals("dailyapply")) {
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。", "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                String[] billArr = billnos.split(",");
                if (billArr.length > 10) {
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。", "TripSyncPushSelPlugin_1", "fi-er-business"));
                    return;
                }
                for (String billno : billArr) {
                    // A fresh map for each bill, so one bill's billno, id and approval status
                    // never carry over to the next.
                    Map<String, Object> params = new HashMap<>();
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // Read with queryOne as a plain row, since only id, type, number and status
                    // are needed.
                    DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill", "id,reimbursetype,billno,billstatus,company,org", new QFilter[]{qFilter});
                    if (null == bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("添加同步单据编号“%s”不存在。", "TripSyncPushSelPlugin_4", "fi-er-business"), billno));
                        return;
                    }
                    String reimbursetype = bill.getString("reimbursetype");
                    params.put("billno",bill.getString("billno"));
                    params.put("id",bill.getLong("id"));
                    params.put("istool",true);
                    try{
                        // The mapping number depends on reimbursement type and supplier; e.g.
                        // CHAILVYIHAO with "meetting_bill" gives T_MettingApply, while any
                        // supplier or type not listed leaves it null.
                        String tripnumber = null;
                        if ("meetting".equals(reimbursetype) || "meetting_bill".equals(reimbursetype)) {
                            if(Supplier.MEITUAN_NEW.name().equals(number)){
                                tripnumber = "MT_EntertainApply";
                            }
                            if(Supplier.CHAILVYIHAO.name().equals(number)){
                                tripnumber = "T_MettingApply";
                            }
                        } else if ("entertainment".equals(reimbursetype) || "entertainment_bill".equals(reimbursetype)) {
                            if(Supplier.MEITUAN_NEW.name().equals(number)){
                                tripnumber = "MT_EntertainApply";
                            }
                            if(Supplier.CHAILVYIHAO.name().equals(number)){
                                tripnumber = "T_EntertainApply";
                            }
                        }
                        // ALIQIYEMA is compared by getValue and gets an approval status, VALID for
                        // bill status "B" or "E" and CANCELLED otherwise, with "1" as the third
                        // argument in place of a mapping number.
                        if(number.equals(Supplier.ALIQIYEMA.getValue())){
                            if("B".equals(bill.getString("billstatus")) || "E".equals(bill.getString("billstatus"))){
                                params.put("biz_content.approval_status", "VALID");
                            } else {
                                params.put("biz_content.approval_status", "CANCELLED");
                            }
                            TripCommonUtil.invoke(number, "er_dailyapplybill" , "1", null, params) ;
                        }else{
                            TripCommonUtil.invoke(number, "er_dailyapplybill" , null, tripnumber, params) ;
                        }
                    } catch (Exception e){
                        logger.error( String.format(  "商旅集成，申请单%s同步异常 ：" , billno), ThrowableHelper.toString(e) );
                        view.showTipNotification(String.format(ResManager.loadKDString("申请单“%s”同步异常。", "TripSyncPushSelPlugin_5", "fi-er-business"), billno) );
                        return;
                    }
                }
            }

            // Reached after every opcode group that did not return, including an opcode that no
            // group matches; the message only says the calls were made, so the user is sent to the
            // integration log for the outcome.
            view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPushSelPlugin_6", "fi-er-business"));
        }
    }

}
