/*
 * Checks whether an https URL answers with a 2xx or 3xx status. It tries a HEAD request first,
 * falls back to GET, and treats any I/O failure as unreachable.
 */
package kd.fi.er.business.trip.v2.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public class URLChecker {

    /**
     * 判断URL是否可达
     * @param urlStr 要检测的URL字符串
     * @param timeout 连接和读取超时时间(毫秒)
     * @return 如果URL可达并返回2xx/3xx状态码，返回true；否则返回false
     */
    public static boolean isReachable(String urlStr, int timeout) {
        try {
            // Only https addresses are probed; http URLs and null are rejected before any request.
            if (urlStr == null || !urlStr.toLowerCase().startsWith("https://")) {
                return false;
            }

            // 如果是在测试环境则不测试网络连通性。直接返回true
            boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev", Boolean.FALSE);
            if (isDev) {
                return true;
            }

            // 先尝试使用HEAD方法
            int headResponse = sendRequest(urlStr, "HEAD", timeout);
            if (headResponse >= 200 && headResponse < 400) {
                return true;
            }

            // 如果HEAD失败，尝试使用GET方法
            int getResponse = sendRequest(urlStr, "GET", timeout);
            return getResponse >= 200 && getResponse < 400;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a new connection per call and returns its status code; one timeout in milliseconds
     * bounds both connecting and reading.
     */
    private static int sendRequest(String urlStr, String method, int timeout) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(true); // 自动跟随重定向

        connection.connect();
        int responseCode = connection.getResponseCode();
        connection.disconnect();

        return responseCode;
    }

}
