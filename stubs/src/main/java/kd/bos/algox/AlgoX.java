// Stand-in for the host API: creates job sessions. Jobs run in this process when committed.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
