// Stand-in for the host API: the message center: sent messages are printed and kept.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private MessageCenterServiceHelper() {
    }

    /**
     * Returns the sent count; the platform returns the new message's id.
     */
    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        System.out.println("MESSAGE " + message);
        return (long) SENT.size();
    }

    /** The messages sent so far. */
    public static List<MessageInfo> sent() {
        return new ArrayList<>(SENT);
    }
}
