/*
 * Finds travel orders (hotel, plane, vehicle, train) that have gone unreimbursed for too long, for
 * reminding users or for automatic submission. Enabled overtime settings are read, and each
 * setting picks orders of its service type booked through its server. Orders whose date is missing
 * or unreadable are dropped and logged. The rest are kept when their age in days exceeds the
 * setting's day limit. For auto-submission, the kept orders become entries that are linked to
 * their travel request bill and any reimbursement bill through one SQL query, then submitted.
 */
package kd.fi.er.business.trip.overtime;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripOrderBillOvertimeHelper {
   private static final String ALGO_KEY = "kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper";
   private static Log logger = LogFactory.getLog(TripOrderBillOvertimeHelper.class);

   /**
    * remind chooses both the settings switch and the day-limit field: remind/remindday or
    * submit/submitday. Each order list is filtered in place by removeInvalidDateOrders before the
    * age check, because checkNeedToDoAction reads the date without a null check. An order matched
    * by two settings with the same service type and server is added twice.
    */
   private List<DynamicObject> getAllOvertimeOrderBill(boolean remind, Map<String, Object> filtersMap) {
      String onOffKey = remind ? "remind" : "submit";
      String overdueDayField = remind ? "remindday" : "submitday";
      String actionDesc = remind ? ResManager.loadKDString("查询超期提醒订单", "TripOrderBillOvertimeHelper_0", "fi-er-business", new Object[0]) : ResManager.loadKDString("查询超期提交订单", "TripOrderBillOvertimeHelper_1", "fi-er-business", new Object[0]);
      String baseFields = "sourcebookedid,server,happenddate,totalamount,oabillnum,ordernum";
      // Orders are queried once per bill type, not once per setting, so several settings share the
      // same arrays.
      Map<String, DynamicObject[]> typeOrders = this.queryAllOrderBills(filtersMap, baseFields);
      QFilter[] settingFilters = new QFilter[]{new QFilter(onOffKey, "=", true)};
      String settingFields = "isp,servicetype,server.number," + overdueDayField;
      DynamicObject[] settings = QueryServiceHelper.query("er_overtime_setting", settingFields, settingFilters).toArray(new DynamicObject[0]);
      List<DynamicObject> allValidOrders = new ArrayList<>(16);

      for (DynamicObject setting : settings) {
         String serviceType = setting.getString("servicetype");
         DynamicObject[] orderBills = typeOrders.get(serviceType);
         if (orderBills != null && orderBills.length != 0) {
            String timeField = this.getTimeFieldByServiceType(serviceType);
            // An unknown service type yields an empty field name, and its setting is skipped.
            if (!StringUtils.isEmpty(timeField)) {
               List<DynamicObject> matchedOrders = Arrays.stream(orderBills).filter((order) -> {
                  return this.match(order, setting);
               }).collect(Collectors.toList());
               List<String> invalidOrderNums = this.removeInvalidDateOrders(matchedOrders, timeField);
               if (!invalidOrderNums.isEmpty()) {
                  String errFmt = ResManager.loadKDString("【费用发生日期不合法的订单】订单号: %s", "TripOrderBillOvertimeHelper_2", "fi-er-business", new Object[0]);
                  logger.info(String.format(errFmt, "'" + OvertimeUtil.join(invalidOrderNums, "','") + "'"));
               }

               // "<overdue day field>$<time field>", split again in checkNeedToDoAction
               String deadlineField = overdueDayField + "$" + timeField;
               List<DynamicObject> overtimeOrders = matchedOrders.stream().filter((order) -> {
                  return checkNeedToDoAction(order, setting, deadlineField);
               }).collect(Collectors.toList());
               allValidOrders.addAll(overtimeOrders);
            }
         }
      }

      String orderNums = allValidOrders.stream().map((order) -> {
         return order.getString("ordernum");
      }).collect(Collectors.joining(","));
      String logFmt = ResManager.loadKDString("【%1$s】当前日期%2$s，超期的订单号有: %3$s", "TripOrderBillOvertimeHelper_6", "fi-er-business", new Object[0]);
      logger.info(String.format(logFmt, actionDesc, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), orderNums));
      return allValidOrders;
   }

   /**
    * Each bill type's query adds that type's own date field to the shared fields, matching what
    * getTimeFieldByServiceType later reads. A type whose filter key is absent from filtersMap
    * returns an empty array.
    */
   private Map<String, DynamicObject[]> queryAllOrderBills(Map<String, Object> filtersMap, String baseFields) {
      Map<String, DynamicObject[]> result = new HashMap<>();
      result.put(AbstractOrderModel.OperationType.A.getKey(), this.queryOrders("er_hotelbill", baseFields + ",checkoutdate", filtersMap.get("hotelOrderBillsFilters")));
      result.put(AbstractOrderModel.OperationType.B.getKey(), this.queryOrders("er_planebill", baseFields + ",takeofftime", filtersMap.get("planeOrderBillsFilters")));
      result.put(AbstractOrderModel.OperationType.C.getKey(), this.queryOrders("er_vehiclebill", baseFields + ",usetime", filtersMap.get("vehicleOrderBillsFilters")));
      result.put(AbstractOrderModel.OperationType.F.getKey(), this.queryOrders("er_trainbill", baseFields + ",departtime", filtersMap.get("trainOrderBillsFilters")));
      return result;
   }

   /**
    * Anything other than a QFilter array, including null for a missing key, gives no orders rather
    * than an unfiltered query.
    */
   private DynamicObject[] queryOrders(String formId, String fields, Object filtersObj) {
      return filtersObj instanceof QFilter[] ? QueryServiceHelper.query(formId, fields, ((QFilter[])filtersObj)).toArray(new DynamicObject[0]) : new DynamicObject[0];
   }

   private String getTimeFieldByServiceType(String type) {
      switch(type) {
      case "1":
         return "checkoutdate";
      case "2":
         return "takeofftime";
      case "3":
         return "usetime";
      case "6":
         return "departtime";
      default:
         return "";
      }
   }

   /**
    * Removes orders through the iterator, so the caller's list shrinks, and returns their order
    * numbers. For example, a null or blank date is rejected straight away, and a value that
    * getDate or stripTime cannot handle is rejected by the catch.
    */
   private List<String> removeInvalidDateOrders(List<DynamicObject> orders, String timeField) {
      List<String> invalidOrders = new ArrayList<>();
      Iterator<DynamicObject> iterator = orders.iterator();

      while(iterator.hasNext()) {
         DynamicObject order = iterator.next();
         Object dateObj = order.get(timeField);
         if (dateObj != null && !dateObj.toString().trim().isEmpty()) {
            try {
               OvertimeUtil.stripTime(order.getDate(timeField)).getTime();
            } catch (Exception e) {
               invalidOrders.add(order.getString("ordernum"));
               iterator.remove();
            }
         } else {
            invalidOrders.add(order.getString("ordernum"));
            iterator.remove();
         }
      }

      return invalidOrders;
   }

   @SdkDeprecated
   public List<DynamicObject> getOrderToRemind(long userId) {
      Map<String, Object> filtersMap = new HashMap<>();
      QFilter filters = (new QFilter("isreimburse", "!=", true)).and(new QFilter("sourcebookedid", "=", userId));
      filters.and("totalamount", "!=", BigDecimal.ZERO);
      QFilter filterProducttype = new QFilter("producttype", "!=", "2");
      QFilter filterServicefeePaytype = new QFilter("servicefeepaytype", "!=", "2");
      filtersMap.put("planeOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype});
      filtersMap.put("trainOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype});
      filtersMap.put("hotelOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype});
      // When no company is found, no vehicle filter is put in the map, so queryOrders returns no
      // vehicle orders.
      Long companyId = ErCommonUtils.getCompany(userId);
      if (companyId != null) {
         // vehicle orders depend on the company parameter: 1 = only vehicle type 1, 0 = none
         int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse");
         if (carordertripreimburse == 1) {
            filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype, new QFilter("vehicletype", "=", "1")});
         } else if (carordertripreimburse == 0) {
            // The always-false condition makes the vehicle query return nothing while still
            // running through the same path.
            filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{QFilter.of("1!=1", new Object[0])});
         } else {
            filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype});
         }
      }

      return this.getAllOvertimeOrderBill(true, filtersMap);
   }

   /**
    * Reminder query across all users. Plane and train orders only exclude product type 2, while
    * vehicle and hotel orders also exclude service fee pay type 2, and vehicles are limited to
    * vehicle type 1.
    */
   public List<DynamicObject> getOrderToRemind() {
      Map<String, Object> filtersMap = new HashMap<>();
      QFilter filters = (new QFilter("isreimburse", "!=", true)).and("totalamount", "!=", BigDecimal.ZERO);
      QFilter filterProducttype = new QFilter("producttype", "!=", "2");
      QFilter filterServicefeePaytype = new QFilter("servicefeepaytype", "!=", "2");
      filtersMap.put("planeOrderBillsFilters", new QFilter[]{filters, filterProducttype});
      filtersMap.put("trainOrderBillsFilters", new QFilter[]{filters, filterProducttype});
      // copy() keeps the combined condition apart from filterProducttype, which the plane and
      // train arrays also hold.
      QFilter andFilter = filterProducttype.copy().and(filterServicefeePaytype);
      filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{filters, andFilter, new QFilter("vehicletype", "=", "1")});
      filtersMap.put("hotelOrderBillsFilters", new QFilter[]{filters, andFilter});
      return this.getAllOvertimeOrderBill(true, filtersMap);
   }

   /**
    * Auto-submit ignores the amount and product filters: any order not yet reimbursed qualifies,
    * and one array is shared by all four bill types.
    */
   public List<DynamicObject> getOrderToAutoSubmit() {
      Map<String, Object> filtersMap = new HashMap<>();
      QFilter filters = new QFilter("isreimburse", "!=", true);
      QFilter[] qFilters = new QFilter[]{filters};
      filtersMap.put("planeOrderBillsFilters", qFilters);
      filtersMap.put("hotelOrderBillsFilters", qFilters);
      filtersMap.put("vehicleOrderBillsFilters", qFilters);
      filtersMap.put("trainOrderBillsFilters", qFilters);
      return this.getAllOvertimeOrderBill(false, filtersMap);
   }

   /**
    * Both dates are stripped by OvertimeUtil.stripTime before subtracting, and the absolute value
    * means a future date counts the same way as a past one. For example, with the limit at 7, an
    * order 10 days old gives 10 > 7 and is selected, while one exactly 7 days old is not. Without
    * a "$", the time field defaults to happenddate.
    */
   public static boolean checkNeedToDoAction(DynamicObject orderBill, DynamicObject setting, String actionType) {
      String timeField = "happenddate";
      // actionType may carry the order time field as "<setting field>$<time field>"
      if (actionType.contains("$")) {
         String[] split = actionType.split("\\$");
         actionType = split[0];
         timeField = split[1];
      }

      long orderTime = OvertimeUtil.stripTime(orderBill.getDate(timeField)).getTime();
      long curTime = OvertimeUtil.stripTime(new Date()).getTime();
      long abs = Math.abs(curTime - orderTime);
      // toDays truncates, so any leftover part of a day is dropped before the comparison.
      long days = TimeUnit.MILLISECONDS.toDays(abs);
      return days > setting.getInt(actionType);
   }

   /**
    * Compares the order's server string with the setting's server number, and is the only link
    * between an order and a setting besides the service type.
    */
   public boolean match(DynamicObject orderBill, DynamicObject setting) {
      return orderBill.getString("server").equals(setting.getString("server.number"));
   }

   /**
    * Nothing is built or submitted when no order is overdue.
    */
   public void autoSubmit() {
      List<DynamicObject> orders = this.getOrderToAutoSubmit();
      if (orders.size() != 0) {
         this.autoSubmit(orders);
      }
   }

   /**
    * The collected log lines are joined with the "$NEWLINE$" token into one log entry.
    */
   public void autoSubmit(List<DynamicObject> orders) {
      AutoSubmit autoSubmit = this.buildAutoSubmit(orders);
      autoSubmit.submit();
      logger.info(OvertimeUtil.join(autoSubmit.getLog(), "$NEWLINE$"));
   }

   /**
    * One entry is made per order, in order. The request-bill numbers are then looked up together,
    * with each request joined to the reimbursement bills whose source bill id is that request.
    */
   public AutoSubmit buildAutoSubmit(List<DynamicObject> orders) {
      AutoSubmit autoSubmit = new AutoSubmit();
      List<AutoSubmitEntry> autoSubmitEntries = orders.stream().map(this::convertToSubmit).collect(Collectors.toList());
      autoSubmitEntries.forEach(autoSubmit::addEntry);
      Set<String> reqNoSet = orders.stream().map((v) -> {
         return v.getString("oabillnum");
      }).collect(Collectors.toSet());
      String sqlfmt = "select t1.FBILLNO reqBillNo, t1.fid reqBillPk, t2.fBillNo reimBillNo, t2.fid reimBillPk" + OvertimeUtil.CR + "from t_er_reqbill t1" + OvertimeUtil.CR + "left outer join t_er_reimbursebill t2 on t1.fid = t2.FSOURCEBILLID" + OvertimeUtil.CR + "where t1.fBillno in (%s)";
      // bill numbers are bound as parameters, one placeholder each
      Object[] params = reqNoSet.stream().filter(Objects::nonNull).toArray();
      // A single dummy parameter keeps the IN list from being empty, which would make the SQL
      // malformed.
      if (params.length == 0) {
         params = new Object[]{""};
      }
      String placeholders = Arrays.stream(params).map((v) -> {
         return "?";
      }).collect(Collectors.joining(","));
      String sql = String.format(sqlfmt, placeholders);
      DataSet ds = DB.queryDataSet("kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper", DBRoute.of("er"), sql, params);
      Throwable error = null;

      try {
         // A request with several reimbursement bills yields several rows, and each later row
         // overwrites the reimbursement number and key set by the one before.
         for (Row row : ds) {
            String reqBillNo = row.getString("reqBillNo");
            long reqBillPk = row.getLong("reqBillPk");
            String reimBillNo = row.getString("reimBillNo");
            long reimBillPk = row.getLong("reimBillPk");
            // Only the first entry with a matching request number is updated. Other orders sharing
            // that number keep their initial values.
            Optional<AutoSubmitEntry> optional = autoSubmitEntries.stream().filter((v) -> {
               return v.getReqBillNo().equals(reqBillNo);
            }).findFirst();
            if (optional.isPresent()) {
               AutoSubmitEntry autoSubmitEntry = optional.get();
               // A zero request key sets status 1 and adds a not-found message to the entry.
               // Otherwise the key is stored for submission.
               if (reqBillPk == 0L) {
                  autoSubmitEntry.setStatus(1);
                  autoSubmitEntry.getErrMsgs().add(ResManager.loadKDString("出差申请单在系统中不存在。", "TripOrderBillOvertimeHelper_4", "fi-er-business", new Object[0]));
               } else {
                  autoSubmitEntry.setReqBillPk(reqBillPk);
               }

               // A positive key means the join found a reimbursement bill, which is then recorded
               // on the entry.
               if (reimBillPk > 0L) {
                  autoSubmitEntry.setReimBillNo(reimBillNo);
                  autoSubmitEntry.setReimBillPk(reimBillPk);
               }
            }
         }
      } catch (Throwable e) {
         error = e;
         throw e;
      } finally {
         if (ds != null) {
            if (error != null) {
               try {
                  ds.close();
               } catch (Throwable closeError) {
                  error.addSuppressed(closeError);
               }
            } else {
               ds.close();
            }
         }

      }

      return autoSubmit;
   }

   /**
    * Copies the order number and request-bill number. A null or blank request number becomes a
    * localized placeholder text, so later code always sees a non-null number.
    */
   private AutoSubmitEntry convertToSubmit(DynamicObject orderBill) {
      AutoSubmitEntry entry = new AutoSubmitEntry();
      entry.setOrdernum(orderBill.getString("ordernum"));
      entry.setReqBillNo(orderBill.getString("oabillnum"));
      if (entry.getReqBillNo() == null || entry.getReqBillNo().trim().equals("")) {
         entry.setReqBillNo(ResManager.loadKDString("无", "TripOrderBillOvertimeHelper_5", "fi-er-business", new Object[0]));
      }

      return entry;
   }
}
