// Stand-in for the host platform's reduce output collector (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
