// Stand-in for the host platform's QueryTimeout (kd.bos): a query time-out scope; closing it ends the scope.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    private final int seconds;

    public QueryTimeout(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public void close() {
    }
}
