// Stand-in for the host API: triggers business-event subscriptions; the events are printed and kept.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        EVENTS.add(eventNumber + " " + variables);
        System.out.println("EVENT " + eventNumber + " " + variables);
    }
}
