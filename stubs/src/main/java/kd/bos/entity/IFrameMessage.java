// Stand-in for the platform: a message to an embedded page (type, address, content).
package kd.bos.entity;

public class IFrameMessage {

    private final String type;
    private final Object url;
    private final Object content;

    public IFrameMessage(String type, Object url, Object content) {
        this.type = type;
        this.url = url;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public Object getUrl() {
        return url;
    }

    public Object getContent() {
        return content;
    }
}
