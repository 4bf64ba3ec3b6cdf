package kd.hr.hrptmc.business.repcalculate.algo;

import java.io.Serializable;

/**
 * A pair of values with public fields, kept inside algo functions (hence Serializable).
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Tuple2<A, B> implements Serializable {

    private static final long serialVersionUID = 3318561846417463451L;

    public final A t1;

    public final B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "Tuple2{" + "t1=" + t1 + ", t2=" + t2 + '}';
    }
}
