/*
 * Builds invoice operation log records and writes them in one batch insert when run, so it can be
 * handed to another thread. A caller constructs it with a request context and an operation type,
 * fills fields through the setters, then runs it. run picks one of three shapes: one record per
 * logInfoMap entry, one per InvoiceVO, or a single record built from the fields. All user and
 * trace data come from the context given at construction.
 */
package kd.fi.er.business.log.thread;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

// 日志保存任务
public class LogSaveTask implements Runnable {

    /**
     * The er_invoicelog metadata is resolved once, when the class is initialized, and shared by
     * every task.
     */
    private static final MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoicelog");



    private RequestContext requestContext;
    private InvoiceLogUtils.InvoiceOpType opType;
    private String billNo;
    private String desc;
    private String logInfo;
    /**
     * Maps a bill number to its log text; when non-empty it takes priority over invoiceLogList and
     * the single-record fields.
     */
    private Map<String,String> logInfoMap;
    /**
     * Read only when logInfoMap is null or empty; each element becomes one record.
     */
    private List<InvoiceVO> invoiceLogList;
    private String invoiceNo;
    private String serialNo;

    public LogSaveTask(RequestContext requestContext, InvoiceLogUtils.InvoiceOpType opType ) {
        this.requestContext = requestContext;
        this.opType =opType;
    }

    public void setBillNo(String billNo){
        this.billNo = billNo;
    }

    public void setDesc(String desc){
        this.desc = desc;
    }

    public void setLogInfo(String logInfo){
        this.logInfo = logInfo;
    }

    public void setInvoiceNo(String invoiceNo){
        this.invoiceNo = invoiceNo;
    }

    public void setSerialNo(String serialNo){
        this.serialNo = serialNo;
    }

    public void setLogInfoMap(Map<String, String> logInfoMap){
        this.logInfoMap = logInfoMap;
    }

    public void setInvoiceLogList(List<InvoiceVO> invoiceLogList) {
        this.invoiceLogList = invoiceLogList;
    }

    @Override
    public void run() {
        // Exactly one branch runs, and the single-record branch is used when both collections are
        // null or empty.
        List<DynamicObject> logList = new ArrayList<>();
        if(MapUtils.isNotEmpty(logInfoMap)){
            for(Map.Entry<String,String> billInfoMap : logInfoMap.entrySet()){
                String billNo = billInfoMap.getKey();
                String logInfo = billInfoMap.getValue();
                DynamicObject dynamicObject = buildLogDynamicObject(billNo,logInfo);
                logList.add(dynamicObject);
            }
        } else if (CollectionUtils.isNotEmpty(invoiceLogList)) {
            for(InvoiceVO invoiceVO : invoiceLogList){
                // Each InvoiceVO is serialized to JSON as its log text, while billNo still comes
                // from the field set by setBillNo.
                DynamicObject dynamicObject = buildLogDynamicObject(invoiceVO.getInvoiceNo(),invoiceVO.getSerialNo(), JSON.toJSONString(invoiceVO));
                logList.add(dynamicObject);
            }
        } else {
            // This path reads the desc and logInfo fields directly, so both must be set beforehand
            // or length() throws NullPointerException.
            DynamicObject dynamicObject = buildLogDynamicObject();
            logList.add(dynamicObject);
        }
        LogORM logORM = LogORM.create();
        // All records go into one insert after they are all built, so nothing is written if
        // building any record throws.
        logORM.insert(logList);
    }

    private DynamicObject buildLogDynamicObject(){
        // The user label has the form name(id); for example, user id 1001 yields a label ending in
        // "(1001)".
        String userName = requestContext.getUserName()+"("+requestContext.getCurrUserId()+")";
        DynamicObject dynamicObject = new DynamicObject(entityType);
        // Each record gets a freshly generated long primary key before its fields are filled.
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.getType());
        // desc must be non-null; a value of 200 characters or more is cut to its first 200.
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.getValue());
        dynamicObject.set("billno", billNo);
        dynamicObject.set("invoiceno", invoiceNo);
        dynamicObject.set("serialno", serialNo);
        // logInfo is stored twice. loginfo holds at most the first 200 characters, so a
        // 250-character text keeps characters 0 to 199, while loginfo_tag holds the full text.
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid",requestContext.getTraceId());
        return dynamicObject;
    }

    /**
     * The billNo parameter shadows the field, so each map entry sets its own bill number, while
     * invoiceNo and serialNo still come from the fields.
     */
    private DynamicObject buildLogDynamicObject(String billNo, String logInfo){
        String userName = requestContext.getUserName()+"("+requestContext.getCurrUserId()+")";
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.getType());
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.getValue());
        dynamicObject.set("billno", billNo);
        dynamicObject.set("invoiceno", invoiceNo);
        dynamicObject.set("serialno", serialNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid",requestContext.getTraceId());
        return dynamicObject;
    }

    /**
     * Here invoiceNo and serialNo come from the parameters and billNo from the field, which is the
     * reverse of the two-argument overload.
     */
    private DynamicObject buildLogDynamicObject(String invoiceNo,String serialNo, String logInfo){
        String userName = requestContext.getUserName()+"("+requestContext.getCurrUserId()+")";
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.getType());
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.getValue());
        dynamicObject.set("billno", billNo);
        dynamicObject.set("invoiceno", invoiceNo);
        dynamicObject.set("serialno", serialNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid",requestContext.getTraceId());
        return dynamicObject;
    }
}
