/*
 * Turns a supplier's invoice or itinerary download link into a link served by this system: the
 * client address plus a download path that carries the supplier, the file key and the original
 * link, so the file can be fetched for the user later.
 */
package kd.fi.er.business.trip.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public class TripCheckingInvoiceImageInfoUtil {

    private TripCheckingInvoiceImageInfoUtil() {
    }

    public static String convertKDDownLoadLink(String url, String key, String server) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String base = RequestContext.get().getClientFullContextPath();
        base = base == null ? "" : base.endsWith("/") ? base : base + "/";
        return base + "er/tripinvoice/download?server=" + encode(server) + "&key=" + encode(key) + "&url="
                + encode(url.trim());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
