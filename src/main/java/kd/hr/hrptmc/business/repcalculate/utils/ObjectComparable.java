/*
 * Returns whichever of two Comparable objects comes first: natural order normally, reversed when
 * order is "desc" in any case. A tie returns the first object, and a non-Comparable or null
 * argument gives null.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import java.util.Comparator;

public class ObjectComparable {
    public static Object getHeadMostObject(Object obj1, Object obj2, String order) {
        if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Comparable> comp1 = ( Comparable) obj1;
            @SuppressWarnings("unchecked")
            Comparable<Comparable> comp2 = (Comparable) obj2;
            Comparator<Comparable> comparator = Comparator.naturalOrder();
            if (order.equalsIgnoreCase("desc")) {
                comparator= Comparator.reverseOrder();
            }
            return comparator.compare(comp1, comp2)<=0?obj1:obj2;
        }
        return null;
    }
}
