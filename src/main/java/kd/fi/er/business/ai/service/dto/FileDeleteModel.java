/*
 * A file to delete: its name and stored url.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * A file to delete: its name and stored url.
 */
public class FileDeleteModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String fileUrl;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
