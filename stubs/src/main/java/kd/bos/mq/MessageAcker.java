// Stand-in for the platform: lets a consumer acknowledge or discard a message.
package kd.bos.mq;

@FunctionalInterface
public interface MessageAcker {
    void discard(String msgId);
}
