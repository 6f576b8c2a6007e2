package kd.fi.er.business.log;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串混淆工具类，使用XOR加密方式
 * 密钥取自配置，未配置时使用当前日期生成的8位字符串
 */
public class ObfuscationUtil {

    /**
     * 获取默认密钥（从ErStdConfig获取）
     */
    private static String getDefaultKey() {
        String key = ErStdConfig.get("obfuscation.key");
        if (StringUtils.isBlank(key)) {
            // 如果配置中没有，则按当前日期动态生成
            key = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        return key;
    }

    /**
     * 使用XOR加密混淆字符串
     * @param input 原始字符串
     * @param key 加密密钥
     * @return 混淆后的字符串
     */
    public static String xorObfuscate(String input, String key) {
        // Null and empty inputs come back unchanged, and the key is then never read.
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        // The key must be non-empty, because a zero keyLength makes i % keyLength throw
        // ArithmeticException.
        int keyLength = key.length();

        for (int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);
            // The key repeats over the input: with an 8-character key, input index 9 uses key
            // index 1.
            char keyChar = key.charAt(i % keyLength);
            // 异或运算 a^b^b=a 便于解混淆
            char obfuscatedChar = (char) (inputChar ^ keyChar);
            // Example: 'A' (0x41) XOR '2' (0x32) gives 's' (0x73), and 's' XOR '2' gives 'A'
            // again; the output always has the same length as the input.
            result.append(obfuscatedChar);
        }

        return result.toString();
    }

    /**
     * 使用默认密钥混淆字符串
     * @param input 原始字符串
     * @return 混淆后的字符串
     */
    public static String obfuscate(String input) {
        return xorObfuscate(input, getDefaultKey());
    }

    /**
     * 使用默认密钥解混淆字符串
     * @param input 混淆后的字符串
     * @return 原始字符串
     */
    public static String deobfuscate(String input) {
        // XOR加密的逆运算就是再次XOR
        return xorObfuscate(input, getDefaultKey());
    }

    /**
     * 将混淆后的字符串转换为Base64编码
     * @param input 原始字符串
     * @return Base64编码的混淆字符串
     */
    public static String obfuscateToBase64(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        String obfuscated = obfuscate(input);
        return Base64.getEncoder().encodeToString(obfuscated.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 从Base64编码的混淆字符串解混淆
     * @param input Base64编码的混淆字符串
     * @return 原始字符串
     */
    public static String deobfuscateFromBase64(String input) {
        byte[] decoded = Base64.getDecoder().decode(input);
        String obfuscated = new String(decoded, StandardCharsets.UTF_8);
        return deobfuscate(obfuscated);
    }
}
