/*
 * Helpers of the expense assistant (AI) flows.
 *
 * Views: bills are opened headless (getView, getAddView, createView) and filled through getModel.
 * Messages: the assistant's page for a chat session is cached in the "er" app cache under "ErAI"
 * plus the session id; messages to it go through the message sender, and order messages for a
 * page that is gone are kept as chat history records (er_ai_chathistory).
 * Records: every bill made by the assistant gets a log record (er_intel_agent_record), and a
 * user's travel preferences are kept in er_personal_preference ("user", "preference").
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class ErAIUtils {

    private static final String SESSION_CACHE_PREFIX = "ErAI";
    private static final String AI_LOG_ENTITY = "er_intel_agent_record";
    private static final String CHAT_HISTORY_ENTITY = "er_ai_chathistory";
    private static final String PREFERENCE_ENTITY = "er_personal_preference";
    /** Parameters of the action itself (its session, skill, call and target), never fields of the bill. */
    private static final Set<String> ACTION_PARAMS = Set.of("gaiChatSessionId", "skillId", "cycleNumber", "ROOT_PAGE_ID",
            "billFormId", "opKey");

    private ErAIUtils() {
    }

    // ------------------------------------------------------------------ views

    /** A headless view of the form (a mobile bill view for mobile form ids), with no data loaded yet. */
    public static IFormView getView(String formId) {
        return createView(formId, null);
    }

    /** A headless view of the form with the custom parameters. */
    public static IFormView createView(String formId, Map<String, Object> customParams) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        map.put("type", isMobile(formId) ? "mobilebill" : "bill");
        map.put("status", OperationStatus.EDIT.name());
        if (customParams != null) {
            map.put("customParams", customParams);
        }
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        IFormView view = parameter.createView();
        view.addService(IPageCache.class, new PageCache(parameter.getPageId()));
        view.initialize(parameter);
        return view;
    }

    /** A headless view of a new bill of the form, its new data created. */
    public static IFormView getAddView(String formId) {
        IFormView view = createView(formId, null);
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        controller(view).loadData();
        return view;
    }

    /** Loads the bill into the view and returns its model. */
    public static IDataModel getModel(IFormView view, Long billId) {
        FormShowParameter parameter = view.getFormShowParameter();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(billId);
        }
        parameter.setStatus(OperationStatus.EDIT);
        controller(view).loadData();
        return view.getModel();
    }

    private static IFormController controller(IFormView view) {
        return view.getService(IFormController.class);
    }

    private static boolean isMobile(String formId) {
        return formId != null && (formId.endsWith("_mob") || formId.endsWith("_mb") || formId.endsWith("_m"));
    }

    /** The company that bears the bill's cost (the bill's company for company-paid bills or without one). */
    public static DynamicObject getCostCompanyDO(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        boolean byCompany = ErEntityTypeUtils.isCheckingpayBill(bill.getDataEntityType().getName())
                || !bill.containsProperty("costcompany");
        DynamicObject company = bill.getDynamicObject(byCompany ? "company" : "costcompany");
        return company != null ? company : bill.getDynamicObject("company");
    }

    // ------------------------------------------------------------------ operations and bills

    /** Runs the operation on the bills by id; see executeOperate(String, Object[], ...). */
    public static Map<String, Object> executeOperate(String entityId, Long[] billIds, String operateKey,
            boolean allMessages, OperateOption option) {
        return result(OperationServiceHelper.executeOperate(operateKey, entityId, billIds, option), allMessages);
    }

    public static Map<String, Object> executeOperate(String entityId, Long billId, String operateKey,
            boolean allMessages, OperateOption option) {
        return executeOperate(entityId, new Long[]{billId}, operateKey, allMessages, option);
    }

    public static Map<String, Object> executeOperate(String entityId, DynamicObject bill, String operateKey,
            boolean allMessages, OperateOption option) {
        return result(OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[]{bill}, option),
                allMessages);
    }

    /**
     * "success" (Boolean), "billId" (ids of the bills that passed, comma-joined) and "errorMsg"
     * (all error and validation messages, or only the first unless allMessages; "" on success).
     */
    private static Map<String, Object> result(OperationResult result, boolean allMessages) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", result.isSuccess());
        List<Object> pks = result.getSuccessPkIds() == null ? new ArrayList<>() : result.getSuccessPkIds();
        map.put("billId", pks.stream().map(String::valueOf).collect(Collectors.joining(",")));
        String errorMsg = "";
        if (!result.isSuccess()) {
            List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
            if (infos != null && !infos.isEmpty()) {
                errorMsg = allMessages ? infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"))
                        : infos.get(0).getMessage();
            } else {
                errorMsg = StringUtils.defaultString(result.getMessage());
            }
        }
        map.put("errorMsg", errorMsg);
        return map;
    }

    /**
     * The bill as the assistant shows it: id, number, status, form, description, applier, amount
     * (as money text) and its expense rows (item, date, amount), with the link to its mobile form.
     */
    public static JSONObject buildReimburseBillInfo(String entityId, Long billId) {
        JSONObject info = new JSONObject(true);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        if (bill == null) {
            return info;
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject currency = bill.getDynamicObject("currency");
        info.put("billId", String.valueOf(billId));
        info.put("entityId", entityId);
        info.put("billno", bill.getString("billno"));
        info.put("billstatus", bill.getString("billstatus"));
        info.put("description", bill.getString("description"));
        info.put("applier", ErCommonUtils.getDynObjLocalName(bill.getDynamicObject("applier")));
        BigDecimal amount = bill.containsProperty("approveamount") ? bill.getBigDecimal("approveamount")
                : bill.getBigDecimal("amount");
        info.put("amount", AmountFormatsUtil.formatMoneyByUser(userId, currency, amount));
        JSONArray expenses = new JSONArray();
        if (bill.containsProperty("expenseentryentity")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
                JSONObject expense = new JSONObject(true);
                expense.put("expenseitem", ErCommonUtils.getDynObjLocalName(row.getDynamicObject("expenseitem")));
                expense.put("happendate", ErCommonUtils.formatDate(row.getDate("happendate")));
                expense.put("amount", AmountFormatsUtil.formatMoneyByUser(userId,
                        row.containsProperty("entrycurrency") && row.getDynamicObject("entrycurrency") != null
                                ? row.getDynamicObject("entrycurrency") : currency,
                        row.getBigDecimal("expenseamount")));
                expenses.add(expense);
            }
        }
        info.put("expenseentryentity", expenses);
        info.put("billUrl", String.format("#/form/%s_mob?pkId=%s", entityId, billId));
        return info;
    }

    /** The name the bill goes by: the name of its business item, else the caption of its form. */
    public static String getReimburseBillFormName(String entityId, Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        if (bill != null && bill.containsProperty("bizitem") && bill.getDynamicObject("bizitem") != null) {
            String name = ErCommonUtils.getDynObjLocalName(bill.getDynamicObject("bizitem"));
            if (StringUtils.isNotBlank(name)) {
                return name;
            }
        }
        return FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
    }

    /** A new (unsaved) log record of a bill the assistant made in the chat session. */
    public static DynamicObject generateAILog(Long billId, String billNo, String sessionId, String billType,
            HashMap<String, Object> extInfo, JSONObject billInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(AI_LOG_ENTITY);
        log.set("billid", billId);
        log.set("billno", billNo);
        log.set("sessionid", sessionId);
        log.set("billtype", billType);
        log.set("createtime", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("extinfo", extInfo == null || extInfo.isEmpty() ? null : JSON.toJSONString(extInfo));
        log.set("billinfo", billInfo == null ? null : billInfo.toJSONString());
        return log;
    }

    /**
     * Attachment entries for the bill's attachment panel from files already uploaded (each with
     * its attachment "id", or its own "name" and "url"); the extra values go into every entry.
     */
    public static List<Map<String, Object>> buildAttachmentData(String entityId, Long billId, JSONArray files,
            HashMap<String, Object> extra) {
        List<Map<String, Object>> data = new ArrayList<>(files.size());
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            String url = file.getString("url");
            if ((name == null || url == null) && file.getLong("id") != null) {
                AttachmentDto dto = AttachmentServiceHelper.getAttachmentInfoByAttPk(file.getLong("id"));
                if (dto != null) {
                    name = name == null ? dto.getFilename() : name;
                    url = url == null ? dto.getResourcePath() : url;
                }
            }
            if (url == null) {
                continue;
            }
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", AttachmentServiceHelper.generateUid());
            attachment.put("name", name);
            attachment.put("url", url);
            attachment.put("size", file.get("size"));
            attachment.put("status", "success");
            attachment.put("type", StringUtils.substringAfterLast(StringUtils.defaultString(name), "."));
            attachment.put("entityNum", entityId);
            attachment.put("billPkId", String.valueOf(billId));
            if (extra != null) {
                attachment.putAll(extra);
            }
            data.add(attachment);
        }
        return data;
    }

    /**
     * Recognizes and checks the invoice in each file (name, resource path) through the invoice
     * service, for the entity and the cost company. Each answer holds "isPass", "msg" and
     * "invoiceVo"; a file whose recognition fails gets isPass false and the reason.
     */
    public static Map<Tuple<String, String>, Map<String, Object>> fetchInvoiceDataByFile(Set<Tuple<String, String>> files,
            String entityId, Long costCompanyId) {
        Map<Tuple<String, String>, Map<String, Object>> result = new LinkedHashMap<>();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityId);
        bill.set("costcompany", costCompanyId);
        for (Tuple<String, String> file : files) {
            Map<String, Object> param = new HashMap<>();
            param.put("fileDownUrl", UrlService.getAttachmentFullUrl(file.item2));
            param.put("fileType", StringUtils.substringAfterLast(StringUtils.defaultString(file.item1), ".").toLowerCase());
            param.put("invoiceOrgId", costCompanyId);
            param.put("verifyFlag", "1");
            param.put("billType", entityId);
            try {
                Map<String, Object> answer = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(bill, param);
                InvoiceVO invoice = (InvoiceVO) answer.get("invoiceVo");
                // The built-in cloud answers the serial number only: the invoice is queried by it.
                if (invoice != null && StringUtils.isNotBlank(invoice.getSerialNo()) && StringUtils.isBlank(invoice.getInvoiceNo())
                        && invoice.getTotalAmount() == null) {
                    Map<String, Object> query = new HashMap<>();
                    query.put("serialNos", Collections.singletonList(invoice.getSerialNo()));
                    query.put("invoiceOrgId", costCompanyId);
                    List<InvoiceVO> found = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(bill, query);
                    if (found != null && !found.isEmpty()) {
                        answer.put("invoiceVo", found.get(0));
                    }
                }
                result.put(file, answer);
            } catch (Exception e) {
                Map<String, Object> failed = new HashMap<>(3);
                failed.put("isPass", Boolean.FALSE);
                failed.put("msg", e.getMessage());
                result.put(file, failed);
            }
        }
        return result;
    }

    /** The bill's field as parameters given by name (but the action's own): JSON texts become JSON, other texts stay. */
    public static JSONObject convertBillInfo(Map<String, String> returnParams, Map<String, String> params) {
        JSONObject billInfo = new JSONObject(true);
        String whole = params.get("billInfo");
        try {
            if (StringUtils.isNotBlank(whole)) {
                billInfo.putAll(JSON.parseObject(cleanPromptOutput(whole)));
            } else {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (ACTION_PARAMS.contains(param.getKey())) {
                        continue;
                    }
                    String value = StringUtils.trim(param.getValue());
                    billInfo.put(param.getKey(), value != null && (value.startsWith("[") || value.startsWith("{"))
                            ? JSON.parse(value) : value);
                }
            }
        } catch (RuntimeException e) {
            returnParams.put("errorMsg", ResManager.loadKDString("单据信息格式不正确：%s", "ErAIUtils_0", "fi-er-business",
                    e.getMessage()));
            return null;
        }
        if (billInfo.isEmpty()) {
            returnParams.put("errorMsg", ResManager.loadKDString("未获取到单据信息。", "ErAIUtils_1", "fi-er-business"));
            return null;
        }
        return billInfo;
    }

    // ------------------------------------------------------------------ texts

    /** The JSON of an answer of the language model: code fences and text around the JSON removed. */
    public static String cleanPromptOutput(String output) {
        if (output == null) {
            return null;
        }
        String text = output.trim();
        if (text.startsWith("```")) {
            text = text.replaceFirst("^```[a-zA-Z]*\\s*", "");
            int end = text.lastIndexOf("```");
            text = end >= 0 ? text.substring(0, end) : text;
        }
        int objectStart = text.indexOf('{');
        int arrayStart = text.indexOf('[');
        int start = objectStart < 0 ? arrayStart : arrayStart < 0 ? objectStart : Math.min(objectStart, arrayStart);
        if (start < 0) {
            return text.trim();
        }
        int end = text.charAt(start) == '{' ? text.lastIndexOf('}') : text.lastIndexOf(']');
        return end > start ? text.substring(start, end + 1) : text.substring(start).trim();
    }

    /** The city (bd_admindivision) of the name, matched with or without its suffix (市, 区...); null if none. */
    public static DynamicObject getCity(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Map<Object, DynamicObject> cities = BusinessDataServiceHelper.loadFromCache("bd_admindivision", "id,name,number",
                new QFilter[]{new QFilter("iscity", "=", Boolean.TRUE)});
        String wanted = TripCityUtil.judgeCityName(name.trim());
        DynamicObject found = null;
        for (DynamicObject city : cities.values()) {
            String cityName = ErCommonUtils.getDynObjLocalName(city);
            if (name.trim().equals(cityName)) {
                return city;
            }
            if (found == null && StringUtils.isNotEmpty(cityName) && wanted.equals(TripCityUtil.judgeCityName(cityName))) {
                found = city;
            }
        }
        return found;
    }

    /** A trip row as the trip planning prompt reads it (JSON text: cities, dates, days, vehicle). */
    public static String buildTripInfo(DynamicObject tripEntry) {
        JSONObject trip = new JSONObject(true);
        trip.put("from", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from")));
        trip.put("to", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to")));
        trip.put("startdate", ErCommonUtils.formatDate(tripEntry.getDate("startdate")));
        trip.put("enddate", ErCommonUtils.formatDate(tripEntry.getDate("enddate")));
        trip.put("tripday", tripEntry.get("tripday"));
        trip.put("vehicle", tripEntry.getString("vehicle"));
        return trip.toJSONString();
    }

    /** The row's amount as money text in the row's currency, for the current user. */
    public static String getAmountStr(DynamicObject row, String currencyField, String amountField) {
        return AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
                row.getDynamicObject(currencyField), row.getBigDecimal(amountField));
    }

    /**
     * The text in the assistant's language: when "ai.h5.language" is set and a translation prompt
     * ("ai.h5.language.promptid") is configured, the prompt's answer; else the text itself.
     */
    @SuppressWarnings("unchecked")
    public static String multiLanguageAgent(String text) {
        String language = ErStdConfig.get("ai.h5.language");
        String promptId = ErStdConfig.get("ai.h5.language.promptid");
        if (StringUtils.isAnyBlank(text, language, promptId)) {
            return text;
        }
        Map<String, Object> variables = new HashMap<>(2);
        variables.put("language", language);
        try {
            Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPromptService", "syncCall", Long.valueOf(promptId.trim()), text, variables);
            if (answer != null && Boolean.TRUE.equals(answer.get("status")) && answer.get("data") instanceof Map) {
                Object value = ((Map<String, Object>) answer.get("data")).get("llmValue");
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    return value.toString().trim();
                }
            }
        } catch (RuntimeException e) {
            return text;
        }
        return text;
    }

    /** The user's travel preferences, joined; "" when none are kept. */
    public static String queryPersonalPreferences(long userId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(PREFERENCE_ENTITY, "user,preference",
                new QFilter[]{new QFilter("user", "=", userId)});
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (StringUtils.isNotBlank(row.getString("preference"))) {
                texts.add(row.getString("preference").trim());
            }
        }
        return String.join("；", texts);
    }

    // ------------------------------------------------------------------ assistant page

    /** The chat session and the assistant page (identify type) it runs in. */
    public static Pair<String, String> getIdentifytypeBySessionid(String sessionId) {
        String identifytype = AppCache.get("er").get(SESSION_CACHE_PREFIX + sessionId, String.class);
        return new Pair<>(sessionId, identifytype);
    }

    public static H5Context getH5Context(String sessionId) {
        return new H5Context(sessionId, getIdentifytypeBySessionid(sessionId).getValue());
    }

    /** Sends a message of the scheme (card type) with its payload to the assistant page. */
    public static void sendMsgToErAssistant(String identifytype, String schemeType, Object message, JSONObject payload) {
        if (StringUtils.isBlank(identifytype)) {
            return;
        }
        JSONObject content = new JSONObject(true);
        content.put("schemetype", schemeType);
        content.put("message", message);
        content.put("payload", payload);
        MsgSendFactory.getSender().send(identifytype, content.toJSONString());
    }

    /** Sends a booking card to the assistant page. */
    public static void sendBookMsgToErAssistant(String identifytype, String schemeType, JSONObject card) {
        if (StringUtils.isBlank(identifytype)) {
            return;
        }
        JSONObject content = new JSONObject(true);
        content.put("schemetype", schemeType);
        content.put("content", card);
        MsgSendFactory.getSender().send(identifytype, content.toJSONString());
    }

    /** Keeps an order message of the chat session, shown when the session's page opens again. */
    public static void addOrderChatHistoryEntry(String sessionId, JSONObject message, JSONObject payload) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(CHAT_HISTORY_ENTITY);
        history.set("sessionid", sessionId);
        history.set("message", message == null ? null : message.toJSONString());
        history.set("payload", payload == null ? null : payload.toJSONString());
        history.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** Hands the result of a workbench event to the assistant: kept in the page cache and sent to the client. */
    public static void setErgptData(String eventName, Map<String, Object> data, IFormView view) {
        JSONObject json = new JSONObject(true);
        json.put("eventName", eventName);
        json.put("data", data);
        view.getPageCache().put("ergptdata", json.toJSONString());
        view.executeClientCommand("setErgptData", json);
    }

    public static LicenseCheckResult hasErAILicense() {
        return LicenseServiceHelper.check("er_ai");
    }

    // ------------------------------------------------------------------ urls

    /** The PC address of the form in an iframe of the assistant. */
    public static String getCosmicUrl(String formId, String appId, String pkId, HashMap<String, Object> params) {
        return UrlService.getDomainContextUrl() + "/index.html?" + query("formId", formId, appId, pkId, params);
    }

    /** The PC address that opens the form in a new tab. */
    public static String getPcCosmicOpenUrl(String formId, String appId, String pkId, HashMap<String, Object> params) {
        return UrlService.getDomainContextUrl() + "/index.html?" + query("formId", formId, appId, pkId, params)
                + "&openStyle=newtab";
    }

    /** The mobile address of the form in an iframe of the assistant. */
    public static String getCosmicAPPIframeUrl(String formId, String appId, String pkId, HashMap<String, Object> params) {
        return UrlService.getMobileDomainContextUrl() + "/mobile.html?" + query("form", formId, appId, pkId, params);
    }

    /** The mobile address that opens the form in the app. */
    public static String getCosmicAPPUrl(String formId, String appId, String pkId, HashMap<String, Object> params) {
        return UrlService.getMobileDomainContextUrl() + "/mobile.html#/form/" + formId + "?"
                + query(null, formId, appId, pkId, params);
    }

    private static String query(String formKey, String formId, String appId, String pkId, Map<String, Object> params) {
        List<String> parts = new ArrayList<>();
        if (formKey != null) {
            parts.add(formKey + "=" + encode(formId));
        }
        parts.add("app=" + encode(appId));
        if (StringUtils.isNotBlank(pkId)) {
            parts.add("pkId=" + encode(pkId));
        }
        if (params != null) {
            params.forEach((key, value) -> parts.add(key + "="
                    + encode(value instanceof Map || value instanceof List ? JSON.toJSONString(value) : String.valueOf(value))));
        }
        return String.join("&", parts);
    }

    private static String encode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }
}
