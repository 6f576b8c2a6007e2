/*
 * Shared helpers for trip request and trip reimbursement bills. They build a route text for each
 * bill from its trip rows, make a tripitem icon path absolute against a domain, and sort trip rows
 * by date while renumbering seq. queryToCity loads bills through the cache with only the route
 * fields. sortTripentry has one form that works on a bill object and another that also refreshes
 * the tripentry grid of a view.
 */
package kd.fi.er.business.businessutil;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc:差旅申请单、差旅费报销单 业务工具类
 */
public class TripReqAndReimburseUtil {


    /**
     * 根据单据获取行程始发地到目的地
     *
     * @param entityId
     * @param ids
     * @return java.util.Map<java.lang.Object, java.lang.String>
     */
    public static Map<Object, String> queryToCity(String entityId, List ids) {
        // Null or empty ids return an empty map without running a query.
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Object, String> billCityMap = Maps.newHashMapWithExpectedSize(ids.size());
        boolean isInterReq = ErEntityTypeUtils.isTripReqBillInter(entityId);
        String sql = "id, tripentry.from , tripentry.to";
        if (isInterReq) {
            // tripcancel is loaded only for international requests, the only case that filters out
            // cancelled trips.
            sql += ", tripentry.tripcancel";
        }
        // Only ids found by the cache load appear in the result; ids that are not found are simply
        // absent.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entityId,
                sql,
                new QFilter[]{
                        new QFilter("id", "in", ids)});
        String split = "-";
        dynMap.forEach((k, v) -> {
            // lastCity holds the most recently appended city, so a leg that starts where the
            // previous one ended is not repeated. For example, Beijing to Shanghai then Shanghai
            // to Guangzhou builds -Beijing-Shanghai-Guangzhou.
            String lastCity = "";
            StringBuilder sb = new StringBuilder();
            DynamicObjectCollection tripEntry = v.getDynamicObjectCollection("tripentry");
            //去除已退订的行程
            if (isInterReq) {
                // Cancelled rows are removed from the loaded collection before the route is built.
                tripEntry.removeIf(m -> m.getBoolean("tripcancel"));
            }
            for (DynamicObject d : tripEntry) {
                // A missing from or to city contributes nothing, because only non-blank names are
                // appended.
                String from = d.get("from") == null ? "" : d.getDynamicObject("from").getString("name");
                String to = d.get("to") == null ? "" : d.getDynamicObject("to").getString("name");
                if (StringUtils.isNotBlank(from)) {
                    // Only consecutive repeats collapse, so a round trip A to B then B to A gives
                    // A-B-A.
                    if (!lastCity.equals(from)) {
                        sb.append(split).append(from);
                        lastCity = from;
                    }
                }
                if (StringUtils.isNotBlank(to)) {
                    if (!lastCity.equals(to)) {
                        sb.append(split).append(to);
                        lastCity = to;
                    }
                }
            }
            //有行程信息的才放进去
            String cityText = sb.toString();
            // Bills without any named city get no entry in the map.
            if (cityText.length() > 0) {
                // replaceFirst drops the leading dash, turning -A-B into A-B.
                billCityMap.put(k, sb.toString().replaceFirst(split, ""));
            }

        });
        return billCityMap;
    }


    /**
     * 差旅申请列表、差旅费报销列表 交通工具图标处理；  客户端空间地址需要处理一下
     *
     * @param domain
     * @param iconUrl 基础资料配置的图片地址路径
     * @return
     */
    public static String getTripItemIcon(String domain, String iconUrl) {
        // An empty or null iconUrl is returned unchanged, and domain is not read in that case.
        if (StringUtils.isNotEmpty(iconUrl)) {
            // The client context path is stripped from the configured url first, so only the
            // relative part is joined to domain.
            String http = RequestContext.get().getClientFullContextPath();
            iconUrl = iconUrl.replaceAll(http, "");
            // The join always uses exactly one slash: domain "res/" with "/a.png", or "res" with
            // "a.png", both give "res/a.png".
            if (domain.endsWith("/") || iconUrl.startsWith("/")) {
                if (domain.endsWith("/") && iconUrl.startsWith("/")) {
                    iconUrl = domain + iconUrl.substring(1);
                } else {
                    iconUrl = domain + iconUrl;
                }
            } else {
                iconUrl = domain + "/" + iconUrl;
            }
        }
        return iconUrl;
    }


    /**
     * 按行程信息的出发日期/返回日期排前后，并重置行号
     */
    public static void sortTripentry(DynamicObject bill) {
        DynamicObjectCollection entryData = bill.getDynamicObjectCollection("tripentry");
        if (entryData != null && entryData.size() > 0) {
            DynamicObject it1 = entryData.get(0);
            DataEntityPropertyCollection properties = it1.getDataEntityType().getProperties();
            // Bills whose trip rows lack either date field are left unsorted.
            if (!properties.containsKey("startdate") || !properties.containsKey("enddate")) {
                return;
            }
            // Rows sort by startdate, falling back to enddate when it is missing; rows with
            // neither date sort after all dated rows.
            entryData.sort((a, b) -> {
                Date date1 = a.getDate("startdate");
                date1 = date1 == null ? a.getDate("enddate") : date1;
                Date date2 = b.getDate("startdate");
                date2 = date2 == null ? b.getDate("enddate") : date2;
                if (date1 == null && date2 == null) {
                    return 0;
                } else if (date1 == null) {
                    return 1;
                } else if (date2 == null) {
                    return -1;
                } else {
                    return date1.compareTo(date2);
                }
            });
            // seq is rewritten as 1 to n after sorting, so the row numbers follow the new order.
            for (int i = 0; i < entryData.size(); i++) {
                DynamicObject rowObj = entryData.get(i);
                rowObj.set("seq", i + 1);
            }
        }
    }


    public static void sortTripentry(IFormView billView) {
        IDataModel model = billView.getModel();
        // The model's bill is sorted in place, and updateView then redraws the grid so it shows
        // the new order.
        sortTripentry(model.getDataEntity(true));
        billView.updateView("tripentry");

    }

}
