/*
 * Static wrappers that call the remote "IGlobalIntSequenceService" of app "fi", module "cal",
 * through DispatchServiceHelper. Each method forwards its arguments to one service operation and
 * casts the returned Object to int or int[]; the keyed variants also pass a cacheKey.
 */
package kd.fi.calx.algox.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class GlobalIntSequenceHelper {
    private static final String APP_ID = "fi";
    private static final String SERVICE_MODULE = "cal";
    private static final String SERVICE_NAME = "IGlobalIntSequenceService";

    private GlobalIntSequenceHelper() {

    }

    public static int nextVal() {
        return (Integer) DispatchServiceHelper.invokeBizService("fi", "cal", "IGlobalIntSequenceService", "nextVal", new Object[0]);
    }

    public static int nextVal(String cacheKey) {
        return (Integer) DispatchServiceHelper.invokeBizService("fi", "cal", "IGlobalIntSequenceService", "nextValByKey", new Object[] {cacheKey});
    }

    /**
     * count is boxed into the argument array; the array comes back exactly as the service returns
     * it.
     */
    public static int[] nextBatchVal(int count) {
        return (int[]) DispatchServiceHelper.invokeBizService("fi", "cal", "IGlobalIntSequenceService", "nextBatchVal", new Object[] {count});
    }

    public static int[] nextBatchVal(String cacheKey, int count) {
        return (int[]) DispatchServiceHelper.invokeBizService("fi", "cal", "IGlobalIntSequenceService", "nextBatchValByKey", new Object[] {cacheKey, count});
    }
}
