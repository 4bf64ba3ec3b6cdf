// Stand-in for the host platform's AlgoX row (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Values;

/** A row of values read and written by index. */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
