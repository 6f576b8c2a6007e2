/*
 * A file to upload: its name and its content in Base64 (a data: prefix is allowed).
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * A file to upload: its name and its content in Base64 (a data: prefix is allowed).
 */
public class FileUploadModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String fileBase64;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }
}
