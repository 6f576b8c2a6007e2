/*
 * Lazily builds one shared Alipay SDK client from the configuration that AlipayConfigUtils reads,
 * using double-checked locking; the volatile field makes the finished client visible to other
 * threads.
 */
package kd.fi.er.business.utils.alipay;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;

public class AlipayClientGetter {
    private static volatile AlipayClient alipayClient;

    private AlipayClientGetter() {
        
    }

    public static AlipayClient getInstance() throws AlipayApiException {
        if (alipayClient == null) {
            synchronized (AlipayClientGetter.class) {
                if (alipayClient == null) {
                    // The configuration is read only once, so later changes to it never reach this
                    // client.
                    alipayClient = new DefaultAlipayClient(AlipayConfigUtils.getAlipayConfig());
                }
            }
        }
        return alipayClient;
    }

}
