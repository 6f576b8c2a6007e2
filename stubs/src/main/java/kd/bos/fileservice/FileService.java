// Stand-in for the platform: files kept in memory by path; uploads and deletes are recorded in the Journal.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.host.Journal;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's content under its path and returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            files.put(item.getPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Journal.sent("file", item.getPath());
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        return new ByteArrayInputStream(content(path));
    }

    public long getFileSize(String path) {
        return content(path).length;
    }

    public void delete(String path) {
        String key = key(path);
        if (key != null && files.remove(key) != null) {
            Journal.deleted("file", key);
        }
    }

    private byte[] content(String path) {
        String key = key(path);
        if (key == null) {
            throw new KDBizException("file not found: " + path);
        }
        return files.get(key);
    }

    /** Finds the stored path for a path, a URL-encoded path or a download URL holding "path=". */
    private String key(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        for (int i = 0; i < 3 && !files.containsKey(p); i++) {
            int at = p.indexOf("path=");
            p = URLDecoder.decode(at >= 0 ? p.substring(at + 5) : p, StandardCharsets.UTF_8);
        }
        return files.containsKey(p) ? p : null;
    }
}
