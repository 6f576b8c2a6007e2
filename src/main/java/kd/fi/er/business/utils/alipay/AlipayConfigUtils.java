/*
 * Builds the Alipay client configuration. The gateway, JSON format, UTF-8 charset and RSA2 signing
 * are fixed; the keys and ids come from the er_biz_info record whose number matches the ALIQIYEMA
 * supplier value.
 */
package kd.fi.er.business.utils.alipay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.common.model.alipay.AlipayConfigBean;

public class AlipayConfigUtils {

    private static final Log logger = LogFactory.getLog(AlipayConfigUtils.class);

    private static final String SERVER_URL = "https://openapi.alipay.com/gateway.do";

    public static AlipayConfigBean getAlipayConfig() {
        AlipayConfigBean alipayConfig = new AlipayConfigBean();
        alipayConfig.setServerUrl(SERVER_URL);
        alipayConfig.setFormat("json");
        alipayConfig.setCharset("UTF-8");
        alipayConfig.setSignType("RSA2");

        try {
            QFilter filter = new QFilter("number", "=", Supplier.ALIQIYEMA.getValue());
            // Mapping: appsecurity becomes the private key, reservedfield1 and reservedfield2 the
            // two Alipay public keys, appkey the app id, and orationid the enterprise id.
            DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info",
                    "appsecurity,reservedfield1,reservedfield2,appkey,orationid", new QFilter[]{filter});
            // With no matching record the bean keeps only the fixed settings and this code sets
            // no credentials; if the query throws, the error is logged and rethrown.
            if (bizInfo != null) {
                alipayConfig.setPrivateKey(bizInfo.getString("appsecurity"));
                alipayConfig.setAlipayPublicKey(bizInfo.getString("reservedfield1"));
                alipayConfig.setAlipayPublicKey1(bizInfo.getString("reservedfield2"));
                alipayConfig.setAppId(bizInfo.getString("appkey"));
                alipayConfig.setEnterpriseId(bizInfo.getString("orationid"));
            }
        } catch (Exception e) {
            logger.error("AlipayConfigUtils getAlipayConfig failed", e);
            throw new RuntimeException("AlipayConfigUtils getAlipayConfig failed", e);
        }

        return alipayConfig;
    }

}
