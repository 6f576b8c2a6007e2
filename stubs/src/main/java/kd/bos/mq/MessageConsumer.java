// Stand-in for the platform: a consumer of queue messages.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String msgId, boolean resend, MessageAcker acker);
}
