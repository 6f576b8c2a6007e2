// Stand-in for the platform: URLs built from the system property "kd.url.domain" (default a loopback address).
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.url.domain", "http://127.0.0.1:8080/ier");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getMobileDomainContextUrl() {
        return getDomainContextUrl();
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + encode(path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + encode(path);
    }

    private static String encode(String path) {
        return path != null && path.contains("%") ? path : URLEncoder.encode(String.valueOf(path), StandardCharsets.UTF_8);
    }
}
