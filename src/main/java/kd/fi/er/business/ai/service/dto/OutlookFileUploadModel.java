/*
 * Files to download from their urls and store.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Files to download from their urls and store: each a url and an optional file name (taken from
 * the url when blank).
 */
public class OutlookFileUploadModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FileInfo> files;

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public static class FileInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String url;
        private String fileName;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
