/*
 * Turns a supplier's invoice or itinerary download link into a link served by this system: the
 * file is fetched and kept in the attachment file service (one file per supplier link, named by
 * the key the caller gives), and its download address there is returned; null when the file
 * can't be fetched.
 */
package kd.fi.er.business.trip.util;

import java.io.ByteArrayInputStream;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.utils.MD5;

public class TripCheckingInvoiceImageInfoUtil {

    private static final Log logger = LogFactory.getLog(TripCheckingInvoiceImageInfoUtil.class);

    private TripCheckingInvoiceImageInfoUtil() {
    }

    public static String convertKDDownLoadLink(String url, String key, String server) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String suffix = "." + TripInvoiceUtils.getSuffix(url.trim());
        try {
            byte[] file = HttpServiceHelper.download(url.trim());
            String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(key + suffix,
                    "er/tripinvoice/" + server + "/" + MD5.getMD5Sign(url.trim()) + suffix, new ByteArrayInputStream(file)));
            return UrlService.getAttachmentFullUrl(path);
        } catch (KDBizException e) {
            logger.info("invoice file of " + server + " not fetched: " + e.getMessage());
            return null;
        }
    }
}
