/*
 * Turns hotel order rows into accommodation records. Rows are kept when operationtype is the key
 * of type A or E, orderstatusstr is 已离店 and toplace is non-empty. The kept rows are sorted by
 * begintime, and runs are merged where the next order has the same toplace and begins on the day
 * the previous one ended. Each run then becomes one AccommodationInfo with the order source and
 * the traveler's name. Merging writes to copies, so the input rows keep their own endtime.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * Has no state: every method is static and only the logger is shared.
 */
public class HotelOrderProcessor {

    private static final Log logger = LogFactory.getLog(HotelOrderProcessor.class);

    /**
     * 处理酒店订单列表，转换为住宿信息
     * @param orderEntry 订单列表
     * @return 住宿信息列表
     */
    public static List<AccommodationInfo> process(DynamicObjectCollection orderEntry) {
        logger.info("HotelOrderProcessor.process start, orderEntry size: {}", orderEntry != null ? orderEntry.size() : 0);
        List<AccommodationInfo> result = new ArrayList<>();
        if (orderEntry == null || orderEntry.isEmpty()) {
            return result;
        }

        // 第一步：筛选酒店订单（operationtype=A或E，且orderstatusstr="已离店"）
        List<DynamicObject> hotelOrders = new ArrayList<>();
        for (DynamicObject order : orderEntry) {
            // Rows of any other operation type are skipped without a log entry; only the
            // empty-toplace case is logged.
            String operationtype = order.getString("operationtype");
            String orderstatusstr = order.getString("orderstatusstr");

            // 判断是否是酒店订单：operationtype=A或E
            if (AbstractOrderModel.OperationType.A.getKey().equals(operationtype)
                    || AbstractOrderModel.OperationType.E.getKey().equals(operationtype)) {

                // 判断订单状态：orderstatusstr="已离店"
                if (!"已离店".equals(orderstatusstr)) {
                    continue;
                }

                // 判断toplace不为空字符串
                String toplace = order.getString("toplace");
                if (StringUtil.isEmpty(toplace)) {
                    logger.warn("HotelOrderProcessor skip order due to empty toplace, ordernum: {}", order.getString("ordernumber"));
                    continue;
                }

                hotelOrders.add(order);
            }
        }
        logger.info("HotelOrderProcessor filtered hotel orders, size: {}, ordernums: {}", hotelOrders.size(), getOrderNums(hotelOrders));

        // 第二步：按begintime升序排序
        if (hotelOrders.isEmpty()) {
            return result;
        }
        // Orders without a begintime sort last, so they merge into no run and are dropped by the
        // null check in convertToAccommodationInfo.
        hotelOrders.sort(Comparator.comparing(order -> order.getDate("begintime"),
                Comparator.nullsLast(Comparator.naturalOrder())));

        // 第三步：遍历排好序的订单，合并toplace相同且后一条订单begintime与前一条订单endtime同一天的订单
        List<Pair<DynamicObject, List<String>>> mergedOrders = mergeAdjacentOrders(hotelOrders);

        // 第四步：将合并后的订单转换为AccommodationInfo
        for (Pair<DynamicObject, List<String>> order : mergedOrders) {
            AccommodationInfo info = convertToAccommodationInfo(order);
            if (info != null) {
                result.add(info);
            }
        }

        return result;
    }

