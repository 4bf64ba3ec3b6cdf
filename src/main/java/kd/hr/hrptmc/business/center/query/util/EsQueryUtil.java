/*
 * Converts a platform QFilter, including its nested AND/OR filters, into an EsFilterField tree for
 * the ES query storage. The property is first escaped through
 * ReportEsServiceHelper.replaceSpecChar, and the value is reshaped into the Object array that
 * EsFilterField takes. Each nested filter is then converted recursively and attached to the root
 * with and or or, as its nest says.
 */
package kd.hr.hrptmc.business.center.query.util;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hrptmc.business.center.servicehelper.ReportEsServiceHelper;

/**
 * <p>将 QFilter 转换为 ES 过滤条件</p>
 */
public class EsQueryUtil {

    public static EsFilterField convertQFilter(QFilter qFilter) {
        EsFilterField esFilterField;
        String newProKey = ReportEsServiceHelper.replaceSpecChar(qFilter.getProperty());
        // An empty-value filter checks for null, "" and a single space: with "=" a field holding
        // any of the three matches, otherwise a field holding none of them.
        if (QEmptyValue.value.equals(qFilter.getValue())) {
            if ("=".equals(qFilter.getCP())) {
                esFilterField = new EsFilterField(newProKey, "is null");
                esFilterField.or(new EsFilterField(null, newProKey, qFilter.getCP(), new Object[]{""}));
                esFilterField.or(new EsFilterField(null, newProKey, qFilter.getCP(), new Object[]{" "}));
            } else {
                esFilterField = new EsFilterField(newProKey, "is not null");
                esFilterField.and(new EsFilterField(null, newProKey, qFilter.getCP(), new Object[]{""}));
                esFilterField.and(new EsFilterField(null, newProKey, qFilter.getCP(), new Object[]{" "}));
            }
        } else {
            Object[] value;
            // A Collection value such as an "in" list is spread into its elements, e.g. property
            // org.id, "in", [1, 2] gives field orgυid with values {1, 2}.
            if (qFilter.getValue() instanceof Collection) {
                value = ((Collection) qFilter.getValue()).toArray();
            } else if ("is null".equals(qFilter.getCP()) || "is not null".equals(qFilter.getCP())) {
                // Null checks carry no operand, so the value array stays null.
                value = null;
            } else {
                value = new Object[]{qFilter.getValue()};
            }
            esFilterField = new EsFilterField(newProKey, qFilter.getCP(), value);
        }
        // Nested filters are converted by recursion and appended in order after the root
        // condition, so deep nesting mirrors the QFilter tree.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestQFilter = nest.getFilter();
            EsFilterField nestFilterField = convertQFilter(nestQFilter);
            if (nest.isAnd()) {
                esFilterField.and(nestFilterField);
            } else {
                esFilterField.or(nestFilterField);
            }
        }
        return esFilterField;
    }

}
