// Stand-in for the host platform's AlgoX output collector (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
