/*
 * Line-chart payload that inherits the legend, drill and jump state of RptChartResult and adds one
 * table of values, stored as a list of rows, each row a list of objects.
 */
package kd.hr.hrptmc.business.repdesign.info.chart;

import java.util.List;

/**
 * @类名: RptLineChartResult
 * @描述: 折线图数据缓存
 */
public class RptLineChartResult extends RptChartResult {

    private static final long serialVersionUID = 6678895434853405175L;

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
