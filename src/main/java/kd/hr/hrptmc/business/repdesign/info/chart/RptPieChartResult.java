/*
 * Extends the chart result with two lists: the pie slices and, for each category, the names and
 * values of all its indexes. Data is a name with a value of any type and is used both as a slice
 * and as one index entry inside IndexData. The nested classes implement Serializable so the lists
 * can be serialized with the result. Lists are stored and returned by reference, not copied.
 */
package kd.hr.hrptmc.business.repdesign.info.chart;

import java.io.Serializable;
import java.util.List;

/**
 * @类名: RptPieChartResult
 * @描述: 饼图数据缓存：每个分类一个扇区（data），及该分类下全部指标的值（indexData）
 */
public class RptPieChartResult extends RptChartResult {

    private static final long serialVersionUID = -2908212606547612045L;

    /**
     * 扇区数据：名称为分类，值为第一个指标的值
     */
    private List<Data> data;

    /**
     * 每个分类下全部指标的名称和值
     */
    private List<IndexData> indexData;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public List<IndexData> getIndexData() {
        return indexData;
    }

    public void setIndexData(List<IndexData> indexData) {
        this.indexData = indexData;
    }

    /**
     * A name and its value.
     */
    public static class Data implements Serializable {

        private static final long serialVersionUID = 3650337408702853512L;

        private String name;

        private Object value;

        /**
         * No-argument constructor for building by setters; name and value stay null until set.
         */
        public Data() {
        }

        /**
         * Sets both parts at once; the value is kept as given, of any type, and may be null.
         */
        public Data(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * The index values of one category.
     */
    public static class IndexData implements Serializable {

        private static final long serialVersionUID = -4741960985328532218L;

        private String name;

        /**
         * Each entry is one index's name with its value for this category; kept by reference and
         * null until set.
         */
        private List<Data> data;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Data> getData() {
            return data;
        }

        public void setData(List<Data> data) {
            this.data = data;
        }
    }
}
