/*
 * Holds the outcome of an invoice recognition check: a pass flag, a message and the invoice data
 * as a fastjson array.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RecognitionCheckInvoiceJsonRespParam {

    private boolean isPass;
    private String msg;
    private JSONArray invoiceJsonArray;

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONArray getInvoiceJsonArray() {
        return invoiceJsonArray;
    }

    public void setInvoiceJsonArray(JSONArray invoiceJsonArray) {
        this.invoiceJsonArray = invoiceJsonArray;
    }

    /**
     * Returns index 0, or null when the array is null or empty. For example, a three-element array
     * yields its first object, so callers must null-check.
     */
    public JSONObject getFirstInvoiceJson() {
        if (this.invoiceJsonArray == null || this.invoiceJsonArray.isEmpty()) {
            return null;
        } else {
            return this.invoiceJsonArray.getJSONObject(0);
        }
    }
}
