/*
 * Records invoice-related log entries. Each method reads the current RequestContext, fills a
 * LogSaveTask with an operation type plus the given bill, invoice and message data, and hands it
 * to ThreadService under the ER_INVOICE_TASK type. InvoiceOpType supplies the operation category,
 * its code string and a localized description.
 */
package kd.fi.er.business.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.er.business.log.thread.LogSaveTask;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.MapUtils;

public class InvoiceLogUtils {

    private static final MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoicelog");

    /**
     * Logs one text message against a bill number. The context read on the calling thread is given
     * both to the task and to ThreadService.
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String desc, String logInfo) {
        RequestContext requestContext = RequestContext.get();
        LogSaveTask logSaveTask = new LogSaveTask(requestContext, opType);
        logSaveTask.setDesc(desc);
        logSaveTask.setBillNo(billNo);
        logSaveTask.setLogInfo(logInfo);
        ThreadService.execute(logSaveTask, TaskType.ER_INVOICE_TASK, requestContext);
    }

    /**
     * Logs several entries under one description in a single task, with no bill number set. A null
     * or empty map returns before any task is created.
     */
    public static void insertLogBatch(InvoiceOpType opType, String desc, Map<String, String> logInfos) {
        if (MapUtils.isEmpty(logInfos)) {
            return;
        }
        RequestContext requestContext = RequestContext.get();
        LogSaveTask logSaveTask = new LogSaveTask(requestContext, opType);
        logSaveTask.setDesc(desc);
        logSaveTask.setLogInfoMap(logInfos);
        ThreadService.execute(logSaveTask, TaskType.ER_INVOICE_TASK, requestContext);
    }

    /**
     * Same as the single-message form, but also ties the entry to one invoice number and one
     * invoice serial number.
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String invoiceNo, String serialNo, String desc, String logInfo) {
        RequestContext requestContext = RequestContext.get();
        LogSaveTask logSaveTask = new LogSaveTask(requestContext, opType);
        logSaveTask.setDesc(desc);
        logSaveTask.setBillNo(billNo);
        logSaveTask.setInvoiceNo(invoiceNo);
        logSaveTask.setSerialNo(serialNo);
        logSaveTask.setLogInfo(logInfo);
        ThreadService.execute(logSaveTask, TaskType.ER_INVOICE_TASK, requestContext);
    }

    /**
     * Hands the whole invoice list to one task along with the bill number instead of a text
     * payload.
     */
    public static void insertBatchLog(InvoiceOpType opType, String billNo, String desc, List<InvoiceVO> invoiceVo) {
        RequestContext requestContext = RequestContext.get();
        LogSaveTask logSaveTask = new LogSaveTask(requestContext, opType);
        logSaveTask.setDesc(desc);
        logSaveTask.setBillNo(billNo);
        logSaveTask.setInvoiceLogList(invoiceVo);
        ThreadService.execute(logSaveTask, TaskType.ER_INVOICE_TASK, requestContext);
    }

    /**
     * Records an exception against a bill under INVOICE_ERROR, using that type's localized
     * description. The text stored under the key err is the exception message followed by
     * LogStackTraceStr(Exception). e must not be null, because its message is read directly.
     */
    public static void insertErrorLog(String billNo, Exception e) {
        RequestContext requestContext = RequestContext.get();
        LogSaveTask logSaveTask = new LogSaveTask(requestContext, InvoiceOpType.INVOICE_ERROR);
        logSaveTask.setDesc(InvoiceOpType.INVOICE_ERROR.getDesc());
        logSaveTask.setBillNo(billNo);
        Map<String,String> errMap = new HashMap<>();
        String logStackTraceStr = LogUtils.LogStackTraceStr(e);
        errMap.put("err",e.getMessage() + logStackTraceStr);
        logSaveTask.setLogInfoMap(errMap);
        ThreadService.execute(logSaveTask, TaskType.ER_INVOICE_TASK, requestContext);
    }

    /**
     * Operation categories for invoice logs: type is a fixed label, value is a code string from 0
     * to 9, and desc is the localized text.
     */
    public enum InvoiceOpType {
        WEB_REQUEST("网络交互", "0", new MultiLangEnumBridge("网络交互", "InvoiceLogUtils_0", "fi-er-business")),
        INVOICE_ORI_INFO("发票原始信息", "1", new MultiLangEnumBridge("发票原始信息", "InvoiceLogUtils_1", "fi-er-business")),
        VOUCHER_WRITE_BACK("凭证反写", "2", new MultiLangEnumBridge("凭证反写", "InvoiceLogUtils_2", "fi-er-business")),
        SECOND_DEV("二开调用", "3", new MultiLangEnumBridge("二开调用", "InvoiceLogUtils_3", "fi-er-business")),
        NOTIFY_SHARE("通知共享", "4", new MultiLangEnumBridge("通知共享", "InvoiceLogUtils_5", "fi-er-business")),
        BILLING_POOL_CREATE("账单池生成", "5", new MultiLangEnumBridge("账单池生成", "InvoiceLogUtils_4", "fi-er-business")),
        INVOICE_IMPORT_INFO("发票导入生成信息", "6", new MultiLangEnumBridge("发票导入生成信息", "EM-D-533717", "fi-er-business")),
        INVOICE_BIZ_BILL_TICKET("会计电子档案", "7", new MultiLangEnumBridge("会计电子档案", "EM-D-387236", "fi-er-business")),
        INVOICE_ERROR("错误", "8", new MultiLangEnumBridge("错误", "ER-D-105440", "fi-er-business")),
        OTHER("其他", "9", new MultiLangEnumBridge("其他", "ER-D-617121", "fi-er-business"));

        private String type;
        private String value;
        private String desc;
        private MultiLangEnumBridge multiLangEnumBridge;

        /**
         * The description is resolved through loadKDString when the enum constants are
         * initialised. getDesc resolves it again on each call, in the current caller's language.
         */
        InvoiceOpType(String type, String value, MultiLangEnumBridge multiLangEnumBridge) {
            this.type = type;
            this.value = value;
            this.desc = multiLangEnumBridge.loadKDString();
            this.multiLangEnumBridge = multiLangEnumBridge;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return multiLangEnumBridge.loadKDString();
        }
    }
}
