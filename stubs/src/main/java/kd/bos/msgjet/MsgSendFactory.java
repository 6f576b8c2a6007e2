// Stand-in for the platform: pushes messages to a client page; the messages are recorded in the Journal.
package kd.bos.msgjet;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class MsgSendFactory {
    private static final Sender SENDER = new Sender();

    public static Sender getSender() {
        return SENDER;
    }

    public static class Sender {
        public void send(String pageId, String message) {
            Map<String, Object> sent = new LinkedHashMap<>();
            sent.put("pageId", pageId);
            sent.put("message", message);
            Journal.sent("msgjet", sent);
        }
    }
}
