/*
 * Search parameters for a mail query: a keyword, a scan count that defaults to 10, and a
 * markAsRead flag that defaults to false.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

public class OutlookMailSearchModel implements Serializable {

    /**
     * 检索关键词
     */
    private String keyword;
    private int scanCount = 10;
    /**
     * Primitive, so it is never null; callers get false unless the setter is called with true.
     */
    private boolean markAsRead = false;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getScanCount() {
        return scanCount;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(boolean markAsRead) {
        this.markAsRead = markAsRead;
    }
}