    /**
     * 合并相邻且符合条件的酒店订单
     * @param orders 已排序的订单列表
     * @return 合并后的订单列表（Pair<订单, 合并的订单号列表>）
     */
    private static List<Pair<DynamicObject, List<String>>> mergeAdjacentOrders(List<DynamicObject> orders) {
        List<Pair<DynamicObject, List<String>>> result = new ArrayList<>();
        if (orders.isEmpty()) {
            return result;
        }

        // Each result pair holds the row for a run and the order numbers it absorbed, starting
        // with the run's own first order number.
        DynamicObject current = orders.get(0);
        List<String> mergedOrdernums = new ArrayList<>();
        mergedOrdernums.add(current.getString("ordernumber"));

        for (int i = 1; i < orders.size(); i++) {
            DynamicObject next = orders.get(i);

            String currentCity = current.getString("toplace");
            String nextCity = next.getString("toplace");
            Date currentEndtime = current.getDate("endtime");
            Date nextBegintime = next.getDate("begintime");

            // 判断是否合并：toplace相同且前一条订单endtime当天 = 后一条订单begintime当天
            if (StringUtil.equalsIgnoreCase(currentCity, nextCity)
                    && isSameDay(currentEndtime, nextBegintime)) {
                // 合并订单：将next的endtime更新到current
                // 复制一份后再修改，不改动原订单
                current = copyDynamicObject(current);
                // The copy takes the next order's endtime. For example, same-city orders X 1st→3rd
                // and Y 3rd→5th become a copy of X ending on the 5th with [X, Y]. A third order Z
                // starting on the 6th does not begin on the 5th, so it starts a new run.
                current.set("endtime", next.getDate("endtime"));
                mergedOrdernums.add(next.getString("ordernumber"));
            } else {
                // 不合并，将当前订单添加到结果列表
                result.add(new Pair<>(current, new ArrayList<>(mergedOrdernums)));
                current = next;
                mergedOrdernums = new ArrayList<>();
                mergedOrdernums.add(current.getString("ordernumber"));
            }
        }

        // 添加最后一个订单
        result.add(new Pair<>(current, new ArrayList<>(mergedOrdernums)));
        return result;
    }

    /**
     * 手动复制DynamicObject中需要的字段
     * @param source 源DynamicObject
     * @return 复制后的DynamicObject
     */
    private static DynamicObject copyDynamicObject(DynamicObject source) {
        // 创建新的DynamicObject实例
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        // 复制需要的字段
        copy.set("begintime", source.getDate("begintime"));
        // Only these five fields are copied, and they are exactly what convertToAccommodationInfo
        // and the merge loop read. Any new field read there must also be copied here, or merged
        // rows will lack it.
        copy.set("endtime", source.getDate("endtime"));
        copy.set("toplace", source.getString("toplace"));
        copy.set("ordernumber", source.getString("ordernumber"));
        // 复制travelerid关联对象
        copy.set("travelerid", source.getDynamicObject("travelerid"));
        return copy;
    }

    /**
     * 判断两个日期是否是同一天（精确到天，忽略时间）
     * @param date1 日期1
     * @param date2 日期2
     * @return true-同一天，false-不同天
     */
    private static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        
        // Both instants are compared as calendar days in the server's default zone, ignoring the
        // time of day.
        LocalDate ld1 = date1.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate ld2 = date2.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        
        return ld1.equals(ld2);
    }

    /**
     * 将订单转换为住宿信息
     * @param orderPair 订单和合并的订单号列表
     * @return 住宿信息
     */
    private static AccommodationInfo convertToAccommodationInfo(Pair<DynamicObject, List<String>> orderPair) {
        AccommodationInfo info = new AccommodationInfo();
        DynamicObject order = orderPair.getKey();

        Date checkInDate = order.getDate("begintime");
        Date checkOutDate = order.getDate("endtime");
        // Orders missing a date are dropped only here, after merging, and so never hide in a
        // merged run's result.
        if (checkInDate == null || checkOutDate == null) {
            logger.warn("HotelOrderProcessor skip order due to null begintime or endtime, ordernum: {}", order.getString("ordernumber"));
            return null;
        }
        info.setCheckInDate(checkInDate);
        info.setCheckOutDate(checkOutDate);
        info.setCity(order.getString("toplace"));
        DynamicObject traveler = order.getDynamicObject("travelerid");
        // A missing traveler gives the literal text "null" as the guest name, not a null value.
        info.setGuestName(traveler != null ? traveler.getString("name") : "null");
        info.setSource(AccommodationSource.ORDER);
        info.setSourceId(order.getString("ordernumber"));

        // 设置合并信息
        List<String> mergedOrdernums = orderPair.getValue();
        // Single-order runs keep the default merge state; only runs of two or more orders get the
        // flag and their list of order numbers.
        if (mergedOrdernums != null && mergedOrdernums.size() > 1) {
            info.setMerged(true);
            info.setMergedSourceIds(mergedOrdernums);
        }

        return info;
    }

    /**
     * 获取订单号列表字符串，用于日志
     * @param orders 订单列表
     * @return 订单号列表字符串
     */
    private static String getOrderNums(List<DynamicObject> orders) {
        // Used only to build log text, in the form [n1, n2].
        if (orders == null || orders.isEmpty()) {
            return "[]";
        }
        
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < orders.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(orders.get(i).getString("ordernumber"));
        }
        sb.append("]");
        return sb.toString();
    }
}
