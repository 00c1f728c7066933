// Stand-in for the host API: the kinds of work run on the management-accounting thread pool.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_BAL_RECAL_HANDLE
}
