/*
 * Adds a QFilter to a list, merging it into existing filters where possible. Each existing filter,
 * and each of its nested filters, is passed to unionQFilter. A merge happens when the property
 * matches (ignoring a trailing ".id"), both values are collections and the operators are equal.
 * The existing filter's value is then replaced with the union of both collections. The new filter
 * is appended only when no merge happened.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class FilterUtils {

    /**
     * 添加筛选条件并且合并
     * @param qFilterList 已有筛选条件
     * @param filter 待添加的筛选条件
     * @return 合并后的筛选条件
     */
    public static List<QFilter> addFilterAndUnion(List<QFilter> qFilterList, QFilter filter) {
        // A null list is replaced with a new one, so callers must use the returned list.
        if (qFilterList == null) {
            qFilterList = Lists.newArrayListWithExpectedSize(10);
        }
        boolean union = false;
        for (QFilter qFilter : qFilterList) {
            // The loop keeps going after a merge, so the new filter's values can be merged into
            // several existing or nested filters.
            union = unionQFilter(qFilter, filter) || union;
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                union = unionQFilter(nestFilter, filter) || union;
            }
        }
        if (! union) {
            qFilterList.add(filter);
        }
        return qFilterList;
    }

    private static boolean unionQFilter(QFilter originFilter, QFilter filter) {
        String filterProperty = filter.getProperty();
        // A trailing ".id" is stripped for matching, so an existing "dept" filter and a new
        // "dept.id" filter are treated as the same property.
        String filterIdProperty = filterProperty.endsWith(".id") ? filterProperty.substring(0,filterProperty.length() - 3) : filterProperty;
        Object filterOriginValue = filter.getOriginValue();
        String property = originFilter.getProperty();
        String idProperty = property.endsWith(".id") ? property.substring(0,property.length() - 3) : property;
        boolean union = false;
        if (property.equals(filterProperty) || property.equals(filterIdProperty) || idProperty.equals(filterIdProperty)) {
            Object originValue = originFilter.getOriginValue();
            if (originValue instanceof Collection && filterOriginValue instanceof Collection) {
                // Filters with different operators are never merged. Example: existing [1, 2] and
                // new [2, 3] with the same operator become {1, 2, 3}, with null removed.
                if (filter.getCP().equals(originFilter.getCP())) {
                    Set newSet=new HashSet((Collection)originValue);
                    newSet.addAll((Collection)filterOriginValue);
                    newSet.remove(null);
                    originFilter.__setValue(newSet);
                    union = true;
                }
            }
        }
        return union;
    }
}
