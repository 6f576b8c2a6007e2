/*
 * What a form needs to embed an invoice cloud page: the page address, the parameters posted to it
 * and the address of the socket that reports back.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.Map;

public class IframeParam {

    private String url;
    private String socketUrl;
    private Map<String, Object> content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
