// Stand-in for the host platform's base row class (kd.bos.algo.dataset), written for this project's callers.
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Values;

/** A row over an array of values; named access goes through the row's meta. */
public abstract class AbstractRow implements Row, Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] values();

    public abstract RowMeta getRowMeta();

    @Override
    public abstract int size();

    @Override
    public abstract Object get(int index);

    @Override
    public Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return Values.toStr(get(index));
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    @Override
    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values());
    }
}
