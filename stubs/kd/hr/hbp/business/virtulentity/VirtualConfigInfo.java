// Stand-in for the HR module's virtual entity feature switches (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.virtulentity;

import java.io.Serializable;

/**
 * Report features a virtual entity supports; all off until set.
 */
public class VirtualConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean totalRow;

    private boolean fieldSort;

    private boolean customSort;

    private boolean orgTree;

    private boolean hisDateQuery;

    public boolean isTotalRow() {
        return totalRow;
    }

    public void setTotalRow(boolean totalRow) {
        this.totalRow = totalRow;
    }

    public boolean isFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(boolean fieldSort) {
        this.fieldSort = fieldSort;
    }

    public boolean isCustomSort() {
        return customSort;
    }

    public void setCustomSort(boolean customSort) {
        this.customSort = customSort;
    }

    public boolean isOrgTree() {
        return orgTree;
    }

    public void setOrgTree(boolean orgTree) {
        this.orgTree = orgTree;
    }

    public boolean isHisDateQuery() {
        return hisDateQuery;
    }

    public void setHisDateQuery(boolean hisDateQuery) {
        this.hisDateQuery = hisDateQuery;
    }

    @Override
    public String toString() {
        return "VirtualConfigInfo{totalRow=" + totalRow + ", fieldSort=" + fieldSort + ", customSort=" + customSort
                + ", orgTree=" + orgTree + ", hisDateQuery=" + hisDateQuery + "}";
    }
}
