/*
 * Bar-chart payload that inherits the legend, drill and jump state of RptChartResult and adds one
 * table of values, stored as a list of rows, each row a list of objects.
 */
package kd.hr.hrptmc.business.repdesign.info.chart;

import java.util.List;

/**
 * @类名: RptBarChartResult
 * @描述: 条形图数据缓存
 */
public class RptBarChartResult extends RptChartResult {

    private static final long serialVersionUID = -6318396707202593430L;

    /**
     * 数据集（x轴及y轴数值）
     */
    private List<List<Object>> dataSet;

    public List<List<Object>> getDataSet() {
        return dataSet;
    }

    public void setDataSet(List<List<Object>> dataSet) {
        this.dataSet = dataSet;
    }
}
