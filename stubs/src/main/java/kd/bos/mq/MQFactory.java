// Stand-in for the platform: message queues; published messages are recorded in the Journal.
package kd.bos.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                // Here the message is only journaled, whereas a real queue delivers it to its
                // consumers.
                Map<String, Object> sent = new LinkedHashMap<>();
                sent.put("region", region);
                sent.put("queue", queue);
                sent.put("message", message);
                Journal.sent("mq", sent);
            }

            @Override
            public void close() {
            }
        };
    }
}
