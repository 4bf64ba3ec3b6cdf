// Stand-in for the host platform's data set scope (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

/** A scope around data set work; the in-memory engine holds nothing that needs releasing. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
