// Stand-in for the host API: receives the rows a DataSetX function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
