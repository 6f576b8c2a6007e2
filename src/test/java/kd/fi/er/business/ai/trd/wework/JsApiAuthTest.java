/*
 * Calls getConfig on the two JS-API auth classes through the host runner. In both, an er_stdconfig
 * setting names an agent id, and only the config row with that agent id counts. For the first
 * class that row is disabled, and the answer should be null even though another enabled row
 * exists. For the second, a signature placed in the application cache under the chosen row's corp
 * id, secret and host should come back as the same object.
 */
package kd.fi.er.business.ai.trd.wework;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.fi.er.business.ai.trd.dingtalk.DingTalkJsApiAuth;

/**
 * The token and ticket servers are fixed in the code (not taken from settings), so no run here makes a
 * request: the config choice by agent id, and a still valid WeCom signature reused from the cache.
 */
class JsApiAuthTest {

    private static Object run(Class<?> type, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(type.getName(), data, JSON.parseObject(input));
    }

    @Test
    void dingTalkHasNoConfigWhenTheAgentOfTheSettingIsNotEnabled() throws Exception {
        // The setting names A2, whose row has enable 0. The enabled A1 row is not used in its
        // place.
        String records = "\"er_stdconfig\": [{\"id\": 1, \"key\": \"er.ai.dingtalk\", \"value\": \"A2\"}],"
                + "\"bos_dingding_config\": ["
                + " {\"id\": 1, \"enable\": \"1\", \"agentid\": \"A1\", \"appkey\": \"k\", \"appsecret\": \"s\", \"host\": \"h\"},"
                + " {\"id\": 2, \"enable\": \"0\", \"agentid\": \"A2\", \"appkey\": \"k\", \"appsecret\": \"s\", \"host\": \"h\"}]";
        assertNull(run(DingTalkJsApiAuth.class, records, "{\"method\": \"getConfig\"}"));
    }

    @Test
    void weComReusesTheSignatureOfTheAgentsConfigWhileItIsValid() throws Exception {
        JSONObject signed = new JSONObject();
        signed.put("signature", "abc");
        // The expiry is one minute ahead, so the cached entry is still valid when the call runs.
        signed.put("tokenExpiresTime", System.currentTimeMillis() + 60_000);
        // The key joins a prefix with row W2's corp id, secret and host. A key built from row W1
        // would miss this entry.
        AppCache.get("er").put("jssdk:corp2:secret2:https://h2", signed);
        String records = "\"er_stdconfig\": [{\"id\": 1, \"key\": \"er.ai.wework\", \"value\": \"W2\"}],"
                + "\"bos_wxqy_config\": ["
                + " {\"id\": 1, \"enable\": \"1\", \"agentid\": \"W1\", \"corpid\": \"corp1\", \"corpsecret\": \"secret1\","
                + "  \"host\": \"https://h1\"},"
                + " {\"id\": 2, \"enable\": \"1\", \"agentid\": \"W2\", \"corpid\": \"corp2\", \"corpsecret\": \"secret2\","
                + "  \"host\": \"https://h2\"}]";
        // The entry is removed in finally so it does not leak into other tests that share the
        // application cache.
        try {
            // assertSame checks that the cached object itself is returned, not a copy or a freshly
            // signed one.
            assertSame(signed, run(WeWorkJsApiAuth.class, records,
                    "{\"method\": \"getConfig\", \"args\": [\"https://h2/page\"]}"));
        } finally {
            AppCache.get("er").remove("jssdk:corp2:secret2:https://h2");
        }
    }
}
