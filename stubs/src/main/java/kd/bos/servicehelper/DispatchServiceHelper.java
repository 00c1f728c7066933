// Stand-in for the host API: calls a service of another app. Each called service has a stand-in
// class of the same name in kd.bos.standin.service that does the called work in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /**
     * cloudId and appId do not pick the service here; the platform routes the call to that cloud
     * and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> type = Class.forName("kd.bos.standin.service." + serviceName);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("service " + serviceName + " has no method " + methodName + "/" + args.length);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for service " + appId + "/" + serviceName, e);
        }
    }
}
