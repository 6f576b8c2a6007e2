/*
 * Builds a request signature from a map of string parameters. sign sorts the parameter names,
 * joins the non-empty values as key=value pairs separated by "&", and passes the result to
 * rsa2Sign. rsa2Sign signs the UTF-8 bytes of that text with SHA256withRSA, using a Base64-encoded
 * PKCS#8 private key, and returns the signature as Base64. Any failure while building the key or
 * signing is logged and rethrown as a KDBizException.
 */
package kd.fi.er.business.trip.v2.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.codec.binary.Base64;

public class ALiQiYeMaUtils {


    private static Log logger = LogFactory.getLog(ALiQiYeMaUtils.class);

    /***
     * 阿里企业码网平台加签
     */
    public static String sign(Map<String, String> params, String privateKey) {
        //参数名排序
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting the names in natural string order makes the signed text independent of the map's
        // iteration order. For {b=2, a=1, c=""} the content is "a=1&b=2", because null and empty
        // values are skipped.
        Collections.sort(keys);
        //获取待签名字符串
        StringBuilder signContent = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            if (value != null && !value.isEmpty()) {
                signContent.append(key).append("=").append(value).append("&");
            }
        }
        // If every value is null or empty, nothing is signed and an empty string is returned
        // instead of a signature.
        if (signContent.toString().trim().isEmpty()) {
            return "";
        }
        // Drops the trailing "&" that the loop leaves after the last pair.
        String stringToSign = signContent.substring(0, (signContent.length() - 1));
        //加签
        return rsa2Sign(stringToSign, privateKey);
    }


    /**
     * SHA256WithRSA 签名算法
     */
    public static String rsa2Sign(String content, String privateKey) {
        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
        PrivateKey priKey = null;
        String sign = null;
        try {
            priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance("SHA256WithRSA");

            signature.initSign(priKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));

            byte[] signed = signature.sign();

            sign = Base64.encodeBase64String(signed);
            return sign;
        } catch (Exception e) {
            logger.error("ALiQiYeMaUtils.rsa2Sign error ", ThrowableHelper.toString(e));
            throw new KDBizException("ALiQiYeMaUtils.rsa2Sign error.");
        }
    }

}
