/*
 * Turns AI-driven reimbursement input into form parameters, mobile views and JSON summaries for
 * expense bills. buildQuickReimburseParam fills the custom parameters for a new bill, and
 * createView can open a mobile bill form from such parameters. fromAiReimburse later reads the
 * "fromAiReimburse" flag back from a view's parameters. buildTripReimbrseBillInfo loads saved trip
 * reimbursement bills and flattens their trips, amounts, payee account and linked request bills
 * into a JSONArray. The remaining helpers build a city description from a data model and pull
 * messages out of returned client actions.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.model.RegisterPlugin;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据智能报销AI内容快速构建单据
 *
 */
public class ErGenerateBillByAiUtil {

    private static final Log logger = LogFactory.getLog(ErGenerateBillByAiUtil.class);

    /**
     * 根据智能票夹AI结算构建参数
     *
     * @param customParam
     * @param userId
     * @param entityId
     * @param bizItemNumber
     * @param invoiceJson
     */
    public static void buildQuickReimburseParam(IFormView view, boolean existInvoice, Map<String, Object> customParam, Long userId, String entityId, String bizItemNumber, String invoiceJson) {

        // The new-bill defaults drive two things below: the company used to look up the one-click
        // configuration, and the head field values copied into customParam.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        // The one-click configuration and invoice keys are only set when invoices exist; bizitem
        // and the head fields are always written.
        if (existInvoice) {
            // The configuration is matched on the bill group number equal to entityId and the
            // business item number equal to bizItemNumber.
            QFilter qFilter = new QFilter("group.number", "=", entityId);
            qFilter.and("bizitem.number", "=", bizItemNumber);
            List<QuickConfigBo> list = QuickReimUtil.getQuickConfigs((Long) billMap.get("company"), false, view, qFilter);
            if (list.isEmpty()) {
                logger.error("通过单据： {}、业务事项：{}查询一键报销未找到配置", entityId, bizItemNumber);
            } else {
            QuickConfigBo quickConfigBo = list.get(0);
            // Only the first matching configuration is used, and its operation supplies the plugin
            // path, client type and click key for the package.
            customParam.put("PACKAGE_SIGN", quickConfigBo.getOperation().getEffectivePluginPath());
            customParam.put("PACKAGE_CLIENT_SIGN", quickConfigBo.getOperation().getClientType());
            customParam.put("package_clickKey", quickConfigBo.getOperation().getClickSign());
            List<RegisterPlugin> registerPlugins = quickConfigBo.getOperation().getRegisterPlugins();
            // The plugins go through a JSON round trip, so customParam holds a JSONArray rather
            // than the RegisterPlugin objects.
            if (registerPlugins != null) {
                customParam.put("PACKAGE_PLUGIN_LIST_SIGN", JSONObject.parseArray(JSON.toJSONString(registerPlugins)));
            }
            }
            // 下推的发票的信息
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson, SelectedInvoiceInfoBO.class);
            // The invoice JSON is parsed into SelectedInvoiceInfoBO and written back as a JSON
            // string, so only fields that class maps reach the parameter.
            customParam.put("selectedInvoiceInfoBo", JSON.toJSONString(selectedInvoiceInfoBO));
        }
        customParam.put("bizitem", bizItemNumber);
        // 表头字段取自新建单据的默认值
        List<String> headFields = Arrays.asList("applier", "costdept", "org", "company", "costcompany", "currency");
        for (String field : headFields) {
            customParam.put(field, billMap.get(field));
        }
    }


    public static IFormView createView(String formId, Map<String, Object> params, OperationStatus status) {

        // The form is always opened as a "mobilebill", and params are serialized to one JSON
        // string under "customParams".
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);
        mapParam.put("type", "mobilebill");
        mapParam.put("status", status.toString());
        mapParam.put("customParams", SerializationUtils.toJsonString(params));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        IFormView view = parameter.createView();
        // The page cache is registered under the parameter's page id before initialize, so
        // initialization code that uses IPageCache already finds it.
        view.addService(IPageCache.class, new PageCache(parameter.getPageId()));
        view.initialize(parameter);
        return view;
    }


    /**
     * Returns true only for the exact string "true"; a Boolean true or any other value gives
     * false.
     */
    public static boolean fromAiReimburse(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Object fromAiReimburse = showParameter.getCustomParam("fromAiReimburse");
        return "true".equals(fromAiReimburse);
    }


    public static JSONArray buildTripReimbrseBillInfo(String sourceEntity, String targetEntity, Set ids) {
        // The capacity is only a size hint; bills that fail to load are simply missing from the
        // result.
        JSONArray reimBillInfos = new JSONArray(ids.size());
        // Expense items whose attribute is one of these codes are summed into subsidyAmount for
        // each trip.
        List<String> subsidyList = Arrays.asList("1", "8", "9", "10");
        // 构建结果
        long currUserId = RequestContext.get().getCurrUserId();
        // The ids are loaded with the target entity's type, so they must be primary keys of
        // targetEntity bills.
        DynamicObjectType entityname = EntityMetadataCache.getDataEntityType(targetEntity);
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), entityname);
        for (DynamicObject bill : bills) {
            JSONObject reimBillInfo = new JSONObject();
            reimBillInfo.put("description", bill.get("description")); // 描述
            DynamicObject currency = bill.getDynamicObject("currency"); //币别
            // 行程信息
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            JSONArray tripentry = new JSONArray();
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                JSONObject entry = new JSONObject();
                entry.put("index", i + 1);
                // Both dates must come back in yyyy-MM-dd form, or the ISO_LOCAL_DATE parse below
                // throws.
                String startdate = TripCommonUtil.DateToShortStr(tripEntry.getDate("startdate"));
                String enddate = TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate"));
                entry.put("startdate", startdate); // 开始日期
                entry.put("enddate", enddate); // 结束日期
                DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;
                // Days stay 0 if either date is empty, and the count is end minus start without
                // the start day: a trip from the 1st to the 3rd gives 2.
                long days = 0;
                if (StringUtils.isNotEmpty(startdate) && StringUtils.isNotEmpty(enddate)) {
                    days = ChronoUnit.DAYS.between(LocalDate.parse(startdate, formatter), LocalDate.parse(enddate, formatter));
                }
                entry.put("days", days); // 天数
                entry.put("from", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from"))); //出发地
                entry.put("to", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to"))); // 目的地
                // 明细金额
                BigDecimal planeMonthAmount = BigDecimal.ZERO, trainMonthAmount = BigDecimal.ZERO, hotelMonthAmount = BigDecimal.ZERO,
                        vehicleMonthAmount = BigDecimal.ZERO, subsidyAmount = BigDecimal.ZERO;
                // Each trip row carries its own detail rows, so every amount below is per trip,
                // not per bill.
                DynamicObjectCollection detailEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailEntry : detailEntrys) {
                    String itemfrom = detailEntry.getString("itemfrom"); // 数据来源
                    BigDecimal amount = detailEntry.getBigDecimal("entryappamount");
                    // Only detail rows whose itemfrom is "3" are counted into the four order
                    // totals; rows from other sources never add to them.
                    if ("3".equals(itemfrom)) {
                        // 按订单类型汇总金额
                        String orderformid = detailEntry.getString("orderformid"); // 订单标识
                        if ("er_planebill".equals(orderformid)) {
                            planeMonthAmount = planeMonthAmount.add(amount);
                        } else if ("er_trainbill".equals(orderformid)) {
                            trainMonthAmount = trainMonthAmount.add(amount);
                        } else if ("er_hotelbill".equals(orderformid)) {
                            hotelMonthAmount = hotelMonthAmount.add(amount);
                        } else if ("er_vehiclebill".equals(orderformid)) {
                            vehicleMonthAmount = vehicleMonthAmount.add(amount);
                        }
                    }
                }

                // 聚合其它类型的金额
                Map<String, List<DynamicObject>> expenseMap = detailEntrys.stream()
                        .filter(m -> !Arrays.asList("er_planebill", "er_trainbill", "er_hotelbill", "er_vehiclebill").contains(m.getString("orderformid")))
                        .collect(Collectors.groupingBy(m -> m.getDynamicObject("expenseitem") == null ? "" : m.getDynamicObject("expenseitem").getString("attribute")));
                // Each group is summed into one total per attribute: two rows of 100 and 50 with
                // attribute "5" give hotelAmount 150.
                Map<String, BigDecimal> amountMap = expenseMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(m -> m.getBigDecimal("entryappamount")).reduce(BigDecimal.ZERO, BigDecimal::add)));
                // An attribute that is absent adds zero, so a trip with no subsidy rows reports a
                // subsidy of zero.
                for (String s : subsidyList) {
                    subsidyAmount = subsidyAmount.add(amountMap.getOrDefault(s, BigDecimal.ZERO));
                }
                // Every amount is formatted with the bill's currency and the current user's money
                // format, and a missing attribute is shown as zero.
                entry.put("planeAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("2", BigDecimal.ZERO))); //机票
                entry.put("vehicleAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("3", BigDecimal.ZERO))); // 用车
                entry.put("trainAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("4", BigDecimal.ZERO))); //火车
                entry.put("hotelAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("5", BigDecimal.ZERO))); // 住宿费
                entry.put("shipAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("7", BigDecimal.ZERO)));  // 船票
                entry.put("otherAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, amountMap.getOrDefault("6", BigDecimal.ZERO))); // 其他
                // 行程的金额逻辑根据行程上的来
                BigDecimal sumAmount = tripEntry.getBigDecimal("tripappamount");
                entry.put("planeMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, planeMonthAmount)); //机票月度统计
                entry.put("trainMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, trainMonthAmount)); // 火车月度
                entry.put("hotelMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, hotelMonthAmount)); // 酒店月度统计
                entry.put("vehicleMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, vehicleMonthAmount)); //用车月度统计
                entry.put("subsidyAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, subsidyAmount)); // 补贴
                entry.put("sumAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, sumAmount)); // 行程总金额
                tripentry.add(entry);
            }
            reimBillInfo.put("tripentry", tripentry);
            // 收款信息
            DynamicObjectCollection accountentries = bill.getDynamicObjectCollection("accountentry");
            JSONObject accountentry = new JSONObject();
            // Only the first account row is reported; with no rows, accountentry stays an empty
            // JSON object.
            if (!accountentries.isEmpty()) {
                DynamicObject entry = accountentries.get(0);
                accountentry.put("payeraccount", entry.getString("payeraccount")); // 账号
                accountentry.put("payerbank", ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("payerbank"))); // 银行
                accountentry.put("receiveamount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, entry.getBigDecimal("receiveamount"))); //收款金额
            }
            reimBillInfo.put("accountentry", accountentry);

            // 表单标识
            String billkind = bill.getString("billkind");
            // The default mobile form is the target entity id plus "_mob".
            String formid = targetEntity + "_mob";
            // The first matching rule wins: a trip reimbursement with billkind "1" opens the grid
            // form, and only otherwise does a card-grid bill open the approval form.
            if (ErEntityTypeUtils.isTripReimburseBill(targetEntity) && "1".equals(billkind)) {
                formid = "er_tripreim_grid_mb";

            } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(targetEntity)) {
                formid = "er_tripreimburse_approval";
            }
            // 差旅报销单链接
            String reimUrl = String.format("#/form/%s?pkId=%s", formid, ErCommonUtils.getPk(bill));
            reimBillInfo.put("reimBillno", bill.getString("billno"));
            reimBillInfo.put("reimUrl", reimUrl);

            // 差旅申请单条目内容
            DynamicObjectCollection writeoffapply = bill.getDynamicObjectCollection("writeoffapply");
            JSONArray reqLink = new JSONArray();
            // Write-off rows count only when both the request bill number and its source id are
            // set; other rows are skipped.
            for (DynamicObject entry : writeoffapply) {
                String applybillno = entry.getString("applybillno");
                String sourceapplybillid = entry.getString("sourceapplybillid");
                if (!StringUtils.isBlank(sourceapplybillid) && !StringUtils.isBlank(applybillno)) {
                    JSONObject link = new JSONObject();
                    link.put("reqBillno", applybillno); //差旅申请单编号
                    // 差旅申请单链接
                    String reqUrl = String.format("#/form/%s?pkId=%s", sourceEntity + "_mob", sourceapplybillid);
                    link.put("reqUrl", reqUrl);
                    // For card-grid bills the request link set just above is replaced by the
                    // approval form link.
                    if (ErEntityTypeUtils.isCardGridTripReimburseBill(targetEntity)) {
                        link.put("reqUrl", String.format("#/form/er_tripreq_inter_approval?pkId=%s", sourceapplybillid));
                    }
                    reqLink.add(link);
                }
            }
            // When no write-off row gave a link, the source bills are found through the push
            // (BOTP) tracker, and only er_tripreqbill sources are listed.
            if (reqLink.isEmpty()) {
                // 通过底层数据获取来源单据信息
                Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(targetEntity, new Long[]{ErCommonUtils.getPk(bill)});
                if (sourceBillIds != null && sourceBillIds.get("er_tripreqbill") != null) {
                    HashSet<Long> longs = sourceBillIds.get("er_tripreqbill");
                    // Number and id are read with a plain query, and each request found becomes
                    // one link.
                    DynamicObjectCollection query = QueryServiceHelper.query("er_tripreqbill", "id,billno", new QFilter[]{new QFilter("id", "in", longs)});
                    for (DynamicObject dynamicObject : query) {
                        JSONObject link = new JSONObject();
                        link.put("reqBillno", dynamicObject.getString("billno")); //差旅申请单编号
                        // 差旅申请单链接
                        String reqUrl = String.format("#/form/%s?pkId=%s", "er_tripreqbill_mob", dynamicObject.getString("id"));
                        link.put("reqUrl", reqUrl);
                        reqLink.add(link);
                    }
                }
            }
            reimBillInfo.put("reqLink", reqLink);
            reimBillInfos.add(reimBillInfo);
        }

        return reimBillInfos;
    }

    /**
     * 构建差旅报销的描述信息
     *
     * @param model
     * @return
     */
    public static String buildTripReimbrseBillDescription(IDataModel model) {
        // The capacity of 10 is only a hint; the list grows with the number of trips.
        List<String> list = new ArrayList<>(10);

        int tripSize = model.getEntryRowCount("tripentry");
        String lastCity = "";
        // Rows with no destination are skipped and do not reset the last city.
        for (int i = 0; i < tripSize; i++) {
            DynamicObject to = (DynamicObject) model.getValue("to", i);
            String toName = "";
            if (to != null) {
                toName = ErCommonUtils.getDynObjLocalName(to);
                // Only a city equal to the one just before it is dropped: destinations A, A, B, A
                // give "A、B、A".
                if (!toName.equals(lastCity)) {
                    list.add(ErCommonUtils.getDynObjLocalName(to));
                    lastCity = toName;
                }
            }
        }
        // With no trips or no destinations the result is an empty string.
        return list.size() == 0 ? "" : String.join("、", list);
    }

    /**
     * 获取动作内容
     *
     * @param lstActRet
     * @return
     */
    public static List<String> resolveInvokeAction(List lstActRet) {
        // Returns the error texts and non-zero notifications found in the actions, in their order;
        // a null list gives an empty result.
        List<String> result = new ArrayList<>(4);
        if (lstActRet != null) {
            for (Object object : lstActRet) {
                // Each action is a map with the action name under "a" and its parameter list under
                // "p"; only the first parameter is read.
                Map<String, Object> itemMap = (Map) object;
                List<Map<String, Object>> para = (List<Map<String, Object>>) itemMap.get("p");
                // Action names match without regard to case, and an error yields "title,info".
                if (((String) itemMap.get("a")).equalsIgnoreCase("showErrMsg")) {
                    result.add(String.format("%s,%s", para.get(0).get("errorTitle"), para.get(0).get("errorInfo")));
                } else if (((String) itemMap.get("a")).equalsIgnoreCase("ShowNotificationMsg")) {
                    // Notifications of type 0 are left out; any other type yields "type,content",
                    // for example a type 2 gives "2,<content>".
                    if (0 != (Integer) para.get(0).get("type")) {
                        result.add(String.format("%s,%s", para.get(0).get("type"), para.get(0).get("content")));
                    }
                }
            }
        }
        return result;
    }


}
