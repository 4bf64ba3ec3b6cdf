/*
 * Holds the row fields and column fields of a report layout. The no-arg constructor starts both as
 * empty mutable lists so that callers can add without null checks, while the two-argument
 * constructor and the setters store the given lists as passed, null included.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ReportHeadRowAndColCfgInfo implements Serializable {
    private static final long serialVersionUID = -8332429483009431312L;

    /**
     * 行字段
     */
    private List<RowFieldInfo> rows;

    /**
     * 列字段
     */
    private List<FieldInfo> columns;

    public ReportHeadRowAndColCfgInfo() {
        // The capacity of 10 is only an initial size, not a limit.
        this.rows = Lists.newArrayListWithCapacity(10);
        this.columns = Lists.newArrayListWithCapacity(10);
    }

    public ReportHeadRowAndColCfgInfo(List<RowFieldInfo> rows, List<FieldInfo> columns) {
        // Stores the given references, so later changes to those lists show up here.
        this.rows = rows;
        this.columns = columns;
    }

    public List<RowFieldInfo> getRows() {
        return rows;
    }

    public void setRows(List<RowFieldInfo> rows) {
        this.rows = rows;
    }

    public List<FieldInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<FieldInfo> columns) {
        this.columns = columns;
    }
}
