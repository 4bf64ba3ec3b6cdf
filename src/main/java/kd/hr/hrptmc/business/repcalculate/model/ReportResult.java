/*
 * Pairs the row metadata of a calculated report with its list of CalResult nodes, each of which
 * may hold child results, forming a tree. getDataCount counts the nodes at every depth of that
 * tree.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * 报表计算结果
 */
public class ReportResult {
    private final RowMeta rowMeta;
    private List<CalResult> calResultList;

    /**
     * Leaves calResultList null until setCalResultList; getDataCount then returns 0.
     */
    public ReportResult(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public ReportResult(RowMeta rowMeta, List<CalResult> calResultList) {
        this.rowMeta = rowMeta;
        this.calResultList = calResultList;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<CalResult> getCalResultList() {
        return calResultList;
    }

    public void setCalResultList(List<CalResult> calResultList) {
        this.calResultList = calResultList;
    }

    public int getDataCount(){
        return getDataCount(calResultList);
    }
    /**
     * Counts a list's own entries, then adds each non-null entry's children recursively. Example:
     * two top results, the first with three children and none deeper, give 2 + 3 = 5. A null or
     * empty list gives 0; null entries count once but add no children.
     */
    private int getDataCount(List<CalResult> calResultList){
        int count = 0;
        if(calResultList==null || calResultList.isEmpty()){
            return count;
        }
        count=calResultList.size();
        for(CalResult calResult:calResultList){
            if(calResult!=null){
                List<CalResult> childResultList = calResult.getChildResultList();
                count+=getDataCount(childResultList);
            }
        }
        return count;
    }

}
