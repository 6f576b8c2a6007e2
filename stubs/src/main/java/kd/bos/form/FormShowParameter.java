// Stand-in for the platform: what to show (form id, status, custom params, callback) and the view it creates.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentFormId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private boolean hasRight;

    /**
     * Builds a parameter from a map: formId, type ("bill", "mobilebill", "list", "mobilelist", "mobile", "form"),
     * status (an OperationStatus name), caption, appId, pkId, parentPageId, customParams (a map or its JSON);
     * any other key becomes a custom param. Without a type, a mobile form parameter (usable as any form's) is made.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        String type = map.get("type") == null ? "mobile" : map.get("type").toString().toLowerCase();
        FormShowParameter p;
        switch (type) {
            case "bill":
                p = new BillShowParameter();
                break;
            case "mobilebill":
                p = new MobileBillShowParameter();
                break;
            case "list":
                p = new ListShowParameter();
                break;
            case "mobilelist":
                p = new MobileListShowParameter();
                break;
            case "form":
                p = new FormShowParameter();
                break;
            default:
                p = new MobileFormShowParameter();
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            String s = v == null ? null : v.toString();
            switch (e.getKey()) {
                case "type":
                    break;
                case "formId":
                    p.setFormId(s);
                    break;
                case "status":
                    p.setStatus(s == null ? OperationStatus.ADDNEW : OperationStatus.valueOf(s));
                    break;
                case "caption":
                    p.setCaption(s);
                    break;
                case "appId":
                    p.setAppId(s);
                    break;
                case "parentPageId":
                    p.setParentPageId(s);
                    break;
                case "pkId":
                    if (p instanceof BillShowParameter && s != null) {
                        ((BillShowParameter) p).setPkId(s);
                    }
                    break;
                case "customParams":
                    if (v instanceof Map) {
                        p.setCustomParams((Map<String, ?>) v);
                    } else if (s != null && !s.isEmpty()) {
                        p.setCustomParams(JSON.parseObject(s));
                    }
                    break;
                default:
                    p.setCustomParam(e.getKey(), v);
            }
        }
        return p;
    }

    /** A view of this form: a (mobile) bill view for bill parameters, a list view for list ones, else a form view. */
    public IFormView createView() {
        if (this instanceof MobileBillShowParameter) {
            return new MobileBillView(this);
        } else if (this instanceof BillShowParameter) {
            return new BillView(this);
        } else if (this instanceof MobileListShowParameter) {
            return new MobileListView(this);
        } else if (this instanceof ListShowParameter) {
            return new ListView(this);
        } else if (this instanceof MobileFormShowParameter) {
            return new MobileFormView(this);
        }
        return new FormView(this);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, ?> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** What a shown form looks like in the journal. */
    public Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        m.put("type", getClass().getSimpleName());
        m.put("caption", caption);
        m.put("status", status == null ? null : status.name());
        m.put("showType", openStyle.getShowType() == null ? null : openStyle.getShowType().name());
        m.put("customParams", customParams);
        if (closeCallBack != null) {
            m.put("closeCallBack", closeCallBack.getClassName() + "#" + closeCallBack.getActionId());
        }
        return m;
    }
}
