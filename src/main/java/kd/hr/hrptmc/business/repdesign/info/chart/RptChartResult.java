/*
 * Serializable base chart payload holding series names, whether drilling is enabled and on which
 * field, whether the chart came from a cell jump, and a list of dimension value maps; the bar and
 * line results extend it with their data set. Setters store the given references as they are, so a
 * caller that later mutates a passed list also changes this object.
 */
package kd.hr.hrptmc.business.repdesign.info.chart;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @类名: RptChartResult
 * @描述: 图形数据缓存基类
 */
public class RptChartResult implements Serializable {

    private static final long serialVersionUID = 7926005802358029224L;

    /**
     * 系列名称
     */
    private List<String> legend;

    /**
     * 图表是否可以进行下钻
     */
    private boolean drilling = false;

    /**
     * 图形当前下钻的字段
     */
    private String drillingField;

    /**
     * 该图形来自报表单元格跳转
     */
    private boolean jump = false;

    /**
     * Each entry maps a string key to a value; for Java serialization to succeed, the list, its
     * maps and every value in them must be serializable at runtime.
     */
    private List<Map<String, Object>> dimValues;

    public List<String> getLegend() {
        return legend;
    }

    public void setLegend(List<String> legend) {
        this.legend = legend;
    }

    public boolean isDrilling() {
        return drilling;
    }

    public void setDrilling(boolean drilling) {
        this.drilling = drilling;
    }

    public String getDrillingField() {
        return drillingField;
    }

    public void setDrillingField(String drillingField) {
        this.drillingField = drillingField;
    }

    public boolean isJump() {
        return jump;
    }

    public void setJump(boolean jump) {
        this.jump = jump;
    }

    public List<Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }

}
