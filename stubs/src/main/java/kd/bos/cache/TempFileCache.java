// Stand-in for the platform: keeps temporary files in the in-memory file service and gives their download URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {
    /** Stores the bytes and returns a URL under which they can be read; the timeout is not honoured. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/tempfile/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(data)));
        return UrlService.getAttachmentFullUrl(path);
    }
}
