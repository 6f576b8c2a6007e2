/*
 * Base push for the TONGCHENG supplier. Before each batch is sent, it rewrites the request JSON
 * into a canonical form, signs it, and changes the configured URL to carry that signature as a
 * query parameter. Posting keeps the field order.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 同程通用invoke
 */
@SdkDeprecated
public class DTGCommonInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(DTGCommonInvoke.class);

    @Override
    public Object batpush(Object o) {
        if (o == null) {
            return o;
        }
        JSONObject requestJson = (JSONObject) o;
        // Serializing with sorted keys and then reparsing with ordered fields gives the hashed
        // text and the posted body the same key order, so the sign matches what is actually sent.
        String canonicalJson = JSON.toJSONString(requestJson, SerializerFeature.MapSortField);
        requestJson = JSON.parseObject(canonicalJson, Feature.OrderedField);
        String s = MD5.md5crypt(canonicalJson).toLowerCase();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "reservedfield3", new QFilter[]{
                new QFilter("number", "=", Supplier.TONGCHENG.name())});
        // The sign is the lowercase MD5 of the body's lowercase MD5 followed by reservedfield3 of
        // the er_biz_info record whose number is TONGCHENG.
        String sign = MD5.md5crypt(s + dynamicObject.getString("reservedfield3")).toLowerCase();
        DynamicObject obj = (DynamicObject) params.get("fieldmap");
        String url = obj.getString("url");
        // Any existing query string is cut off first, so each batch replaces the previous sign
        // instead of adding another one.
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        obj.set("url", url + "?sign=" + sign);
        this.tripSyncLogParam.setRequesturl(obj.getString("url"));
        return super.batpush(requestJson);
    }

    @Override
    public String httpPost(String url, Object o) {
        return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(
                JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat),
                Feature.OrderedField));
    }

}
