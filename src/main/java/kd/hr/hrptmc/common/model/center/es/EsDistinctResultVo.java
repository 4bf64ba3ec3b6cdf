/*
 * Carries one page of distinct value combinations: a list of rows, each a map from field name to
 * value, a count and an after-key map. Nothing here ties count to the list size, and both the list
 * and the map are null until set.
 */
package kd.hr.hrptmc.common.model.center.es;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One page of the distinct value combinations of a search index query.
 */
public class EsDistinctResultVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> dataList;

    private int count;

    private Map<String, Object> afterKey;

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Map<String, Object> getAfterKey() {
        return afterKey;
    }

    public void setAfterKey(Map<String, Object> afterKey) {
        this.afterKey = afterKey;
    }
}
