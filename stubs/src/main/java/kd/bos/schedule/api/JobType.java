// Stand-in for the host API: the kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ;

    /** The type of that name, or null. */
    public static JobType getJobType(String name) {
        for (JobType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
