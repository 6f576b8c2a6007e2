/*
 * Contract for DAOs that turn an integration model into stored data once the existing-data lookups
 * have been supplied through setExistDataModel. Its default setOrgField copies an organization
 * from an application bill onto an order. The value comes from the matching trip entry when a trip
 * id is given and from the bill header otherwise.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

public interface IDataHandleDao {
    void generateData(IDataModel model) throws TripException;
    void setExistDataModel(ExistDataModel existData);

    /*旅交单和申请单关联，设置申请单上的费用承担组织，从分录表中查询组织*/
    default void setOrgField(DynamicObject orderDynamic, DynamicObject reqBillDynamicObject, Object tripid, String setOrgKey, String reqHeaderOrgKey, String reqEntryOrgKey) {
        // Without a trip id the header key is used directly; a null or empty header key leaves the
        // target field untouched.
        if (tripid == null || StringUtils.isEmpty(tripid.toString())) {
            //不是关联申请单,设置成费用承担组织
            if (reqHeaderOrgKey == null || StringUtils.isEmpty(reqHeaderOrgKey)) {
                return;
            }
            orderDynamic.set(setOrgKey, reqBillDynamicObject.get(reqHeaderOrgKey));
            return;
        }
        //查询行程分录组织,当前关联申请单的tripid
        String tripPKStr = String.valueOf(tripid);
        DynamicObjectCollection tripEntry = reqBillDynamicObject.getDynamicObjectCollection("tripentry");
        // Entries are matched by comparing primary keys as strings with the trip id. Only the
        // first match is used, and when nothing matches, no field is set.
        for (DynamicObject entry : tripEntry) {
            String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
            if (!StringUtils.equals(entryPk, tripPKStr)) {
                continue;
            }
            if (!entry.containsProperty(reqEntryOrgKey)) {
                continue;
            }
            // An entry with no organization falls back to the header value when a header key is
            // given; otherwise the entry's value is written, even when it is null.
            if ( entry.get(reqEntryOrgKey) == null && StringUtils.isNotEmpty(reqHeaderOrgKey)) {
                orderDynamic.set(setOrgKey, reqBillDynamicObject.get(reqHeaderOrgKey));
            } else {
                orderDynamic.set(setOrgKey, entry.get(reqEntryOrgKey));
            }
            break;
        }

    }
}
