/*
 * Validates each page of the step-by-step trip reimbursement form and encodes whether step filling
 * and automatic filling are on. checkStep picks a check by step number and by whether the view is
 * mobile, which has three steps where PC has four. Both start with the header check and end with
 * the accounting-entry check, and mobile merges the trip check with a zero-amount check. Each
 * field check runs the checkmustinput operation on the whole bill and keeps only the prompts for
 * the current step's fields. The enablestep integer packs step filling in bit 1 and auto filling
 * in bit 2, with -1 read as both on.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差报销 分步填报工具类
 */
public class TripreimburseByStepUtil {

    /**
     * 检查步骤数据填写的合法性
     * @param view 当前视图
     * @param step 当前步骤
     * @return
     */
    public static Tuple<Boolean, String> checkStep(IFormView view, boolean newBillType, int step) {
        IDataModel model = view.getModel();
        // Step numbers with no case keep this success result with a null message.
        Tuple<Boolean, String> result = new Tuple<>(true, null);
        boolean isPc = !(view instanceof IMobileView);
        //移动端
        if (!isPc) {
            // Mobile step 2 covers PC step 3 plus the amount check, and mobile step 3 matches PC
            // step 4.
            switch (step) {
                case 1:
                    result = checkStepOne(model);
                    break;

                case 2:
                    result = checkStepThree(view);
                    // The amount check runs only when the required-field check passed, so the
                    // first failure message is the one returned.
                    if(result.item1 !=null && result.item1 ){
                        result = checkTripamount(model);
                    }
                    break;

                case 3:
                    result = checkStepFour(model);
                    break;
                default:
                    break;
            }
        } else {
            //PC端
            switch (step) {
                case 1:
                    result = checkStepOne(model);
                    break;

                case 2:
                    result = checkStepTwo(model);
                    break;

                case 3:
                    result = checkStepThree(view);
                    break;

                case 4:
                    result = checkStepFour(model);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Fails on the first trip segment whose tripamount is null or zero, unless one of its detail
     * rows has settlementtype "2" or isInvoiceAmoutZero accepts the segment; the message counts
     * from 1, so index 0 reads as segment 1.
     */
    private static Tuple<Boolean, String> checkTripamount(IDataModel model){
        DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
        for (int index = 0; index < tripEntrys.size(); index++) {
            DynamicObject trip = tripEntrys.get(index);
            BigDecimal tripAmount = trip.getBigDecimal("tripamount");
            boolean isMonthSettlement = trip.getDynamicObjectCollection("entryentity").stream().anyMatch(m -> "2".equals(m.getString("settlementtype")));
            if (!isMonthSettlement && (tripAmount == null || tripAmount.compareTo(BigDecimal.ZERO) == 0) && !TripReimburseSubmitValidateUtil.isInvoiceAmoutZero(model.getDataEntity(true), tripEntrys, index)) {
                String tripInfo = String.format(ResManager.loadKDString("第%s段行程金额为0，请修改或删除后再提交。", "TripReimburseSubmitValidator_12", "fi-er-opplugin"), index + 1);
                // 配置了可以不控制0元金额行程
                if (!ErStdConfig.getBoolean("validate.cancel.amountlargezero")) {
                    return new Tuple<>(Boolean.FALSE, tripInfo);
                }
            }
        }
        return new Tuple<>(Boolean.TRUE, "");
    }
    /**
     * Step one needs the header fields listed below, then a linked trip request when the company
     * demands one.
     */
    private static Tuple<Boolean, String> checkStepOne(IDataModel model) {
        // 检验头上字段
        List<String> fields = Arrays
                .asList("company", "triptype", "applier", "bizitem", "costcompany", "costdept", "bizdate");
        Set<String> set = new HashSet<>(16);
        set.addAll(fields);
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, set);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }
        //关联出差申请单
        String need = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "needtripreq");
        if ("1".equals(need)) {
            int size = model.getEntryRowCount("writeoffapply");
            if (size == 0) {
                String message = ResManager.loadKDString("请选择出差申请单。", "", "fi-er-formplugin");
                return new Tuple<>(false, message);
            }
        }
        return new Tuple<>(true, null);
    }

    /**
     * Step two always passes and places no checks on the related trips.
     */
    private static Tuple<Boolean, String> checkStepTwo(IDataModel model) {
        // 关联行程不写校验
        return new Tuple<>(true, null);
    }

