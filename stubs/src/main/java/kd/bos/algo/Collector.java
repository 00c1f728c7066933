// Stand-in for the host API: receives the rows a ReduceGroupFunctionWithCollector emits.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
