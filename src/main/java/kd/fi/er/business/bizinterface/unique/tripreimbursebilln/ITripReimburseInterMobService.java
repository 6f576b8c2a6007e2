/*
 * Default helpers for the mobile trip reimbursement form, whose content is split into three pages:
 * basic info, trip, and other (receiving accounts and similar entries). setPageVisible records the
 * current page in the page cache and switches the footer buttons and page panels. setTopStep runs
 * the checkmustinput operation on the bill and turns its missing-field prompts into wait, finish,
 * error or process states for the three-step tipsteps control. setBizitem fills the business item
 * from a show parameter, and collapseEntryFlex folds the entry panels that have no rows. Every
 * method reads and writes only through the IFormView and model it is given.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.service.operation.OperationServiceImpl;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

import org.apache.commons.lang3.StringUtils;

public interface ITripReimburseInterMobService {


    /**
     * 根据当前页签索引，设置steps组件（步骤）状态
     *
     * @param view
     * @param stepIndex
     */
    default void setTopStep(IFormView view, int stepIndex) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // Row counts do two jobs here: they decide whether validation runs at all, and whether a
        // step shows as wait.
        int tripSize = model.getEntryRowCount("tripentry");
        boolean billHeadMustInput = false;
        boolean tripMustInput = false;
        boolean accountEntry = false;

        int accountSize = model.getEntryRowCount("accountentry");
        //首个页签且无行程、无收款信息时，不用校验
        if (tripSize != 0 || stepIndex != 0 || accountSize != 0) {

            OperationServiceImpl operationService = new OperationServiceImpl();
            OperationResult operationResult = null;
            //首次打开，行程信息不用校验
            if (!(stepIndex == 0 && tripSize == 0)) {
                // Runs the operation locally on the in-memory bill; its prompt fields list the
                // fields that failed the required check. On page 0 with accounts but no trips,
                // operationResult stays null and all three flags stay false.
                operationResult = operationService.localInvokeOperation("checkmustinput", new DynamicObject[]{bill}, OperateOption.create());
            }
            if (operationResult != null && operationResult.getPromptField() != null) {
                // A prompt with an empty entry key is a header field, and only the listed header
                // fields mark the basic step as error; prompts for other header fields leave it
                // finished.
                billHeadMustInput = operationResult.getPromptField().stream().anyMatch(m -> StringUtils.isEmpty(m.getEk())
                        && Arrays.asList("applier", "company", "triptype", "bizitem", "bizdate", "multitravelers", "description", "costdept", "costcompany").contains(m.getF()));

                // The trip step fails when a prompt sits inside tripentry or its nested
                // entryentity, or when its field name is one of those two entries.
                tripMustInput = operationResult.getPromptField().stream().anyMatch(m -> Arrays.asList("tripentry", "entryentity").contains(m.getEk())
                        || Arrays.asList("tripentry", "entryentity").contains(m.getF()));
                // The same test as above, applied to the receiving-account entry.
                accountEntry = operationResult.getPromptField().stream().anyMatch(m -> "accountentry".equals(m.getEk()) || "accountentry".equals(m.getF()));

            }
        }
        // Without a tipsteps control nothing is drawn, but checkmustinput has already run by this
        // point.
        CustomControl steps = (CustomControl) view.getControl("tipsteps");
        if (steps != null) {
            List<Object> list = new ArrayList<>(2);
            Map<String, Object> basic = new HashMap<>();
            basic.put("title", "tipsteps.basic");              //单据基本信息
            basic.put("status", "process");              //当前状态，wait、finish、process、error
            Map<String, Object> tripStep = new HashMap<>();
            tripStep.put("title", "tipsteps.trip");
            tripStep.put("status", "process");
            Map<String, Object> otherStep = new HashMap<>();
            otherStep.put("title", "tipsteps.other");
            otherStep.put("status", "process");
            //单据基本信息校验是否填写
            if (billHeadMustInput) {
                basic.put("status", "error");
            } else {
                basic.put("status", "finish");
            }
            // The empty check comes first, so an entry with no rows shows wait even if validation
            // reported it.
            if (tripSize == 0) {
                tripStep.put("status", "wait");
            } else if (tripMustInput) {
                tripStep.put("status", "error");
            } else if (!tripMustInput) {
                tripStep.put("status", "finish");
            }

            if (accountSize == 0) {
                otherStep.put("status", "wait");
            } else if (accountEntry) {
                otherStep.put("status", "error");
            } else if (!accountEntry) {
                otherStep.put("status", "finish");
            }

            // The current page always shows process, overriding any finish or error computed
            // above. For example, stepIndex 1 with a failing trip row shows the trip step as
            // process, not error; any other index leaves all three steps as computed.
            if (stepIndex == 0) {
                basic.put("status", "process");
            } else if (stepIndex == 1) {
                tripStep.put("status", "process");
            } else if (stepIndex == 2) {
                otherStep.put("status", "process");
            }
            // The list order basic, trip, other matches step indexes 0, 1 and 2.
            list.add(basic);
            list.add(tripStep);
            list.add(otherStep);
            Map<String, Object> map = new HashMap(4);
            map.put("steps", list);
            steps.setData(map);
        }

    }


    /**
     * 根据当前页签，显示隐藏底部按钮
     *
     * @param view
     * @param pageNo
     */
    default void setPageVisible(IFormView view, int pageNo) {
        // The value is stored even for an out-of-range pageNo; in that case no button changes and
        // all three panels end up hidden.
        view.getPageCache().put("currentStep", String.valueOf(pageNo));
        boolean basicShow = false;
        boolean tripShow = false;
        boolean otherShow = false;
        if (pageNo == 0) {
            basicShow = true;
            view.setVisible(true, new String[]{"bar_save", "next"});
            view.setVisible(false, new String[]{"pre", "bar_submit"});
        } else if (pageNo == 1) {
            tripShow = true;
            view.setVisible(true, new String[]{"pre", "bar_save", "next"});
            view.setVisible(false, new String[]{"bar_submit"});
        } else if (pageNo == 2) {
            otherShow = true;
            view.setVisible(true, new String[]{"pre", "bar_save", "bar_submit"});
            view.setVisible(false, new String[]{"next"});
        }
        // For pages 0 to 2, exactly one panel is shown, because each flag stays false unless its
        // own page was chosen.
        view.setVisible(basicShow, new String[]{"basicflex", ""});
        view.setVisible(tripShow, new String[]{"tripflex"});
        view.setVisible(otherShow, new String[]{"otherflex"});
    }


    /**
     * 给单据类型赋默认值国内或者国外
     *
     * @param view
     */
    default void setBizitem(IFormView view) {
        IDataModel model = view.getModel();
        String bizitemNum = (String) view.getFormShowParameter().getCustomParam("bizitem");
        // A missing bizitem parameter defaults to DomesticTravel, and the number is then resolved
        // to a business item through FeeStandardHelper before being set.
        bizitemNum = bizitemNum == null ? "DomesticTravel" : bizitemNum;
        model.setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
        // Only InternationalTravel switches iscurrency on; other items leave the field as it was
        // and never set it to false.
        if ("InternationalTravel".equals(bizitemNum)) {
            view.getModel().setValue("iscurrency", true);
        }
    }

    /**
     * 收缩分录控件
     *
     * @param view
     */
    default void collapseEntryFlex(IFormView view) {
        IDataModel model = view.getModel();
        // Each tuple's first item serves as both the control key and the entry key, so each panel
        // must share its entry's name; item2 is not read here.
        List<Tuple<String, String>> entryList = new ArrayList(4);
        entryList.add(new Tuple("writeoffapply", ""));
        entryList.add(new Tuple("invoiceentry", ""));
        entryList.add(new Tuple("clearloanentry", ""));
        entryList.add(new Tuple("accountentry", ""));
        for (Tuple tuple : entryList) {
            Container flexContainer = (Container) view.getControl((String) tuple.item1);
            // Panels absent from this form are skipped.
            if (flexContainer != null) {
                int entryRowCount = model.getEntryRowCount((String) tuple.item1);
                // Empty entries are collapsed and non-empty ones expanded, so calling this after
                // rows change keeps the panels in step with the data.
                if (entryRowCount <= 0) {
                    flexContainer.setCollapse(true);
                } else {
                    flexContainer.setCollapse(false);
                }
            }
        }
    }
}
