/*
 * Carries one page of report output: the header, body rows, total rows, paging facts (size,
 * hasNextPage and the total record count) and an optional chart result. It also keeps
 * integer-keyed maps with values needed after advanced sorting. Only body starts filled, as an
 * empty list; other fields are null, zero or false until set. _setHead builds the ReportHeadInfo
 * from a header list and an optional corner style, replacing any earlier head.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hrptmc.business.repdesign.info.chart.RptChartResult;

public class ReportInfo implements Serializable {

    private static final long serialVersionUID = 3704126044944358880L;

    /**
     * 表头
     */
    private ReportHeadInfo head;

    /**
     * Defaults to 0 and is not kept in step with body; callers set it.
     */
    private int size;

    /**
     * 是否有下一页
     */
    private boolean hasNextPage;

    /**
     * 表体
     */
    private List<ReportBodyRowInfo> body =  new ArrayList<>(100);

    /**
     * 总记录数
     */
    private Long total;

    /**
     * 总计行
     */
    private List<ReportBodyRowInfo> totalRow;

    /**
     * Null unless a chart result is set.
     */
    private RptChartResult chartResult;

    /**
     * 高级排序后续处理需要的值
     */
    private Map<Integer, Object[]> objSortValueMap;
    /**
     * Maps an integer key to a string-to-object map; null until set.
     */
    private Map<Integer, Map<String, Object>> afterKeyMap;

    public Map<Integer, Object[]> getObjSortValueMap() {
        return objSortValueMap;
    }

    public void setObjSortValueMap(Map<Integer, Object[]> objSortValueMap) {
        this.objSortValueMap = objSortValueMap;
    }

    public Map<Integer, Map<String, Object>> getAfterKeyMap() {
        return afterKeyMap;
    }

    public void setAfterKeyMap(Map<Integer, Map<String, Object>> afterKeyMap) {
        this.afterKeyMap = afterKeyMap;
    }

    public ReportHeadInfo getHead() {
        return head;
    }

    public void setHead(ReportHeadInfo head) {
        this.head = head;
    }

    /**
     * 利于节点的使用
     */
    public void _setHead(List<ReportHeadRowInfo> headList) {
        // Passes a null corner style, so the resulting head's getHs returns null.
        _setHead(headList, null);
    }

    public void _setHead(List<ReportHeadRowInfo> headList, ReportStyleInfo hs) {
        // Creates a new ReportHeadInfo on each call and stores the given list itself, not a copy.
        this.head = new ReportHeadInfo(headList, hs);
    }


    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean getHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public List<ReportBodyRowInfo> getBody() {
        return body;
    }

    public void setBody(List<ReportBodyRowInfo> body) {
        this.body = body;
    }

    /**
     * Returns a boxed Long that may be null, so unboxing it without a check throws a
     * NullPointerException.
     */
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public List<ReportBodyRowInfo> getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(List<ReportBodyRowInfo> totalRow) {
        this.totalRow = totalRow;
    }

    public RptChartResult getChartResult() {
        return chartResult;
    }

    public void setChartResult(RptChartResult chartResult) {
        this.chartResult = chartResult;
    }
}
