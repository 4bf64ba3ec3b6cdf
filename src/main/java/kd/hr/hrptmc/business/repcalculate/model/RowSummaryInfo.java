/*
 * Holds, per index key, the function to use when summing a row, and chooses the function for one
 * index by preferring that entry over the index's own function.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.io.Serializable;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

public class RowSummaryInfo implements Serializable {
    private static final long serialVersionUID = 3839011852094471141L;
    /**
     * 指标行汇总时的计算方式
     */
    private Map<String, String> indexFunctionMap;

    public Map<String, String> getIndexFunctionMap() {
        return indexFunctionMap;
    }

    public void setIndexFunctionMap(Map<String, String> indexFunctionMap) {
        this.indexFunctionMap = indexFunctionMap;
    }

    //获取汇总函数
    public static String getTotalCalFunction(String uniqueKey, String indexCalcFunction, RowSummaryInfo rowSummaryInfo) {
        // Starts from the index's own calculation function; it is returned unchanged when
        // rowSummaryInfo or its map is null or has no entry for the key.
        String function = indexCalcFunction;
        if (rowSummaryInfo != null) {
            Map<String, String> indexFunctionMap = rowSummaryInfo.getIndexFunctionMap();
            if (indexFunctionMap != null) {
                String summaryFunction = indexFunctionMap.get(uniqueKey);

                // Example: with the map {"k1": "F2"} and indexCalcFunction "F1", key "k1" returns
                // "F2" while key "k2" returns "F1".
                if (HRStringUtils.isNotEmpty(summaryFunction)) {
                    function = summaryFunction;
                }
            }
        }
        return function;
    }
}
