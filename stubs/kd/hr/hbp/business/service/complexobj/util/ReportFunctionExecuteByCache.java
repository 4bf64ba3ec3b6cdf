// Stand-in for the HR module's cached calculated-field evaluation (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;

/**
 * Evaluates calculated-field formulas over row values ($alias$ references), remembering results
 * by formula and argument values in the caller's LRU cache.
 */
public class ReportFunctionExecuteByCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(ReportFunctionExecuteByCache.class);

    private final transient HRComplexObjContext context;

    private final List<HRComplexObjFieldInfo> fieldInfoList;

    private final Map<String, TimeZoneInfo> timeZoneInfoMap;

    public ReportFunctionExecuteByCache(HRComplexObjContext context, List<HRComplexObjFieldInfo> fieldInfoList) {
        this.context = context;
        this.fieldInfoList = fieldInfoList == null ? Collections.<HRComplexObjFieldInfo>emptyList() : fieldInfoList;
        Map<String, TimeZoneInfo> zones = new HashMap<>(8);
        for (HRComplexObjFieldInfo field : this.fieldInfoList) {
            if (field != null && field.getAlias() != null && field.getTimeZoneInfo() != null) {
                zones.putIfAbsent(field.getAlias(), field.getTimeZoneInfo());
            }
        }
        this.timeZoneInfoMap = zones;
    }

    public ReportFunctionExecuteByCache(HRComplexObjContext context, Map<String, TimeZoneInfo> timeZoneInfoMap) {
        this.context = context;
        this.fieldInfoList = Collections.emptyList();
        this.timeZoneInfoMap = timeZoneInfoMap == null ? Collections.<String, TimeZoneInfo>emptyMap() : timeZoneInfoMap;
    }

    /**
     * Dates of fields whose time zone info has transfer type 1 are moved from the system time zone
     * to the info's time zone, so date functions see the user's wall-clock time.
     */
    private Map<String, Object> shiftTimeZones(Map<String, Object> paramMap) {
        if (paramMap == null || timeZoneInfoMap.isEmpty()) {
            return paramMap;
        }
        Map<String, Object> shifted = null;
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            TimeZoneInfo info = timeZoneInfoMap.get(entry.getKey());
            if (info == null || !(entry.getValue() instanceof Date) || info.getTimeZone() == null
                    || info.getTimeZoneTransType() == null || info.getTimeZoneTransType() != 1) {
                continue;
            }
            long time = ((Date) entry.getValue()).getTime();
            long offset = TimeZone.getTimeZone(info.getTimeZone()).getOffset(time) - TimeZone.getDefault().getOffset(time);
            if (shifted == null) {
                shifted = new HashMap<>(paramMap);
            }
            shifted.put(entry.getKey(), new Date(time + offset));
        }
        return shifted == null ? paramMap : shifted;
    }

    /**
     * The formula's value for the given values. A formula that fails on these values (for example
     * text in arithmetic) gives null and is logged.
     */
    public Object getFormulaVal(RptLRUCache<String, Object> cache, String formula, Expr expr, Map<String, Object> paramMap) {
        String key = null;
        if (cache != null) {
            key = formula + "|" + new TreeMap<>(paramMap == null ? Collections.<String, Object>emptyMap() : paramMap);
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        Object value;
        try {
            Expr parsed = expr != null ? expr : ReportFunctionExecuteService.getInstance().parseExpr(formula);
            value = FormulaEvaluator.evaluate(parsed, shiftTimeZones(paramMap));
        } catch (RuntimeException e) {
            LOGGER.error("ReportFunctionExecuteByCache formula {} failed: {}", formula, e.getMessage());
            value = null;
        }
        if (cache != null) {
            cache.put(key, value);
        }
        return value;
    }
}
