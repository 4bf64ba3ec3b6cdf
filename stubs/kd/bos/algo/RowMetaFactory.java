// Stand-in for the host platform's RowMeta factory (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
