/*
 * The result of uploading or deleting one file.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * The result of uploading or deleting one file: its name and url, whether it worked, an error code and a message.
 */
public class FileDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String url;
    private boolean status;
    private String errorCode;
    private String msg;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
