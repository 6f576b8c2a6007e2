/*
 * Publishes a message on a queue of the platform's message queue service.
 */
package kd.fi.er.business.messagepublish;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class ErMessagePublisher {

    private ErMessagePublisher() {
    }

    /**
     * @param region the queue region, e.g. "fi"
     * @param queue  the queue name, e.g. "fi.er.tripsync.tripReqBill.push"
     */
    public static void publishMessageToMq(String region, String queue, Map<String, Object> message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
