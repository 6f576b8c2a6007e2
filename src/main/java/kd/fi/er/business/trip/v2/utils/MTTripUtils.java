/*
 * Wraps the Meituan business travel exchange: outgoing request bodies get their content field
 * AES-encrypted and incoming responses get their data field decrypted with the same Base64 secret.
 * Each encrypt or decrypt call builds a fresh AesCypher from the secret. Decrypted text is passed
 * through unwrapAll, which turns JSON held inside string values into nested JSONObject or
 * JSONArray structures. The file also has a per-minute call counter kept in the app cache that
 * blocks callers once a limit is reached, and a lookup of one setting from a travel service
 * provider's configuration.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * 美团商旅工具类
 */
public class MTTripUtils {
    private static Log logger = LogFactory.getLog(MTTripUtils.class);

    /**
     * 将请求参数中的content加密
     */
    public static Map<String,Object> processRequestParams(final Object requestBody, String appsecurity){
        // The whole body is parsed into a map so that only content is replaced and every other
        // entry, such as sign, is returned as it came in.
        Map<String,Object> signMap = (Map<String,Object>) JSON.parseObject(requestBody.toString(),Map.class);
        String content = "";
        // A missing or null content is not an error: the empty string is encrypted and sent
        // instead.
        if(null != signMap.get("content")){
            content = signMap.getOrDefault("content","").toString();
        }
        //aesEncrypt
        try {
            content = aesEncrypt(content,appsecurity);
        } catch (Exception e) {
            logger.error("AesCypher.aesEncrypt error ",e);
            // Any failure, including a secret that does not decode to a valid AES key, becomes a
            // KDBizException so the request is never sent with plain content.
            throw new KDBizException("AesCypher.aesEncrypt error.");
        }
        logger.info("meituan aesEncrypt content:{}",content);
        signMap.put("content",content);
        return signMap;
    }

    /**
     * AES加密方法
     *
     * @param secret         传入的秘钥
     * @return 返回加密后的string
     * @throws Exception
     */
    public static String aesEncrypt(String originText, String secret) throws Exception {

        // A new cypher per call means no Cipher object is shared between callers of these static
        // methods.
        AesCypher cypher = new AesCypher(secret);
        return cypher.encrypt(originText);
    }

    /**
     * 传入加密好的string和secret解密
     *
     * @throws Exception
     */
    public static String aesDecrypt(String encryptedText, String secret) throws Exception {
        AesCypher cypher = new AesCypher(secret);
        return cypher.decrypt(encryptedText);
    }

    /**
     * 更新返回报文的data
     */
    public static JSONObject processResult(Object responseBody, String appsecurity) {
        JSONObject result = JSON.parseObject(responseBody.toString());
        String data = "";
        // As in processRequestParams, a missing data field leads to decrypting the empty string
        // rather than skipping the step.
        if(null != result.get("data")){
           data = result.getOrDefault("data","").toString();
        }
        try {
            data = aesDecrypt(data, appsecurity);
        } catch (Exception e) {
            logger.error("AesCypher.aesEncrypt error ", ThrowableHelper.toString(e));
            throw new KDBizException("AesCypher.aesEncrypt error.");
        }
        // The decrypted data replaces the encrypted string in the same JSONObject, so callers read
        // structured values straight from result.
        result.put("data",unwrapAll(data));
        return result;
    }

    /**
     * Holds one key, one Cipher and one Base64 codec. Its output format must match the peer: AES
     * in ECB mode with PKCS5 padding from the SunJCE provider, wrapped in URL-safe Base64.
     */
    static class AesCypher {
        // 加密秘钥
        private SecretKey key;
        private Cipher cipher;
        // Base64换行符
        private byte[] linebreak = {};
        // Base64编解码器
        private Base64 coder;

        public AesCypher(String secret) {
            try {
                //AES加密秘钥
                coder = new Base64(32, linebreak, true);
                byte[] secrets = coder.decode(secret);
                // The decoded bytes are the raw key, so the secret must decode to 16, 24 or 32
                // bytes, or cipher.init will throw later.
                key = new SecretKeySpec(secrets, "AES");
                // AES加密的模式
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            } catch (Exception e) {
                logger.error("AesCypher.genKey NoSuchAlgorithmException", e);
                throw new KDBizException("AesCypher init error.");
            }

        }

