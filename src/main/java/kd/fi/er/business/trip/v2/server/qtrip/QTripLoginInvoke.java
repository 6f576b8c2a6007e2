/*
 * Builds the supplier's single-sign-on URL and posts login requests. Every method reads the
 * inherited params map, so it must already hold "fieldmap" before any of them is called. buildUrl
 * takes the base url from that mapping and switches to the mobile page when isPC is false. It then
 * appends each non-blank entry of the JSON payload as a query pair. httpPost sends the request
 * through the retry helper and returns the result map as JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 企程登录相关接口调用
 */
@SdkDeprecated
public class QTripLoginInvoke extends LoginInvoke {
    private static Log logger = LogFactory.getLog(QTripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object t) {
        // A null payload gives a null URL instead of a bare base address.
        if (t == null) {
            return null;
        }
        // 转一下
        JSONObject json = (JSONObject) t;
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // url地址
        String url = fieldmapping.getString("url").trim();
        // 非PC端时改用移动端地址
        if (params.get("isPC") != null && !(Boolean) params.get("isPC")) {
            url = url.replace("NewWelcome", "NewWXWelcome");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Each pair is written with a trailing "&". For example, base url "u" with payload {a:1,
        // b:" "} gives "u?a=1&", which becomes "u?a=1" once the last character is cut.
        sb.append("?");
        // 跳过空值参数
        for (Map.Entry<String, Object> stringObjectEntry : json.entrySet()) {
            if (null != stringObjectEntry.getValue() && !stringObjectEntry.getValue().toString().trim().isEmpty()) {
                sb.append(stringObjectEntry.getKey());
                sb.append("=");
                sb.append(encodeValue(stringObjectEntry.getValue()));
                sb.append("&");
            }
        }
        logger.info("商旅单点：url:{},json:{}", sb.substring(0, sb.toString().length() - 1), json);
        // Cutting the last character removes the trailing "&". When no pair was written it removes
        // the "?" instead, so the result is just the base url.
        return sb.substring(0, sb.toString().length() - 1);
    }

    private static String encodeValue(Object value) {
        try {
            return URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public Object querycriteria() {
        // The single field mapping is wrapped in a one-element array as the query criteria.
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }

}
