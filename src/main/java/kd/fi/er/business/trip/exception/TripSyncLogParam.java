/*
 * Holds one log record of a travel-integration call, with its identifiers, status, time, message,
 * request and response payloads and an optional linked bill. Status starts as SUCCESS_STATE in the
 * argument constructors and as null in the no-arg one. The first time getMessage is read, it fills
 * in a default text chosen by the status and keeps it, so status should be set before the message
 * is read. A Throwable message is rendered as a summary line followed by its stack trace.
 */
package kd.fi.er.business.trip.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * @apiNote 商旅集成日志信息
 */
@SdkPublic
public class TripSyncLogParam implements Cloneable {
    /**
     * 交易成功
     */
    public static final String SUCCESS_STATE = "A";
    /**
     * 交易失败
     */
    public static final String FAIL_STATE = "B";

    /**
     * 请求id
     */
    private String traceid;
    /**
     * 服务商
     */
    private String server;
    /**
     * 同步的业务数据
     */
    private String function;
    /**
     * 类型
     */
    private String functiontype;
    /**
     * 状态
     */
    private String status;
    /**
     * 时间
     */
    private Date synctime;
    /**
     * 消息
     */
    private Object message;
    /**
     * 请求接口地址
     */
    private String requesturl;
    /**
     * 请求数据
     */
    private Object requestdata;
    /**
     * 返回数据
     */
    private Object responsedata;

    /**
     * 单据编号，若有
     */
    private String billno;
    /**
     * 关联id
     */
    private String billid;
    /**
     * 服务商编码
     */
    private String servernumber;
    /**
     * 同步的业务数据编码
     */
    private String functionnumber;

    /**
     * Leaves status null, which getMessage treats like failure when choosing the default text.
     */
    public TripSyncLogParam() {
    }

    public TripSyncLogParam(String traceid, String server, String function) {
        this.setTraceid(traceid);
        this.setServer(server);
        this.setFunction(function);
        // Status starts as success and changes only through setStatus.
        this.status = SUCCESS_STATE;
    }

    public TripSyncLogParam(String traceid, String server, String function, String functiontype) {
        this.setTraceid(traceid);
        this.setServer(server);
        this.setFunction(function);
        this.setFunctiontype(functiontype);
        this.status = SUCCESS_STATE;
    }

    /**
     * Shallow copy from Object.clone. Strings are immutable, but the Date, the payload objects and
     * the message are shared with the original, so mutating synctime on the copy also changes the
     * source.
     */
    @Override
    public TripSyncLogParam clone() {
        TripSyncLogParam o = null;
        try {
            o = (TripSyncLogParam) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; wrapping it unchecked lets
            // clone() declare no exception.
            throw new RuntimeException(e);
        }
        return o;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunctiontype() {
        return functiontype;
    }

    public void setFunctiontype(String functiontype) {
        this.functiontype = functiontype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getSynctime() {
        return synctime;
    }

    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }

    public String getMessage() {
        if (message == null) {
            // The default is stored into the field, so a later getRealMessage returns it, and a
            // later status change no longer changes the text.
            if (SUCCESS_STATE.equals(getStatus())) {
                message = ResManager.loadKDString("商旅集成成功。", "TripSyncLogParam_0", "fi-er-business", new Object[0]);
            } else {
                message = ResManager.loadKDString("商旅集成出现异常，请检查响应数据。", "TripSyncLogParam_1", "fi-er-business", new Object[0]);
            }
        }

        // A Throwable is kept as an object and rendered again on every call; any other message
        // uses toString().
        if (message instanceof Throwable) {
            return genErrorMsg((Throwable) message);
        } else {
            return message.toString();
        }
    }

    /**
     * 获取实际的消息，为空时不生成默认的描述信息
     *
     * @return 返回实际的消息
     */
    public String getRealMessage() {
        // Uses toString() even for a Throwable, so no stack trace is added; returns null only when
        // no message was set and getMessage was never called.
        return message != null ? message.toString() : null;
    }

    public void setMessage(Object message) {
        if (message == null) {
            // Null is replaced by a timeout text, so after any call to this setter the field is
            // non-null.
            message = ResManager.loadKDString("连接超时，请检查服务商配置信息是否正确。", "TripSyncLogParam_2", "fi-er-business", new Object[0]);
        }
        this.message = message;
    }

    private String genErrorMsg(Throwable ex) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.flush();
        String s = baos.toString();
        // The summary starts two characters past the first colon, skipping ": ". For example, a
        // trace beginning "java.lang.IllegalStateException: bad" followed by "\r\n\tat ..." yields
        // "bad", a blank line, then the full trace.
        int i = s.indexOf(":") + 2;
        // The end marker needs CRLF separators, but printStackTrace uses the platform line
        // separator; where that is a bare newline, j stays -1 and the whole trace is returned
        // unchanged.
        int j = s.indexOf("\r\n\tat ");
        return i > 0 && j > i ? s.substring(i, j) + "\r\n\r\n" + s : s;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getServernumber() {
        return servernumber;
    }

    public void setServernumber(String servernumber) {
        this.servernumber = servernumber;
    }

    public String getFunctionnumber() {
        return functionnumber;
    }

    public void setFunctionnumber(String functionnumber) {
        this.functionnumber = functionnumber;
    }
}