    /**
     * 检验交通行程
     * @param view
     * @return
     */
    private static Tuple<Boolean, String> checkStepThree(IFormView view) {
        // Gathers the field names of tripentry rows and of their nested entryentity rows, so a
        // missing value in either level fails this step.
        IDataModel model = view.getModel();
        IDataEntityProperty tripProperty = model.getDataEntityType().getProperties().get("tripentry");
        DynamicObjectType tripItemType = ((EntryProp)tripProperty).getDynamicCollectionItemPropertyType();
        Set<String> properties = tripItemType.getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        Set<String> entryentityProperties = ((EntryProp)tripItemType.getProperty("entryentity")).getDynamicCollectionItemPropertyType().getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        properties.addAll(entryentityProperties);
        if (view instanceof IMobileView) {
            //移动端无需校验国内出发地和目的地
            properties.removeIf(m -> Arrays.asList("fromadm", "toadm").contains(m));
        } else {
            // DomesticCitiesToChoose defaults to 1; with 1 the from and to fields are left out of
            // the check, with any other value fromadm and toadm are left out.
            int domesticCitiesToChoose = ErStdConfig.getIntValue("DomesticCitiesToChoose", 1);
            String fromField = domesticCitiesToChoose == 1 ? "from" : "fromadm";
            String toField = domesticCitiesToChoose == 1 ? "to" : "toadm";
            properties.removeIf(m -> fromField.equals(m) || toField.equals(m));
        }
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, properties);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }
        return new Tuple<>(Boolean.TRUE, null);
    }

    private static Tuple<Boolean, String> checkStepFour(IDataModel model) {
        // Every field of the accountentry rows counts for the last step.
        IDataEntityProperty tripProperty = model.getDataEntityType().getProperties().get("accountentry");
        DynamicObjectType tripItemType = ((EntryProp)tripProperty).getDynamicCollectionItemPropertyType();
        Set<String> properties = tripItemType.getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, properties);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }
        return new Tuple<>(Boolean.TRUE, null);
    }

    private static Tuple<Boolean, String> checkMustInputFields(IDataModel model, Set<String> fields) {
        // checkmustinput is run locally on the whole data entity, so it reports gaps on every
        // step; removeIf then keeps only prompts whose field key is in fields.
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult operationResult = operationService
                .localInvokeOperation("checkmustinput", new DynamicObject[] {model.getDataEntity(true)}, OperateOption.create());
        String errorMsg = "";
        // A null result or no prompts leaves errorMsg empty, which means success.
        if (operationResult != null && operationResult.getPromptField() != null) {
            operationResult.getPromptField().removeIf(m -> !fields.contains(m.getF()));
            // Several missing fields give one message per line.
            errorMsg = operationResult.getPromptField().stream().map(info -> info.getFullMsg()).collect(Collectors.joining("\n"));
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            return new Tuple<>(Boolean.FALSE, errorMsg);
        }
        return new Tuple<>(true, null);
    }

    /**
     * Returns {isAuto, isStep}, the reverse of the parameter order of getStepAndAutoIntResult;
     * bills that are not card-grid trip reimbursements give {false, false}.
     */
    public static Object[] getStepAndAutoTupleResult(DynamicObject dataEntity) {
        if (!ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDynamicObjectType().getName())) {
            return new Object[] {false, false};
        }
        int typeInt = dataEntity.getInt("enablestep");
        // -1 is the value getStepAndAutoIntResult returns when a flag was null, and it is read as
        // both on.
        if (typeInt == -1) {
            return new Object[] {true, true};
        }
        // Bit 1 is step filling and bit 2 auto filling: enablestep 1 gives {false, true}, 2 gives
        // {true, false}, and 3 gives {true, true}.
        boolean isStep = (typeInt & 0x1) == 1;
        boolean isAuto = (typeInt & 0x2) == 2;
        return new Object[] {isAuto, isStep};
    }

    public static int getStepAndAutoIntResult(Boolean isStep, Boolean isAuto) {
        // Either flag being null yields -1.
        if (isStep == null || isAuto == null) {
            return -1;
        }
        // Example: isStep true and isAuto false give 1; both true give 3; both false give 0.
        int stepAndAuto = 0;
        if (isStep) {
            stepAndAuto |= 0x1;
        }
        if (isAuto) {
            stepAndAuto |= 0x2;
        }
        return stepAndAuto;
    }
    /**
     * 获取分步填报与自动填单的组合标识
     * @param view
     * @return
     */
    public static int getStepAndAutoIntResult(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Other bill types get 0, so neither feature is on.
        if (!ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDynamicObjectType().getName())) {
            return 0;
        }

        FormShowParameter showParameter = view.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // A value passed in the form's custom params wins over license and config; it must be
        // stored as an Integer for the cast.
        if (customParams.containsKey("enablestep")) {
            return (int)showParameter.getCustomParam("enablestep");
        }
        // Auto filling follows whether the AI license is held, and step filling follows the
        // stepformfilling config.
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        Boolean isAuto = checkResult.getHasLicense();
        Boolean isStep = ErStdConfig.getBoolean("stepformfilling");
        return getStepAndAutoIntResult(isStep, isAuto);
    }

}
