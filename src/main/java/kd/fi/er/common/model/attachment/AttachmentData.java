/*
 * One attachment as the attachment panel stores it (turned into a map for upload).
 */
package kd.fi.er.common.model.attachment;

import java.io.Serializable;

/**
 * One attachment as the attachment panel stores it (turned into a map for upload): the bill it
 * belongs to, its name, url, size, uid, client, status and times.
 */
public class AttachmentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billPkId;
    private String entityNum;
    private String name;
    private String url;
    private long size;
    private String uid;
    private String client;
    private String status;
    private long lastModified;
    private long createdate;

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
