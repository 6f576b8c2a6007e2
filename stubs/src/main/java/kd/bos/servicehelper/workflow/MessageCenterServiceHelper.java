// Stand-in for the platform: the message centre; sent messages are recorded in the Journal.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** The notify channels of a message type: here only the message centre itself. */
    public static String getChannelsOfMsgType(String msgType) {
        return "msgcenter";
    }

    public static void sendMessage(MessageInfo message) {
        Journal.sent("message", message);
    }
}
