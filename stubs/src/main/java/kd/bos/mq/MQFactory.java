// Stand-in for the host API: message queues, kept in this process; published messages wait in their queue.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = queues.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>());
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages.add(message);
            }

            @Override
            public void close() {
                // nothing is held open
            }
        };
    }
}