        /**
         * Synchronized because init followed by doFinal changes state in the shared Cipher, and
         * interleaved calls would mix modes.
         */
        public synchronized String encrypt(String plainText) throws Exception {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
            return new String(coder.encode(cipherText));
        }

        public synchronized String decrypt(String codedText) throws Exception {
            byte[] encypted = coder.decode(codedText.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(encypted);
            return new String(decrypted, "UTF-8");
        }
    }

    /**
     * 按分钟计数限流，超过上限时休眠至下一分钟
     */
    public static void rateLimiter(String number,int limit){
        Calendar calendar = Calendar.getInstance();
        String time = TripCommonUtil.date2TimeStamp(calendar.getTime(), "yyyy-MM-dd HH:mm");
        int second = calendar.get(calendar.SECOND);
        AppCache.get("er");
        String cachekey = number+"_"+time;
        String cachedValue = ErCommonUtils.getKeyValueFromAppCache(cachekey, String.class);
        if(cachedValue != null){
            if(Long.parseLong(cachedValue) >= limit){
                try {
                    // Sleeps past the current minute, then retries under the new minute's key. For
                    // example, at second 45 it sleeps (60-45+1)*1000 = 16000 ms. If interrupted,
                    // it restores the interrupt flag and returns without counting.
                    Thread.sleep((60-second+1)*1000);
                    rateLimiter(number, limit);
                } catch (InterruptedException e) {
                    logger.error("限流休眠错误",e);
                    Thread.currentThread().interrupt();
                }
            }else {
                ErCommonUtils.putKeyValueToAppCache(cachekey,
                        Long.parseLong(cachedValue)+1+"", 60);
            }
        }else{
            // The first call in a minute starts the counter at 1.
            ErCommonUtils.putKeyValueToAppCache(cachekey,"1", 60);
        }
    }

    public static String getValueByKey(DynamicObject server,String paramKey) {
        Map<String,String> supplierMap = TripCommonUtil.getTripServiceInfo(server.getString("number"));

        // A missing map or key yields "" rather than null, so callers can't tell an unset key from
        // one set to an empty value.
        if(supplierMap != null && !supplierMap.isEmpty() && supplierMap.containsKey(paramKey)){
            return supplierMap.get(paramKey);
        }
        return "";
    }
    public static Object unwrapAll(Object input) {
        // Nesting below five levels is left as it is.
        return unwrapAll(input, 5);
    }

    /**
     * Each object or array level uses up one unit of depth. Containers are changed in place and
     * returned, so the caller's object is the one modified.
     */
    public static Object unwrapAll(Object input, int maxDepth) {
        if (input == null || maxDepth <= 0) {
            return input;
        }

        Object current = parseJsonSmart(input);

        if (current instanceof JSONObject) {
            JSONObject obj = (JSONObject) current;
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                Object value = entry.getValue();
                // Replaces the value of an existing key only, so the entry set being iterated
                // keeps its size.
                obj.put(entry.getKey(), unwrapAll(value, maxDepth - 1));
            }
            return obj;
        } else if (current instanceof JSONArray) {
            JSONArray array = (JSONArray) current;
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                array.set(i, unwrapAll(item, maxDepth - 1));
            }
            return array;
        } else {
            return current;
        }
    }

    /**
     * Only a non-blank String that starts with '{' or '[' after trimming is parsed. Other values
     * come back as they are. A string that is not JSON, or that fails to parse, comes back
     * trimmed, for example " abc " becomes "abc".
     */
    public static Object parseJsonSmart(Object input) {
        if (input == null) return null;
        if (!(input instanceof String)) return input;
        String str = input.toString().trim();
        if (str.isEmpty()) return input;

        int maxDepth = 5;
        Object result = str;

        // A successful parse yields a JSONObject or JSONArray, which is no longer a String, so the
        // loop ends.
        while (maxDepth-- > 0 && result instanceof String) {
            String s = ((String) result).trim();
            try {
                if (s.startsWith("{")) {
                    result = JSON.parseObject(s);
                } else if (s.startsWith("[")) {
                    result = JSON.parseArray(s);
                } else {
                    break;
                }
            } catch (Exception ignored) {
                break;
            }
        }
        return result;
    }

}
