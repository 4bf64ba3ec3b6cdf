// Stand-in for the HR module's EsResultVo (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of search results: the documents (selected fields) and the sort values of the last
 * one, which resume the search after it.
 */
public class EsResultVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> resultData = new ArrayList<>();
    private Object[] objSortValues;

    /** The documents; a mutable list. */
    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    /** Sort values of the last document; empty when the page is empty, null when not asked for. */
    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }
}
