// Stand-in for the HR module's date-split filter translation (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.business.service.complexobj.ComplexQueryEngine;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Rewrites a filter on a date-split field ("hiredate!year = 2024-01-01") into a range on the date
 * field itself ("hiredate >= 2024-01-01 and hiredate < 2025-01-01") for "=" on splits that keep
 * the year (year, year_quarter, year_month, year_month_day). Other filters are returned as they
 * are.
 */
public class SplitDateByDBTransFunction implements Function<QFilter, QFilter>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public QFilter apply(QFilter filter) {
        if (filter == null || filter.getProperty() == null) {
            return filter;
        }
        String key = KSqlParser.splitKey(filter.getProperty());
        if (key == null || !key.toLowerCase(Locale.ROOT).contains("year") || !"=".equals(filter.getCP())) {
            return filter;
        }
        Object startValue;
        try {
            startValue = ComplexQueryEngine.splitDate(FormulaEvaluator.toDate(filter.getValue()), key);
        } catch (RuntimeException e) {
            return filter;
        }
        if (!(startValue instanceof Date)) {
            return filter;
        }
        String k = key.toLowerCase(Locale.ROOT);
        Date start = (Date) startValue;
        Date end = k.contains("day") ? HRDateTimeUtils.addDay(start, 1)
                : k.contains("month") ? HRDateTimeUtils.addMonth(start, 1)
                : k.contains("quarter") ? HRDateTimeUtils.addMonth(start, 3) : HRDateTimeUtils.addYear(start, 1);
        String property = KSqlParser.basePath(filter.getProperty());
        QFilter range = new QFilter(property, ">=", startValue);
        range.and(new QFilter(property, "<", end));
        return range;
    }
}
