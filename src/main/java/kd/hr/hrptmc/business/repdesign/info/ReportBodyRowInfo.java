/*
 * Holds one report body row as an ordered list of cells in r. addCell creates the list on first
 * use and appends to it.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述  每一行的信息，即该行单元格列表
 */
public class ReportBodyRowInfo implements Serializable {
    private static final long serialVersionUID = 9079259720275600999L;
	private List<ReportBodyCellInfo> r;

    public List<ReportBodyCellInfo> getR() {
        return r;
    }

    public void setR(List<ReportBodyCellInfo> r) {
        this.r = r;
    }

    /**
     * Cells keep the order they are added in. A list given through setR is appended to in place,
     * so it must be mutable.
     */
    public void addCell(ReportBodyCellInfo cellInfo) {
        if (r == null) {
            r = new ArrayList<>();
        }
        r.add(cellInfo);
    }
}
