// Stand-in for the host API: settings of a job session.
package kd.bos.algox;

public class JobContext {
    private int parallelism = 1;

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }
}
