/*
 * Form plugin of the mobile trip request forms (domestic and international): a bound bill gets its
 * top steps, the trips' date limits, the trip cards' titles and the route overview
 * (ITripReqMobService); a submit with a trip lacking its cities or dates is cancelled with a tip.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.common.tripreq.ITripReqMobService;

public class TripReqBillMobEdit extends AbstractFormPlugin implements ITripReqMobService {

    /** The form opens on its first step. */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        setTopStep(view, getModel().getDataEntity(true), 0);
        setMobTripDateRangeMin(view);
        setTripTitle(view);
        setTripOverview(view);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("submit".equals(((FormOperate) args.getSource()).getOperateKey())
                && getModel().getEntryEntity("tripentry").stream().anyMatch(trip -> !checkTripMustFields(trip))) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("行程内容为空，请填写行程城市及日期。", "ER-P-850120", "fi-er-business"));
        }
    }
}
