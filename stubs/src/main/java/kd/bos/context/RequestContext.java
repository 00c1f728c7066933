// Stand-in for the host API: who runs the current request. The user id is numeric; it is the
// system property "calx.user" (default 1).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("calx.user", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserName() {
        return "user" + getUserId();
    }

    public String getTraceId() {
        return traceId;
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("calx.org", "0"));
    }
}
