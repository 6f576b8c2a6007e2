/*
 * Result of an asynchronous AI recognition task: whether it succeeded, the cloud's message and the
 * recognised data.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import com.alibaba.fastjson.JSONObject;

public class AiRecognitionResultRespParam {

    private boolean success;
    private String msg;
    private JSONObject resultData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getResultData() {
        return resultData;
    }

    public void setResultData(JSONObject resultData) {
        this.resultData = resultData;
    }
}
