// Stand-in for the host API: a scope for DataSets; closing it releases nothing here, as the rows
// live in memory.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {
    @Override
    void close();
}
