// Stand-in for the host API: message queues, kept in this process; a published message goes to the consumer registered
// for its queue (mq-consumers.properties), or waits in its queue when there is none.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * Hands a published message to the consumer registered for its queue in "mq-consumers.properties"
     * ("region/queue = class", a class with a public no-arg constructor and a method onMessage(Object)),
     * at once and in this process. A consumer's failure is logged, as a queue would, and does not reach
     * the publisher; the message then stays in the queue, as one without a consumer does.
     */
    private static boolean deliver(String region, String queue, Object message) {
        String consumer = consumers().getProperty(region + "/" + queue);
        if (consumer == null || consumer.trim().isEmpty()) {
            return false;
        }
        try {
            Class<?> type = Class.forName(consumer.trim());
            Object instance = type.getDeclaredConstructor().newInstance();
            type.getMethod("onMessage", Object.class).invoke(instance, message);
            return true;
        } catch (java.lang.reflect.InvocationTargetException e) {
            LogFactory.getLog(MQFactory.class).error("consumer " + consumer + " of " + region + "/" + queue + " failed", e.getCause());
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("consumer " + consumer + " of " + region + "/" + queue + " cannot be called", e);
        }
    }

    private static java.util.Properties consumers;

    private static synchronized java.util.Properties consumers() {
        if (consumers == null) {
            java.util.Properties p = new java.util.Properties();
            try {
                java.util.Enumeration<java.net.URL> urls = MQFactory.class.getClassLoader().getResources("mq-consumers.properties");
                while (urls.hasMoreElements()) {
                    try (java.io.InputStream in = urls.nextElement().openStream()) {
                        p.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            consumers = p;
        }
        return consumers;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = queues.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>());
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                if (!deliver(region, queue, message)) {
                    messages.add(message);
                }
            }

            @Override
            public void close() {
                // nothing is held open
            }
        };
    }
}
