// Stand-in for the platform: a publisher on one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
