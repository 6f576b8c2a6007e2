/*
 * The Alipay client settings, with a second Alipay public key and the enterprise id.
 */
package kd.fi.er.common.model.alipay;

import com.alipay.api.AlipayConfig;

/**
 * 支付宝开放平台客户端配置，另带备用支付宝公钥和企业码企业ID
 */
public class AlipayConfigBean extends AlipayConfig {

    private String alipayPublicKey1;
    private String enterpriseId;

    public void setAlipayPublicKey1(String alipayPublicKey1) {
        this.alipayPublicKey1 = alipayPublicKey1;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }
}
