// Stand-in for the host platform's QEmptyValue (kd.bos), written for this project's callers.
package kd.bos.orm.query;

import java.io.Serializable;

/** The "empty" value of a filter: matches null, blank text and a zero id. */
public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    private Object readResolve() {
        return value;
    }

    @Override
    public String toString() {
        return "' '";
    }
}
