/*
 * Calls to the invoice cloud's own APIs and the bill keys they use. A bill is known to the cloud
 * as "<main entity>_<id>" (for example er_tripreimbursebill_1001). The calls go as JSON POSTs to
 * the cloud address of the settings (KingdeeInvoiceCloudConfig.getDomain, attachments to
 * getInvoiceAttachmentAPIURL) and are signed with the company's client id and secret. Every reply
 * is {"errcode", "description", "data"}; errcode "0000" is success, anything else is raised as
 * InvoiceCloudException with the description.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRequestParam;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class APIHelper {

    private static final Log log = LogFactory.getLog(APIHelper.class);

    static final String USER_KEY_PATH = "/api/userkey";
    static final String EVENT_CODE_PATH = "/api/eventcode";
    static final String UPLOAD_IMAGE_PATH = "/api/image/upload";
    private static final String SUCCESS = "0000";

    private APIHelper() {
    }

    /**
     * The main entity of the bill's kind (mobile and grid forms map to their bill), or the bill's
     * own entity for other records.
     */
    public static String getInvoiceCloudEntityName(DynamicObject bill) {
        return mainEntity(bill.getDataEntityType().getName());
    }

    /**
     * The bill's id; a bill not saved yet gets its id now, so the key stays the same when it is
     * saved.
     */
    public static Object getInvoiceCloudBillId(DynamicObject bill) {
        Object pk = bill.getPkValue();
        if (isEmptyId(pk)) {
            pk = DB.genLongId(bill.getDataEntityType().getName());
            bill.set("id", pk);
        }
        return pk;
    }

    public static String getBillNoCachedInCloud(DynamicObject bill) {
        return getInvoiceCloudEntityName(bill) + "_" + getInvoiceCloudBillId(bill);
    }

    public static String getBillNoCachedInCloud(InvoiceServiceProxyDynamicObject bill) {
        return mainEntity(bill.getDataEntityType().getName()) + "_" + bill.getPkValue();
    }

    /**
     * Asks the cloud for the user key the request describes.
     */
    public static String getCommonUserKey(CommonUserKeyRequestParam request) {
        Object data = post(address(KingdeeInvoiceCloudConfig.getDomain(), USER_KEY_PATH), JSON.toJSONString(request));
        return data instanceof JSONObject ? ((JSONObject) data).getString("userKey") : (String) data;
    }

    /**
     * The user key of the current user for one bill, signed with the settings of the org.
     *
     * @param bxdKey the bill's key in the cloud; its first eight characters name the bill type
     */
    public static String getCommonUserKey(Long orgId, String bxdKey, String billNo) {
        return getCommonUserKey(buildUserKeyRequest(orgId, RequestContext.get().getUserId(), bxdKey, billNo));
    }

    /**
     * The user key of the given user for one bill (the bill id is also its number).
     */
    public static String getUserKey(Long companyId, String userId, String billId) {
        return getCommonUserKey(buildUserKeyRequest(companyId, userId, billId, billId));
    }

    /**
     * Exchanges the serial numbers (and attachment ids) for an event code, under which the cloud's
     * H5 list shows those invoices.
     */
    public static String getEventCode(Long orgId, Collection<String> serialNos, Collection<String> attachmentIds) {
        InvoiceCloudCfgBO config = requireConfig(orgId);
        JSONObject request = signed(config);
        request.put("serialNos", serialNos);
        request.put("attachmentIds", attachmentIds);
        Object data = post(address(KingdeeInvoiceCloudConfig.getDomain(), EVENT_CODE_PATH), request.toJSONString());
        return data instanceof JSONObject ? ((JSONObject) data).getString("eventCode") : (String) data;
    }

    /**
     * Hands the image at the address to the cloud for recognition and checking under the user key
     * and returns the serial number of the invoice it found (blank when it found none).
     */
    public static String uploadImage(String fileUrl, String userKey) {
        Object data = data(uploadImageReply(fileUrl, userKey));
        if (data instanceof JSONArray) {
            JSONArray invoices = (JSONArray) data;
            data = invoices.isEmpty() ? null : invoices.get(0);
        }
        return data instanceof JSONObject ? ((JSONObject) data).getString("serialNo") : (String) data;
    }

    /**
     * The same upload, answered with the cloud's reply as it came: {"errcode", "description",
     * "data": [the recognised invoice]}, whatever its code.
     */
    public static String uploadImageReply(String fileUrl, String userKey) {
        JSONObject request = new JSONObject(true);
        request.put("userKey", userKey);
        request.put("fileUrl", fileUrl);
        return send(address(KingdeeInvoiceCloudConfig.getDomain(), UPLOAD_IMAGE_PATH), request.toJSONString());
    }

    /**
     * The attachments the cloud keeps for the bill.
     */
    public static List<AttachVo> queryInvoiceAttach(InvoiceServiceProxyDynamicObject bill, QueryAttachmentReqExtParam param) {
        InvoiceCloudCfgBO config = requireConfig(param.getOrgInvoiceId());
        JSONObject request = signed(config);
        String entityName = StringUtils.isNotBlank(param.getEntityName()) ? param.getEntityName() : bill.getDataEntityType().getName();
        request.put("bxd_key", mainEntity(entityName) + "_" + (param.getBillId() != null ? param.getBillId() : bill.getPkValue()));
        request.put("billNumber", param.getBillNo());
        Object data = post(address(KingdeeInvoiceCloudConfig.getInvoiceAttachmentAPIURL(), ""), request.toJSONString());
        if (!(data instanceof JSONArray)) {
            return new ArrayList<>(0);
        }
        return ((JSONArray) data).toJavaList(AttachVo.class);
    }

    private static CommonUserKeyRequestParam buildUserKeyRequest(Long orgId, String userId, String bxdKey, String billNo) {
        InvoiceCloudCfgBO config = requireConfig(orgId);
        String timestamp = String.valueOf(System.currentTimeMillis());
        CommonUserKeyRequestParam request = new CommonUserKeyRequestParam();
        request.setTimestamp(timestamp);
        request.setClient_id(config.getClientId());
        request.setSign(MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        request.setTin(config.getTaxRegnum());
        request.setGhf_mc(config.getFirmname());
        request.setEid(userId);
        request.setBxd_key(bxdKey);
        request.setBillNumber(billNo);
        request.setBillType(bxdKey != null && bxdKey.length() > 8 ? bxdKey.substring(0, 8) : bxdKey);
        request.setRandom(UUID.randomUUID().toString().replace("-", ""));
        request.setTicketParam(config.genTicketParam());
        return request;
    }

    /**
     * client_id, timestamp, sign = md5(client id + secret + timestamp) and tin of the settings.
     */
    private static JSONObject signed(InvoiceCloudCfgBO config) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject request = new JSONObject(true);
        request.put("client_id", config.getClientId());
        request.put("timestamp", timestamp);
        request.put("sign", MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        request.put("tin", config.getTaxRegnum());
        return request;
    }

    private static InvoiceCloudCfgBO requireConfig(Long orgId) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            throw new InvoiceCloudException("No enabled invoice cloud settings for org " + orgId + ".");
        }
        return config;
    }

    /**
     * POSTs the JSON and returns the reply's data, or throws with the reply's description.
     */
    private static Object post(String url, String json) {
        return data(send(url, json));
    }

    private static String send(String url, String json) {
        String response;
        try {
            response = HttpServiceHelper.PostData(url, json);
        } catch (RuntimeException e) {
            throw new InvoiceCloudException(e.getMessage(), e);
        }
        log.info("invoice cloud " + url + " answered " + response);
        return response;
    }

    private static Object data(String response) {
        JSONObject reply;
        try {
            reply = JSON.parseObject(response);
        } catch (RuntimeException e) {
            throw new InvoiceCloudException("The invoice cloud answered no JSON: " + response, e);
        }
        if (reply == null || !SUCCESS.equals(reply.getString("errcode"))) {
            throw new InvoiceCloudException(reply == null ? "The invoice cloud gave no answer." : reply.getString("description"));
        }
        return reply.get("data");
    }

    private static String address(String base, String path) {
        if (StringUtils.isBlank(base)) {
            throw new InvoiceCloudException("The invoice cloud address is not configured.");
        }
        return StringUtils.removeEnd(base.trim(), "/") + path;
    }

    private static String mainEntity(String entityName) {
        EntityTypeEnum type = ErEntityTypeUtils.getEntityType(entityName);
        return type == null ? entityName : type.getEntityIds()[0];
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk) || "0".equals(pk);
    }
}
